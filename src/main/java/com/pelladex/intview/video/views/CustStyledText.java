/*
 * Wraps either an SWT StyledText or a Browser behind one text API, picking the child once at
 * construction from the global client type. In CLIENT mode every call is forwarded to the
 * StyledText. In WEB mode each appended piece is kept in a list with running character and newline
 * counts, and the whole list is rendered again as HTML into the browser on every append. Other
 * client types create no child, so append does nothing and the getters return 0. The child is
 * disposed together with this composite.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnvironment;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class CustStyledText extends Composite {

	private StyledText cWidget = null;
	private Browser wWidget = null;
	
	/**
	 * Style bits from the caller, kept so buildVideo can pass them on to whichever child it
	 * creates.
	 */
	private int style = 0;
	
	public CustStyledText(Composite parent, int style) {
		super(parent, SWT.NONE);
		this.style = style;
		
		// Field initializers have already run when this executes, so the null initializer of wText
		// cannot overwrite this list; only WEB mode needs it, in addWebText.
		if(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
			wText = new Vector<IntTextAndStyle>();
		}
		
		buildVideo();
	}
	
	private void buildVideo() {
		
		// FillLayout makes the single child fill the whole composite.
		setLayout( new FillLayout() );
		
		switch (IntViewEnvironment.CLIENT_TYPE) {
			case CLIENT:
				cWidget = new StyledText(this, style);
				break;
			case WEB:
				// only the style bits supported by the browser widget are passed on
				wWidget = new Browser(this, (style & (SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.NO_FOCUS | SWT.LEFT_TO_RIGHT)));
				break;
			default:
				break;
		}
		
		// Each child is disposed in its own try block, so a failure on one still lets the other be
		// disposed.
		addDisposeListener( new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				try {
					if(cWidget != null) {
						if(!cWidget.isDisposed()) {
							cWidget.dispose();
						}
					}
				} catch (Exception ex) {}
				try {
					if(wWidget != null) {
						if(!wWidget.isDisposed()) {
							wWidget.dispose();
						}
					}
				} catch (Exception ex) {}
				
			}
		});
		
	}
	
	public int getCharCount() {
		switch (IntViewEnvironment.CLIENT_TYPE) {
			case CLIENT: return cWidget.getCharCount();
			// In WEB mode this is the total length of the plain text appended, not the length of
			// the generated HTML.
			case WEB: return wLen;
			default: break;
		}
		return 0;
	}
	
	public int getTextLimit() {
		switch (IntViewEnvironment.CLIENT_TYPE) {
			case CLIENT: return cWidget.getTextLimit();
			// The browser path enforces no limit, which is also why setTextLimit ignores WEB mode.
			case WEB: return Integer.MAX_VALUE;
			default: break;
		}
		return 0;
	}
	
	public void setTextLimit(int limit) {
		switch (IntViewEnvironment.CLIENT_TYPE) {
			case CLIENT: cWidget.setTextLimit(limit);break;
			default: break;
		}
	}
	
	public void append(String text, CustStyleRange styleRange) {
		switch (IntViewEnvironment.CLIENT_TYPE) {
			case CLIENT:
				// The start offset is read before appending so the range covers exactly the new
				// text, e.g. 10 chars present, append "abc" gives start 10, length 3.
				int actLen = styleRange != null ? cWidget.getCharCount() : 0;
				cWidget.append(text);
				if(styleRange != null) {
					StyleRange sr = new StyleRange();
					sr.start = actLen;
					sr.length = text.length();
					// Any nonzero foreground is drawn in system blue whatever its value; a zero
					// foreground applies no range at all.
					if(styleRange.getForeground() != 0) {
						sr.foreground = getDisplay().getSystemColor(SWT.COLOR_BLUE);
						cWidget.setStyleRange(sr);
					}
				}
				
				break;
			case WEB: addWebText(text, styleRange);break;
			default: break;
		}
	}
	
	/**
	 * Pieces appended in WEB mode, in order; wLen sums their lengths and wRows counts their
	 * newline characters.
	 */
	private Vector<IntTextAndStyle> wText = null;
	private int wLen = 0;
	private int wRows = 0;
	
	private void addWebText(String text, CustStyleRange styleRange) {
		this.wLen += text.length();
		// Each indexOf jumps to the next newline and the loop increment steps past it, e.g.
		// "a\nb\n" finds index 1, then 3, so wRows grows by 2.
		for(int i = 0; i < text.length(); i++) {
			i = text.indexOf("\n", i);
			if(i == -1) break;
			wRows++;
		}
		wText.add(new IntTextAndStyle(text, styleRange) );
		// The full HTML is rebuilt from every stored piece on each call, so the work grows with
		// the number of appends.
		StringBuffer sb = new StringBuffer();
		for(IntTextAndStyle it : wText) {
			if(it.getStyleRange() != null) {
				if(it.getStyleRange().getForeground() != 0) {
					// Here the foreground value is used as an SWT system color constant and
					// converted to a hex string for the font tag.
					String col = VideoBuilder.colorToHTML(getDisplay().getSystemColor(it.getStyleRange().getForeground())); 
					sb.append("<font color=\"#").append(col).append("\">");
				}
			}
			// Ampersands are escaped first so the entities produced for < and > are not escaped a
			// second time.
			sb.append(it.getText().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
			if(it.getStyleRange() != null) { 
				if(it.getStyleRange().getForeground() != 0) {
					sb.append("</font>");
				}
			}
		}
		// The text is HTML-escaped piece by piece; newlines become <BR> only after all pieces are
		// joined.
		this.wWidget.setText("<HTML>" + sb.toString().replace("\n", "<BR>") + "</HTML>");
	}
	
	/**
	 * One appended piece of text with its optional style, as replayed by addWebText.
	 */
	class IntTextAndStyle {
		
		private String text = null;
		private CustStyleRange styleRange = null;
		
		public String getText() {
			return text;
		}
		
		public CustStyleRange getStyleRange() {
			return styleRange;
		}
		
		public IntTextAndStyle(String text, CustStyleRange styleRange) {
			this.text = text;
			this.styleRange = styleRange;
		}
	}
	
	public int getLineCount() {
		switch (IntViewEnvironment.CLIENT_TYPE) {
			case CLIENT: return cWidget.getLineCount();
			// In WEB mode this is the count of newline characters, so text without any newline
			// reports 0.
			case WEB: return wRows;
			default: break;
		}
		return 0;
	}
	
	public void setTopIndex(int index) {
		switch (IntViewEnvironment.CLIENT_TYPE) {
			// Scrolling is only supported in CLIENT mode; WEB mode ignores the call.
			case CLIENT: cWidget.setTopIndex(index);break;
			default: break;
		}
	}

}
