/*
 * Shows the text loaded through SqlEditorMgr in an editable dialog and writes it back on request.
 * The body holds either a desktop or a web HTML editor, chosen by the client type, and the save
 * listener repeats the same test to read from the one that was built. A toolbar offers
 * save-and-exit and exit-without-saving.
 */
package com.pelladex.intview.sql.editor;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.editor.HTMLEditor;
import com.pelladex.intview.editor.HTMLEditorWeb;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnvironment;

import java.io.IOException;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SqlEditorView extends Dialog
{
	private final SqlEditorMgr sqlMgr;
	/**
	 * Only one of these two editors is created, matching IntViewEnvironment.CLIENT_TYPE; the other
	 * stays null.
	 */
	private HTMLEditor editor=null;
	private HTMLEditorWeb editorweb=null;
	private Shell shell=null;

	public SqlEditorView(Shell parent, int style, SqlEditorMgr sqlMgr)
	{
		super(parent, style);
		this.sqlMgr=sqlMgr;
	}

	/**
	 * Builds and shows the shell and returns 0 at once, without waiting for it to close.
	 */
	public int open() throws Exception
	{
		shell=initUI();
		shell.open();

		return 0;
	}

	private Shell initUI() throws Exception
	{
		Shell shell=new Shell(getParent(), getStyle());

		if(getText()!=null)
		{
			shell.setText(getText());
		}

		shell.setLayout(new FillLayout());
		Composite parent=new Composite(shell, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));

		buildToolBar(parent);

		buildBody(parent);

		shell.pack();

		return shell;
	}

	/**
	 * Loading happens while the body is built, so a database or format error from loadData
	 * propagates out of open.
	 */
	private void buildBody(Composite parent) throws Exception
	{
		GridData gd=new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint=800;
		gd.heightHint=600;
		if(IntViewEnvironment.CLIENT_TYPE==IntViewClientType.CLIENT)
		{
			editor=new HTMLEditor(parent, SWT.NONE);
			editor.setLayoutData(gd);
			editor.setText(sqlMgr.loadData());
		}else
		{
			editorweb=new HTMLEditorWeb(parent, SWT.NONE);
			editorweb.setLayoutData(gd);
			editorweb.setText(sqlMgr.loadData());
		}
	}

	private void buildToolBar(Composite parent)
	{
		FileSystemFinder fsf=new FileSystemFinder();

		ToolBar toolBar=new ToolBar(parent, SWT.FLAT|SWT.WRAP);
		ToolItem itemPush;

		itemPush=new ToolItem(toolBar, SWT.PUSH);
		itemPush.setToolTipText("Salva ed esci");
		// The dialog closes only after save succeeds; any exception is shown in an error box and
		// the dialog stays open with the text unchanged.
		itemPush.addListener(SWT.Selection, event->	{
			try
			{
				String testo;
				if(IntViewEnvironment.CLIENT_TYPE==IntViewClientType.CLIENT)
				{
					testo=editor.getText();
				}else
				{
					testo=editorweb.getText();
				}
				
				sqlMgr.save(testo);
				shell.dispose();
			}
			catch(Exception e1)
			{
				IntViewErrorMessage iwem=new IntViewErrorMessage(shell);
				iwem.open(e1);
			}
		});

		// imposto l'immagine al pulsante
		String imagePath="resources/savebig.gif";
		URL url=fsf.getURL(imagePath);
		// The button gets text only when loading a found image throws IOException; with no URL it
		// keeps just its tooltip.
		if(url!=null)
		{
			try
			{
				itemPush.setImage(VideoBuilder.loadImage(getParent().getDisplay(), url, imagePath));
			}
			catch(IOException e)
			{
				itemPush.setText(Messages.getString("default.save"));
			}
		}

		itemPush=new ToolItem(toolBar, SWT.PUSH);
		itemPush.setToolTipText("Esci senza salvare");
		itemPush.addListener(SWT.Selection, event->	{
			shell.dispose();
		});

		// imposto l'immagine al pulsante
		imagePath="resources/exit.png";
		url=fsf.getURL(imagePath);
		if(url!=null)
		{
			try
			{
				itemPush.setImage(VideoBuilder.loadImage(getParent().getDisplay(), url, imagePath));
			}
			catch(IOException e)
			{
				itemPush.setText(Messages.getString("default.exit"));
			}
		}
	}
}
