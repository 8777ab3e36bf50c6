package com.pelladex.intview.properties;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.EnvironmentVideoScope;
import com.pelladex.intview.enums.VideoAttributeType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

/**
 * Finestra delle proprieta' del video (Modifica &gt; Proprieta'): aspetto degli attributi,
 * gestori personalizzati delle aree d'ambiente e sessioni multiple. Le modifiche passano alle
 * proprieta' solo con OK.
 */
public class IntViewVideoProperties extends Dialog {

	private Shell shell = null;
	private boolean confirmed = false;
	private VideoGUI[] guis = null;

	public IntViewVideoProperties(Shell parent) {
		super(parent, SWT.NONE);
	}

	/**
	 * Apre la finestra
	 * 
	 * @param pm PropertiesManager proprieta' da modificare
	 * @return boolean true se le proprieta' sono state confermate
	 */
	public boolean open(PropertiesManager pm) {
		confirmed = false;
		shell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		shell.setText(Messages.getString("default.property"));
		shell.setLayout(new GridLayout(2, true));
		TabFolder tf = new TabFolder(shell, SWT.TOP);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		tf.setLayoutData(gd);
		guis = new VideoGUI[] { new VideoPropertyGUI(pm.getVideoPropertiesArray()),
				new EnvPropertyGUI(pm.getEnvironmentProperties().values().toArray(new EnvironmentProperty[0])),
				new MultiSessPropertyGUI(pm.getMultiSessPropertiesArray()) };
		String[] titles = { "text.properties.video", "text.properties.env", "text.properties.multisess" };
		for (int i = 0; i < guis.length; i++) {
			TabItem ti = new TabItem(tf, SWT.NONE);
			ti.setText(Messages.getString(titles[i]));
			Composite c = new Composite(tf, SWT.NONE);
			c.setLayout(new GridLayout(1, false));
			guis[i].getUI(c);
			ti.setControl(c);
		}
		Button ok = new Button(shell, SWT.PUSH);
		ok.setText(Messages.getString("default.ok"));
		ok.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		ok.addListener(SWT.Selection, e -> {
			try {
				for (VideoGUI g : guis)
					g.saveData();
				confirmed = true;
				shell.close();
			} catch (Exception ex) {
				new IntViewErrorMessage(shell).open(ex);
			}
		});
		Button cancel = new Button(shell, SWT.PUSH);
		cancel.setText(Messages.getString("default.cancel"));
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(ok);
		shell.pack();
		shell.open();
		Display d = shell.getDisplay();
		while (!shell.isDisposed())
			if (!d.readAndDispatch())
				d.sleep();
		return confirmed;
	}

	/**
	 * Aspetto degli attributi: le modifiche restano in sospeso fino a saveData
	 */
	private static class VideoPropertyGUI implements VideoGUI {
		private VideoProperty[] props = null;
		/* Valori in sospeso per ogni proprieta': sfondo, testo, sfumatura, font */
		private Object[][] res = null;
		/* Valori in sospeso: abilitato, visibile, bordo, posizione, layout fisso, pannello statistiche */
		private boolean[][] flags = null;
		private String[] images = null;
		private Composite main = null;
		private List list = null;
		private Canvas[] swatch = new Canvas[3];
		private Label fontName = null;
		private Button[] checks = new Button[6];
		private Text image = null;
		private int sel = -1;

		VideoPropertyGUI(VideoProperty[] props) {
			this.props = props;
			res = new Object[props.length][];
			flags = new boolean[props.length][];
			images = new String[props.length];
			for (int i = 0; i < props.length; i++) {
				VideoProperty p = props[i];
				res[i] = new Object[] { p.getBackgroundColor(), p.getForegroundColor(), p.getGradientColor(), p.getTextFont() };
				flags[i] = new boolean[] { p.isEnabled(), p.isVisible(), p.isBorder(), p.isPosition(), p.isFixedLayout(), p.isStatsPanel() };
				images[i] = p.getBackgroundImageUrl();
			}
		}

