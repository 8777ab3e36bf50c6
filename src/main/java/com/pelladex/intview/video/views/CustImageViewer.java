/*
 * Dialog that shows image files in modal windows, with an optional file picker first. open picks
 * the paths: with more than one file, or in save mode, it shows a checkable table. In save mode
 * the table also gets a drop area that copies dropped files into sourcePath and lists them.
 * Otherwise it uses the single given file. Each path whose extension is not a common image format
 * goes to the system's default program. Each other image is drawn as the background of a shell
 * sized to it, one after another, each with its own event loop. So open blocks until every window
 * is closed.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class CustImageViewer extends Dialog
{
	/**
	 * Starts as the parent shell and is replaced by each viewer window in open. addFile, saveImg,
	 * showErrMsgBox and finalize use whatever it holds at that moment.
	 */
	private Shell shell=null;
	/**
	 * Filled by chooseFile; read by the confirm listener and by addFile when a dropped file is
	 * listed.
	 */
	private Table table;
	
	public CustImageViewer(Shell shlParent)
	{
		super(shlParent);
		shell=shlParent;
	}

	public boolean open(File[] files, boolean save, String sourcePath) throws IntViewException
	{
		String[] imagesPath=null;
		// Examples: three files, or save mode even with none, open the picker. One file without
		// save is shown directly. Null or empty without save returns false at once.
		if((files!=null && files.length>1) || save)
			imagesPath=chooseFile(files, getParent(), save, sourcePath);
		else if(files==null || files.length<=0)
			return false;
		else
			imagesPath=new String[]{files[0].getAbsolutePath()};
		
		for(String imagePath : imagesPath)
		{
			// A path opened by an external program gets no viewer window.
			if(chkExternal(imagePath))
				continue;
			
			setText("Visualizzazione immagine");
			Shell parent=getParent();
			shell=new Shell(parent, VideoBuilder.getToolStyle()|SWT.CLOSE|SWT.APPLICATION_MODAL);
			shell.setText(getText());
			loadUI(imagePath);
			shell.open();
			Display display=parent.getDisplay();
			// Local event loop: the next image opens only after this window is closed.
			while(!shell.isDisposed())
			{
				if(!display.readAndDispatch())
					display.sleep();
			}
		}
		// True whenever at least one path was chosen, even if all of them opened externally.
		// Closing the picker without confirming yields an empty array and false.
		if(imagesPath.length>0)
			return true;
		else
			return false;
	}

	private String[] chooseFile(File[] files, Shell parent, boolean save, String sourcePath)
	{
		if(files==null)
			files=new File[0];
		List<String> ofiles=new ArrayList<String>();
		setText("Scelta file");
		// This local shell shadows the field and is the one the confirm button disposes.
		Shell shell=new Shell(parent, VideoBuilder.getToolStyle()|SWT.CLOSE|SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setLayout(new GridLayout(1, false));
		table=new Table(shell, SWT.MULTI|SWT.CHECK|SWT.V_SCROLL);
		
		for(File f : files)
		{
			TableItem ti=new TableItem(table, SWT.NONE);
			ti.setText(f.getName());
			// The item shows the file name but carries the absolute path, which is what gets
			// returned.
			ti.setData(f.getAbsolutePath());
		}
		GridData gd=new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint=200;
		table.setLayoutData(gd);
		Button confirm=new Button(shell, SWT.PUSH);
		confirm.setText("Conferma selezione");
		confirm.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Only checked rows are returned, in table order.
				for(TableItem ti : table.getItems())
					if(ti.getChecked())
						ofiles.add((String)ti.getData());
				
				shell.dispose();
				return;
			}
		});
		
		if(save)
		{
			Canvas dropCanv=new Canvas(shell, SWT.BORDER);
			gd=new GridData(SWT.FILL, SWT.FILL, true, false);
			gd.heightHint=200;
			dropCanv.setLayoutData(gd);
			dropCanv.setLayout(new FillLayout());
			Label hint=new Label(dropCanv, SWT.NONE);
			hint.setText("Trascina i files da aggiungere qui");
			DropTarget dropTarget=new DropTarget(dropCanv, DND.DROP_DEFAULT | DND.DROP_COPY);
			final FileTransfer fileTransfer=FileTransfer.getInstance();
			dropTarget.setTransfer(new Transfer[]{fileTransfer});
			dropTarget.addDropListener(
					new DropTargetListener()
					{
						@Override
						public void dragEnter(DropTargetEvent event)
						{
							// A default drop becomes a copy when the source allows copying,
							// otherwise none. The first file-list data type is then selected, and
							// anything but a copy is refused.
							if(event.detail==DND.DROP_DEFAULT)
								if((event.operations&DND.DROP_COPY)!=0)
									event.detail=DND.DROP_COPY;
								else
									event.detail=DND.DROP_NONE;
							for(TransferData dataType :event.dataTypes)
							{
								if(!fileTransfer.isSupportedType(dataType))
									continue;
								event.currentDataType=dataType;
								if(event.detail!=DND.DROP_COPY)
									event.detail=DND.DROP_NONE;
								break;
							}
						}
						
						@Override
						public void dragOver(DropTargetEvent event)
						{
							event.feedback=DND.FEEDBACK_SELECT|DND.FEEDBACK_SCROLL;
						}
						
						@Override
						public void dragOperationChanged(DropTargetEvent event)
						{
							if(event.detail==DND.DROP_DEFAULT)
								if((event.operations&DND.DROP_COPY)!=0)
									event.detail=DND.DROP_COPY;
								else
									event.detail=DND.DROP_NONE;
							
							// Drag feedback stays limited to copy operations on file lists.
							if(fileTransfer.isSupportedType(event.currentDataType))
								if(event.detail!=DND.DROP_COPY)
									event.detail=DND.DROP_NONE;
						}
						
						@Override
						public void dragLeave(DropTargetEvent event)
						{
							
						}
						
						@Override
						public void dropAccept(DropTargetEvent event)
						{
							
						}
						
						@Override
						public void drop(DropTargetEvent event)
						{
							if(fileTransfer.isSupportedType(event.currentDataType))
							{
								String[] dropped=(String[])event.data;
								if(dropped.length==0)
									return;
								// Each file is copied on its own. A failure shows an error box and
								// the remaining files are still processed.
								for(String file : dropped)
								{
									try
									{
										addFile(file, sourcePath);
									}
									catch(Exception e)
									{
										showErrMsgBox(e);
									}
								}
							}
						}
					});
		}
		
		shell.pack();
		shell.open();
		Display display=parent.getDisplay();
		while(!shell.isDisposed())
		{
			if(!display.readAndDispatch())
				display.sleep();
		}
		return ofiles.toArray(new String[0]);
	}

	private void addFile(String file, String sourcePath) throws IOException
	{
		// The target folder is created if missing. An existing non-directory path throws, and drop
		// reports it through the error box.
		Path base=Paths.get(sourcePath);
		if(!Files.exists(base))
			Files.createDirectories(base);
		else if(!Files.isDirectory(base))
			throw new RuntimeException(String.format(Messages.getString("default.error.notadir"),sourcePath));
		
		Path locFile=Paths.get(file);
		// Only the file name is kept, so same-named files from different folders land on the same
		// target.
		Path remoteFile=base.resolve(locFile.getFileName());
		boolean exist=false;
		
		if(Files.exists(remoteFile))
		{
			MessageBox messageBox=new MessageBox(shell, SWT.YES|SWT.NO|SWT.ICON_QUESTION);
			messageBox.setMessage(String.format(Messages.getString("error.extensions.fileexist"), remoteFile.toAbsolutePath())
					+Messages.getString("error.extensions.fileovr"));
			messageBox.setText(Messages.getString("default.warning"));
			// No leaves the existing file untouched and adds nothing. Yes overwrites it without
			// adding a second row.
			if(messageBox.open() == SWT.YES)
				exist=true;
			else
				return;
		}
		
		Files.copy(locFile, remoteFile, StandardCopyOption.REPLACE_EXISTING);
		
		if(!exist)
		{
			TableItem ti=new TableItem(table, SWT.NONE);
			ti.setText(remoteFile.getFileName().toString());
			ti.setData(remoteFile.toAbsolutePath().toString());
		}
	}

	private boolean chkExternal(String imagePath)
	{
		// Example: photo.JPG gives jpg and is shown internally, report.pdf is launched externally.
		// A missing or trailing dot also means internal.
		int i=imagePath.lastIndexOf(".");
		if(i==-1)
			return false;
		if(i+1>=imagePath.length())
			return false;
		String ext=imagePath.substring(i+1).toLowerCase();
		// Le immagini che SWT sa leggere si vedono nel visualizzatore interno, il resto all'esterno
		if(ext.matches("jpe?g|bmp|ico|gif|png|tiff?"))
			return false;
		// If launching fails this returns false, and the file is tried in the internal viewer.
		return Program.launch(imagePath);
	}

	private void loadUI(String imagePath) throws IntViewException
	{
		GridLayout layout=new GridLayout(1, false);
		shell.setLayout(layout);
		try
		{
			File f=new File(imagePath);
			if(!f.exists() || f.isDirectory())
				throw new VideoException(ExceptionType.ERROR,String.format(Messages.getString("default.error.filenotfound"),imagePath), null);
			
			Image image=VideoBuilder.loadImage(shell.getDisplay(), f.toURI().toURL(),imagePath);
			int h=image.getBounds().height;
			int w=image.getBounds().width;
			// The window is the image size plus the frame decoration. E.g. an 800x600 image with
			// 16 pixels of horizontal and 39 of vertical frame gives 816x639.
			h+=(shell.getBounds().height-shell.getClientArea().height);
			w+=(shell.getBounds().width-shell.getClientArea().width);
			shell.setSize(w, h);
			shell.setBackgroundImage(image);
			// Child controls inherit the background, so the image shows through.
			shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
			// The right-click save menu is only offered outside the web client.
			if(IntViewEnvironment.CLIENT_TYPE!=IntViewClientType.WEB)
			{
				shell.addListener(SWT.MouseDown, new Listener()
				{
					@Override
					public void handleEvent(Event event)
					{
						// Only the right mouse button (button 3) opens the menu.
						if(event.button!=3)
							return;
						Menu popup=new Menu(shell,SWT.POP_UP);
						MenuItem mi=VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.video.saveimg"),null, SWT.NONE);
						mi.addListener(SWT.Selection,new Listener()
						{
							@Override
							public void handleEvent(Event event)
							{
								saveImg(f);
							}
						});
						int[] xy=VideoBuilder.getControlPosition(shell);
						popup.setLocation(xy[0], xy[1]);
						popup.setVisible(true);
					}
				});
			}
		}
		catch(IntViewException e)
		{
			// IntViewExceptions, such as file not found, pass through unchanged. Other errors are
			// wrapped as an image-view failure.
			throw e;
		}
		catch(Exception e)
		{
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.imgview"), e);
		}
	}

	private void saveImg(File fInp)
	{
		CustImageSaver cis=new CustImageSaver(shell);
		cis.saveImg(fInp);
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Disposes the last window the field points to if it is still open.
		if(!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}
	
	private void showErrMsgBox(Exception exerr)
	{
		IntViewErrorMessage ivm=new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}
}
