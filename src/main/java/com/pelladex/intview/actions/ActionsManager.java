/*
 * Keeps an in-memory, synchronized list of Action objects and moves it to and from database tables
 * through a SqlAgent. loadActions appends every row of ivnactions, ordered by ivaprg, and flags
 * each action linked to the given field, record and file in ivnfieldactions. saveActions matches
 * the list to the per-user rows of ivfieldactions by position, then updates, deletes or inserts
 * rows. saveActionsNew rebuilds the field's links, updates or inserts ivnactions rows, and deletes
 * stored actions that are no longer in the list. Each load or save opens a transaction on the
 * agent and commits it at the end.
 */
package com.pelladex.intview.actions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class ActionsManager {
	/**
	 * An element's position in this list is the value saveActions compares with the ivaprg column.
	 */
	private Vector<Action> actions=null;
	
	public ActionsManager() {
		actions = new Vector<Action>();
	}
	

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0..size-1.
	 */
	public synchronized Action getAction(int index) {
		return actions.elementAt(index);
	}

	/**
	 * indexOf returns the first element that is equal by equals, so if an equal action is already
	 * present the earlier index is returned rather than the new last position.
	 */
	public synchronized int addAction(Action action) {
		actions.add(action);
		return actions.indexOf(action);
	}
	
	/**
	 * Removes only the first equal occurrence and returns false when nothing matched.
	 */
	public synchronized boolean delAction(Action action) {
		return actions.remove(action);
	}

	/**
	 * Returns a new array, so nulling or replacing its slots leaves the list untouched, though the
	 * Action objects themselves are shared.
	 */
	public synchronized Action[] getActions() {
		Action[] array = new Action[actions.size()];
		actions.toArray(array);
		return array;
	}
	
	/**
	 * Appends to the existing list without clearing it, so loading twice gives each action twice.
	 */
	public synchronized boolean loadActions(SqlAgent agent, String user, String field, String record, String file) throws IntViewException {
		ResultSet rs=null;
		
		agent.openTransaction();
		try {
			// The CASE gives 1 when the action's id appears among the ivnfieldactions rows for
			// this field, record and file, and 0 otherwise; every action is returned either way.
			String selectSql= "SELECT ivaclass, ivadescr, ivamenu, ivafallback, ivaclassparms, id, ivaprg, ( case when id in ( SELECT v.azione from ivnfieldactions as v "+ 
														" where v.ivafield='"+field+"' " + "and v.ivarecord='"+ record +"' and v.ivafile='"+ file +"' ) then 1 else 0 end ) as present from ivnactions order by ivaprg;"; 
			rs=agent.executeSelect(selectSql, false);
			while (rs.next()) {
					Action action = new Action();
					action.setActionClass(rs.getString("ivaclass"));
					action.setActionDescr(rs.getString("ivadescr"));
					action.setActionSubmenu(rs.getString("ivamenu"));
					action.setFallbackAction(rs.getString("ivafallback"));
					action.setActionParms(rs.getString("ivaclassparms"));
					action.setIdAz(rs.getInt("id"));
					action.setActionSeq(rs.getInt("ivaprg"));
					if(rs.getInt("present")>0) {
						action.setAssociato(true);
					}
					actions.add(action);
			}
			return true;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.load"), e);
		}
		
		finally {
			// Cleanup errors are swallowed so that a failing close cannot replace the result or
			// exception from the try block.
			try {
				agent.closeSelect(rs);
				agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
				rs.close();
			}catch(Exception e) {
				
			}
		}
	}
	
	/**
	 * Row ivaprg i pairs with list element i. Example: with 3 actions and stored rows 0..4, rows 0
	 * to 2 are compared and updated when they differ, and rows 3 and 4 are deleted. If only row 0
	 * existed, actions 1 and 2 are inserted by the second loop.
	 */
	public synchronized boolean saveActions(SqlAgent agent, String user, String field, String record, String file) throws IntViewException {
		ResultSet rs=null;
		try {

			int i;
			
			// Works on the array copy so matched entries can be set to null to mark them done.
			Action acs[]=this.getActions();
			agent.openTransaction();
			rs=agent.executeSelect("select * from ivfieldactions where ivauser='"+user+"' and ivafield='"+field+"' "
							+ "and ivarecord='"+record+"' and ivafile='"+file+"' order by ivaprg", false);
			while(rs.next()) {
				i=rs.getInt("ivaprg");
				// A stored row whose position lies past the end of the list has no matching
				// action.
				if(i>=acs.length) {
					rs.deleteRow();
				}
				else {
					// controlla se e' cambiato qualcosa negli Actions
					String lClass = rs.getString("ivaclass");
					String lDescr = rs.getString("ivadescr");
					String lParms = rs.getString("ivaclassparms");
					String lSubmenu = rs.getString("ivamenu");
					String lFallback =rs.getString("ivafallback");
					
					// A null getter value throws NullPointerException here, which the generic
					// catch wraps as ActionException.
					if((acs[i].getActionClass().equals(lClass)) && 
					   (acs[i].getActionDescr().equals(lDescr)) && 
					   (acs[i].getActionParms().equals(lParms)) &&
					   (acs[i].getActionSubmenu().equals(lSubmenu)) &&
					   (acs[i].getFallbackAction().equals(lFallback))
						) {  						
						acs[i]=null; // non è cambiato niente: nessun aggiornamento
					}
					else {
						rs.updateString("ivaclass", acs[i].getActionClass());
						rs.updateString("ivadescr", acs[i].getActionDescr());
						rs.updateString("ivamenu", acs[i].getActionSubmenu());
						rs.updateString("ivafallback", acs[i].getFallbackAction());
						rs.updateString("ivaclassparms", acs[i].getActionParms());
				
						rs.updateRow();
						acs[i]=null;
					}	
				}
			}
			// Any slot still non-null had no stored row at its position and is inserted with
			// ivaprg equal to its index. The update, delete and insert calls need an updatable
			// result set from executeSelect.
			for(i=0;i<acs.length;i++) {
				if(acs[i]!=null) {
					rs.moveToInsertRow();
					rs.updateString("ivauser", user);
					rs.updateString("ivafield", field);
					rs.updateString("ivarecord", record);
					rs.updateString("ivafile", file);
					rs.updateInt("ivaprg", i);
					rs.updateString("ivaclass", acs[i].getActionClass());
					rs.updateString("ivadescr", acs[i].getActionDescr());
					rs.updateString("ivamenu", acs[i].getActionSubmenu());
					rs.updateString("ivafallback", acs[i].getFallbackAction());
					rs.updateString("ivaclassparms", acs[i].getActionParms());
					rs.insertRow();
				}
			}
			
			rs.close();
			// The commit is reached only when every step succeeds; an exception leaves this method
			// before committing.
			agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			return true;
		}
		 catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.save"), e);
		}
	}
	
	
	public boolean close() {
		return true;
		
	}
	
	/**
	 * First deletes every link for this field, record and file, then re-adds links only for
	 * actions marked associato. Stored actions are updated in ivnactions when any column differs;
	 * new actions are inserted with ids counting up from lastId; every ivnactions id the list no
	 * longer holds is deleted together with its links.
	 */
	public synchronized boolean saveActionsNew(SqlAgent agent, String user, String field, String record, String file) throws IntViewException {
		ResultSet rs=null;
		int idAz;
		try {
			Action acs[]=this.getActions();
			agent.openTransaction();
			String deleteAct="delete from ivnfieldactions where  ivafield='"+field+"' "
					+ "and ivarecord='"+record+"' and ivafile='"+file+"' ";
			agent.executeUpdate(deleteAct);
			
			int lastId = 0; //variabile che tiene l'ultimo id.
			// lastId ends as the highest id plus one, for example 8 when the largest id is 7, and
			// stays 0 when the table is empty.
			rs=agent.executeSelect("SELECT id FROM ivnactions order by id desc limit 1", false);
			
			while (rs.next()) {
				lastId=rs.getInt("id");
				lastId++;
			}
			
			// The TreeMap visits ids in ascending order in the deletion step at the end.
			Map<Integer, Boolean> listaIDAzioni = new TreeMap<Integer, Boolean>(); //mappa contenente ID azioni e una boolean isUsate che le cataloga.

			rs = agent.executeSelect("SELECT * FROM ivnactions;", false);
			
			while (rs.next()) {
				//scorro tutte le azioni e le metto su mappa come non utilizzate
				listaIDAzioni.put(rs.getInt("id"), false);
				Action action = new Action();
				action.setActionClass(rs.getString("ivaclass"));
				action.setActionDescr(rs.getString("ivadescr"));
				action.setActionSubmenu(rs.getString("ivamenu"));
				action.setFallbackAction(rs.getString("ivafallback"));
				action.setActionParms(rs.getString("ivaclassparms"));
				idAz=rs.getInt("id");
				action.setIdAz(idAz);
			}
			
			rs.close();
			
			for(Action action: acs) {
				
				// A negative idAz marks an action with no stored row, which takes the insert
				// branch.
				if(action.getIdAz() >= 0) {
					//se l'azione ha un id allora la action esisteva.
					//setto questa azione a "utilizzata"
					listaIDAzioni.put(action.getIdAz(), true);
					
					if(action.isAssociato()) {
						//se l'action e' associata allora la aggiungo alla relazione ivnfieldactions
						String insAssAz = "INSERT INTO `ivnfieldactions` (`ivafield`, `ivarecord`, `ivafile`, `azione`) VALUES ('" +
								field + "', '" + record + "', '" + file + "', " + action.getIdAz() + ")";

						agent.executeUpdate(insAssAz);
					}
					
					rs=agent.executeSelect(" SELECT * FROM intviewdb.ivnactions where id =" + action.getIdAz(), false);

					while (rs.next()) {		

						String lClass = rs.getString("ivaclass");
						String lDescr = rs.getString("ivadescr");
						String lParms = rs.getString("ivaclassparms");
						String lSubmenu = rs.getString("ivamenu");
						String lFallback =rs.getString("ivafallback");
						int lPrg = rs.getInt("ivaprg");
						
						// Unlike saveActions, this comparison includes the sequence number, so a
						// reordered action is also written back.
						if((action.getActionClass().equals(lClass)) && 
						   (action.getActionDescr().equals(lDescr)) && 
						   (action.getActionParms().equals(lParms)) &&
						   (action.getActionSubmenu().equals(lSubmenu)) &&
						   (action.getFallbackAction().equals(lFallback)) &&
						   (action.getActionSeq() == lPrg)
							) {  						
							continue;
							
						}
						else {
							rs.updateString("ivaclass", action.getActionClass());
							rs.updateString("ivadescr", action.getActionDescr());
							rs.updateString("ivamenu", action.getActionSubmenu());
							rs.updateString("ivafallback", action.getFallbackAction());
							rs.updateString("ivaclassparms", action.getActionParms());
							rs.updateInt("ivaprg", action.getActionSeq());
							
					
							rs.updateRow();
						}	
					}
					
					rs.close();

					
				}else {
					
					//nuovo ID = ID finale + 1
					rs=agent.executeSelect(" SELECT * FROM intviewdb.ivnactions", false);
					
					// Inserts through an updatable result set over the whole table, with the id
					// taken from lastId.
					rs.moveToInsertRow();
					rs.updateInt("id",lastId);
					rs.updateString("ivaclass",action.getActionClass());
					rs.updateString("ivaclassparms",action.getActionParms());
					rs.updateString("ivadescr",action.getActionDescr());
					rs.updateString("ivamenu",action.getActionSubmenu());
					rs.updateString("ivafallback",action.getFallbackAction());
					rs.updateInt("ivaprg",action.getActionSeq());
					rs.insertRow();		
					rs.close();
					
					if(action.isAssociato()) {
						//se l'action e' associata allora la aggiungo alla relazione ivnfieldactions
						String insAssAz = "INSERT INTO `ivnfieldactions` (`ivafield`, `ivarecord`, `ivafile`, `azione`) VALUES ('" +
								field + "', '" + record + "', '" + file + "', " + lastId + ")";
						
						agent.executeUpdate(insAssAz);
					}
					
					// Bumping after each insert gives every new action in one call its own id, for
					// example 8 and then 9.
					lastId++;
					
				}

			}
			
			// For each unused id, the links in ivnfieldactions and ivnuseractions are deleted
			// before the action row itself.
			for (Map.Entry<Integer, Boolean> entry : listaIDAzioni.entrySet()) {

			    if(!entry.getValue()) {
			    	//Se l'azione non è stata usata cancello le sue associazioni e poi l'azione stessa.
			    	String delRelIntm = "DELETE FROM `ivnfieldactions` WHERE azione = " + entry.getKey() + ";";
			    	String delRelRt = "DELETE FROM `ivnuseractions` WHERE azione = " + entry.getKey() + ";";
			    	String delAz = "DELETE FROM `ivnactions` WHERE id = " + entry.getKey() + ";";
			    	
			    	agent.executeUpdate(delRelIntm);
			    	agent.executeUpdate(delRelRt);
			    	agent.executeUpdate(delAz);
			    }
			}
			

			
			agent.closeTransaction(SqlAgent.CloseTransactionType.COMMIT);
			return true;
		}
		 catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.actions.save"), e);
		}

	}
}