		public Composite getUI(Composite parent) {
			main = new Composite(parent, SWT.NONE);
			main.setLayoutData(new GridData(GridData.FILL_BOTH));
			main.setLayout(new GridLayout(2, false));
			list = new List(main, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
			list.setLayoutData(new GridData(GridData.FILL_VERTICAL));
			for (VideoProperty p : props)
				list.add(p.getDescription());
			Composite det = new Composite(main, SWT.NONE);
			det.setLayoutData(new GridData(GridData.FILL_BOTH));
			det.setLayout(new GridLayout(4, false));
			String[] cols = { "text.properties.bkcolor", "text.properties.fgcolor", "text.properties.colorgradient" };
			for (int i = 0; i < 3; i++) {
				final int k = i;
				new Label(det, SWT.NONE).setText(Messages.getString(cols[i]));
				swatch[i] = new Canvas(det, SWT.BORDER);
				GridData gd = new GridData();
				gd.widthHint = 30;
				gd.heightHint = 20;
				swatch[i].setLayoutData(gd);
				button(det, "text.properties.colorchoice").addListener(SWT.Selection, e -> {
					RGB rgb = new ColorDialog(main.getShell()).open();
					if (rgb != null && sel >= 0) {
						res[sel][k] = new Color(main.getDisplay(), rgb);
						show();
					}
				});
				button(det, "default.remove").addListener(SWT.Selection, e -> {
					if (sel >= 0) {
						res[sel][k] = null;
						show();
					}
				});
			}
			new Label(det, SWT.NONE).setText(Messages.getString("text.properties.font"));
			fontName = new Label(det, SWT.NONE);
			fontName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			button(det, "text.properties.colorchoice").addListener(SWT.Selection, e -> {
				FontDialog fd = new FontDialog(main.getShell());
				FontData f = sel >= 0 ? fd.open() : null;
				if (f != null) {
					res[sel][3] = new Font(main.getDisplay(), f);
					show();
				}
			});
			button(det, "default.remove").addListener(SWT.Selection, e -> {
				if (sel >= 0) {
					res[sel][3] = null;
					show();
				}
			});
			String[] chk = { "text.properties.enabled", "text.properties.visible", "text.properties.border",
					"text.properties.position", "text.properties.fixed", "text.manager.statspan" };
			for (int i = 0; i < chk.length; i++) {
				final int k = i;
				checks[i] = new Button(det, SWT.CHECK);
				checks[i].setText(Messages.getString(chk[i]));
				GridData gd = new GridData();
				gd.horizontalSpan = 4;
				checks[i].setLayoutData(gd);
				checks[i].addListener(SWT.Selection, e -> {
					if (sel >= 0)
						flags[sel][k] = checks[k].getSelection();
				});
			}
			new Label(det, SWT.NONE).setText(Messages.getString("text.properties.bgimage"));
			image = new Text(det, SWT.BORDER);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 3;
			image.setLayoutData(gd);
			image.addListener(SWT.Modify, e -> {
				if (sel >= 0)
					images[sel] = image.getText();
			});
			list.addListener(SWT.Selection, e -> {
				sel = list.getSelectionIndex();
				show();
			});
			list.select(0);
			sel = 0;
			show();
			return main;
		}

		private Button button(Composite c, String key) {
			Button b = new Button(c, SWT.PUSH);
			b.setText(Messages.getString(key));
			return b;
		}

		/**
		 * Mostra i valori in sospeso della proprieta' selezionata
		 */
		private void show() {
			if (sel < 0)
				return;
			for (int i = 0; i < 3; i++)
				swatch[i].setBackground((Color) res[sel][i]);
			Font f = (Font) res[sel][3];
			fontName.setText(f == null ? "" : f.getFontData()[0].getName() + " " + f.getFontData()[0].getHeight());
			boolean dft = props[sel].getAttributeType() == VideoAttributeType.RECORD_DEFAULT;
			for (int i = 0; i < checks.length; i++) {
				checks[i].setSelection(flags[sel][i]);
				checks[i].setEnabled(i < 4 || dft);
			}
			image.setText(images[sel] == null ? "" : images[sel]);
			image.setEnabled(dft);
		}

		public void disposeUI() {
			if (main != null && !main.isDisposed())
				main.dispose();
		}

		public void saveData() {
			for (int i = 0; i < props.length; i++) {
				VideoProperty p = props[i];
				p.setBackgroundColor((Color) res[i][0]);
				p.setForegroundColor((Color) res[i][1]);
				p.setGradientColor((Color) res[i][2]);
				p.setTextFont((Font) res[i][3]);
				p.setEnabled(flags[i][0]);
				p.setVisible(flags[i][1]);
				p.setBorder(flags[i][2]);
				p.setPosition(flags[i][3]);
				p.setFixedLayout(flags[i][4]);
				p.setStatsPanel(flags[i][5]);
				p.setBackgroundImageUrl(images[i] == null || images[i].isEmpty() ? null : images[i]);
			}
		}
	}

	/**
	 * Gestori personalizzati e scope delle aree d'ambiente
	 */
	private static class EnvPropertyGUI implements VideoGUI {
		private EnvironmentProperty[] props = null;
		private Composite main = null;
		private Text[] managers = null;
		private Combo[] scopes = null;

		EnvPropertyGUI(EnvironmentProperty[] props) {
			this.props = props;
		}

		public Composite getUI(Composite parent) {
			main = new Composite(parent, SWT.NONE);
			main.setLayoutData(new GridData(GridData.FILL_BOTH));
			main.setLayout(new GridLayout(3, false));
			new Label(main, SWT.NONE);
			new Label(main, SWT.NONE).setText(Messages.getString("text.properties.manager"));
			new Label(main, SWT.NONE).setText(Messages.getString("text.properties.scope"));
			managers = new Text[props.length];
			scopes = new Combo[props.length];
			String[] sc = { Messages.getString("text.properties.scopeall"), Messages.getString("text.properties.scopenormal"),
					Messages.getString("text.properties.scopewindow") };
			for (int i = 0; i < props.length; i++) {
				new Label(main, SWT.NONE).setText(props[i].getDescription());
				managers[i] = new Text(main, SWT.BORDER);
				managers[i].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				managers[i].setText(props[i].getCustomManager() == null ? "" : props[i].getCustomManager());
				scopes[i] = new Combo(main, SWT.READ_ONLY);
				scopes[i].setItems(sc);
				scopes[i].select(props[i].getVideoScope() == null ? 0 : props[i].getVideoScope().ordinal() + 1);
			}
			return main;
		}

		public void disposeUI() {
			if (main != null && !main.isDisposed())
				main.dispose();
		}

		public void saveData() {
			for (int i = 0; i < props.length; i++) {
				props[i].setCustomManager(managers[i].getText());
				int s = scopes[i].getSelectionIndex();
				props[i].setVideoScope(s <= 0 ? null : EnvironmentVideoScope.values()[s - 1]);
			}
		}
	}
}
