/*
 * Handles mouse events on a field's attached widget: a right click rebuilds the control's popup
 * menu from the field's actions, and a hover can fill the control's tooltip from an SQL query.
 * Selecting a menu item runs that action through manageAction. manageAction loads the custom
 * action class by name and passes it its parameters. While an action reports that it did not
 * finish, manageAction moves on to the action named as its fallback. Actions that are another
 * action's fallback are left out of the menu and out of the hover scan, so they run only through
 * that chain.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.actions.Action;
import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Listener that shows the custom actions of a field in a popup menu and runs the chosen one,
 * following its fallback actions when it does not complete.
 * 
 * @see GenericCustomAction
 *
 */
public class CustomActionVideo implements Listener {
	private VideoField field=null;
	
	public CustomActionVideo(VideoField field) {
		super();
		this.field=field;
	}
	
	public void handleEvent(Event event) {
		// Only mouse-down and the configured hover event type get past this point; every other
		// event type is ignored.
		if (event.type!=SWT.MouseDown && event.type!=VideoBuilder.getMouseHoverEvent()) {
			return;
		}
		
		Control cntrl = field.getCustomWidgetAttached().getInternalWidget();
		int[] xy=VideoBuilder.getControlPosition(cntrl);
		int x=xy[0];
		int y=xy[1];
		// Only the third button opens the menu. The control's existing menu is reused, so its
		// items are disposed first and the menu is rebuilt from the current actions on every
		// click.
		if ((event.button==3 && event.type==SWT.MouseDown)) {
			var popup = cntrl.getMenu();
			var items = popup.getItems();
			if (items.length>0) {
				for(var item:items) {
					item.dispose();
				}
			}
			// Submenus are created lazily, one per distinct submenu name, and looked up here so
			// that actions sharing a name land in the same cascade.
			Map<String, Menu> submenu=new HashMap<>();
			Set<String> fba=Arrays.asList(field.getActions()).stream()
					.filter((a)->{
						return (a!=null && a.getFallbackAction()!=null && !a.getFallbackAction().isEmpty());
					})
					.map((a)->{
						return a.getFallbackAction();
					})
					.collect(Collectors.toSet());
			for (Action a:field.getActions()) {
				// The action array is read up to its first null entry; anything after it is
				// ignored.
				if (a==null) {
					break;
				}
				if (fba.contains(a.getActionDescr())) {
					continue;
				}
				var actMnu=popup;
				if (a.getActionSubmenu()!=null && !a.getActionSubmenu().isEmpty()) {
					actMnu = submenu.get(a.getActionSubmenu());
					if (actMnu==null) {
						var mi=new MenuItem(popup, SWT.CASCADE);
						mi.setText(a.getActionSubmenu());
						actMnu=new Menu(popup);
						mi.setMenu(actMnu);
						submenu.put(a.getActionSubmenu(), actMnu);
					}
				}
				var mi=VideoBuilder.buildMItem(actMnu, SWT.PUSH, a.getActionDescr(), null, 0);
				mi.addListener(SWT.Selection, new Listener() {
					@Override
					public void handleEvent(Event event) {
						manageAction(a);
					}
				});
			}
			
			popup.setLocation(x, y);
			popup.setVisible(true);
			return;
		}
		// This branch runs only when the configured hover event is SWT.MouseHover itself.
		if (event.type==SWT.MouseHover && event.type==VideoBuilder.getMouseHoverEvent()) {
			Set<String> fba=Arrays.asList(field.getActions()).stream()
					.filter((a)->{
						return (a!=null && a.getFallbackAction()!=null && !a.getFallbackAction().isEmpty());
					})
					.map((a)->{
						return a.getFallbackAction();
					})
					.collect(Collectors.toSet());
			for (Action a:field.getActions()) {
				if (a==null) {
					break;
				}
				if (fba.contains(a.getActionDescr())) {
					continue;
				}
				// Only an action with exactly this description sets the tooltip. A null query
				// result shows a fixed placeholder text, and any error is only printed, leaving
				// the tooltip as it was.
				if(a.getActionDescr().equals("Descrizione Lunga")) {
					//logica calcolo descrizione
					try {
						String tt = recuperaTooltip(a);
						if(tt!=null) {
							cntrl.setToolTipText(tt);
						}else {
							cntrl.setToolTipText("NON presente");
						}
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			return;
		}
	}
	
	private void manageAction(Action a) {
		try {
			actionLoop:
			while(true) {
				// Each pass loads a fresh instance of the current action's class; startAction
				// returning true ends the run.
				var genAct=CustomLoader.loadCustomAction(field, a.getActionClass());
				genAct.loadParameters(a.getActionParms());
				boolean done=genAct.startAction();
				if (done) {
					return;
				}
				if (a.getFallbackAction()!=null && !a.getFallbackAction().isEmpty()) {
					// The fallback is the first action whose description equals the fallback name.
					// When none matches, or there is no fallback, the run stops without a message.
					for(Action act:field.getActions()) {
						if (act.getActionDescr().equals(a.getFallbackAction())) {
							a=act;
							continue actionLoop;
						}
					}
				}
				return;
			}
		} catch (Exception e) {
			// Any exception from loading or running an action in the chain is shown in an error
			// dialog over the control's shell.
			showErrMsgBox(e);
		}
	}
	private String recuperaTooltip(Action a)throws Exception {
		String tooltext=null;
		String value =field.getFieldValue();
		var parms=a.getActionParms();
		// Only the text before the first ';' in the action parameters is used as the query.
		var sql = parms.split(";")[0];
		var vf=field.getFather().getFather();
		sql = sql.replace("$LIBFILE$", vf.getFileLibName());		
		// quotes are doubled so the field value cannot end the SQL string literal
		sql = sql.replace("$FIELD$", value.replace("'", "''"));
		IntView iw=vf.getManager().getManager().getManager();
		SqlAgent sa=iw.getSqlSystemAgent();
		ResultSet rs=sa.executeSelect(sql,false);
		// When several rows come back, the first column of the last row wins; no rows give null.
		while(rs.next()) {
			tooltext=rs.getString(1);
		}
		sa.closeSelect(rs);
		return tooltext;
	}
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm=new IntViewErrorMessage(field.getCustomWidgetAttached().getInternalWidget().getShell());
		ivm.open(exerr);
	}
}
