/*
 * Shows query results as a lazily expanded SWT tree, with one SqlToken per depth level taken from
 * the inherited sqlToken array. startSql builds the tree and its columns, then executeSql fills
 * level 0 from either an SQL query or fixed values. Expanding an item collects the first-column
 * texts of the item and its ancestors as query parameters for the next level's token. A SQL_LEAF
 * token at that level opens a standalone view through viewManager instead of adding rows. The root
 * result set stays open between calls, tracked by intResSet and activeSelect, so scrolling,
 * PageDown and moveRow can append further 64-row pages. Selecting a row fires a SqlSelectionEvent
 * carrying its column texts and its path of ancestor texts.
 */
package com.pelladex.intview.sql.views.tree;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.video.IntViewEnvironment;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class TreeSqlView extends AbstractSqlView implements Listener {
	
	private Color even = null;
	private Color odd = null;
	
	/**
	 * True while the root result set is open and may still hold unread rows for paging.
	 */
	private boolean activeSelect = false;
	private Tree intTree = null;
	private ResultSet intResSet = null;
	/**
	 * Column name and label pairs. Row 0 is the empty tree column, followed by the columns of
	 * every SQL_LEAF token.
	 */
	private String[][] namLab = null;
	
	public TreeSqlView(SqlAgent p_agent,ISqlViewManager p_viewManager,AbstractSqlFilter p_filter) {
		super(p_agent,p_viewManager,p_filter);
		
		namLab = null;
		activeSelect = false;
		even = null;
		odd = null;
	}

	@Override
	public Composite startSql(Composite p_video) throws IntViewException {
		try {
			return videoSql(p_video);
		} catch(IntViewException e) {
			throw e;
		} catch(Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.load"),e);
		}
	}
	
	/**
	 * Colors are fetched only once, and the tree is rebuilt only when missing or disposed. The
	 * labels are reloaded and level 0 is refilled from scratch on every call.
	 */
	private Composite videoSql(Composite p_video) throws Exception {
		
		// Even
		if(even == null)
			even = p_video.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		// Odd
		if(odd == null)
			odd = p_video.getDisplay().getSystemColor(SWT.COLOR_YELLOW);
		
		// Create UI
		if(intTree == null || intTree.isDisposed())
			buildTree(p_video);
		
		// Load Labels Name
		loadLabNam();
		
		// Load Tree
		executeSql(true,0,null,intTree);
		
		return intTree;
	}

	/**
	 * The array is grown per SQL_LEAF token. For example, two leaves with 2 and 3 columns give
	 * 1+2+3 = 6 entries, and i tracks the next free slot across tokens.
	 */
	private void loadLabNam() throws Exception {
		
		namLab = new String[1][2];
		int i = 1;
		namLab[0][0] = "";
		namLab[0][1] = "";
		
		for(SqlToken t:sqlToken) {
			if(t.getType() == SqlTokenType.SQL_LEAF) {
				String[][] cnl = t.getColNameLab();
				
				namLab = Arrays.copyOf(namLab,namLab.length + cnl.length);
				
				for(int j=0;j<cnl.length;j++,i++) {
					namLab[i] = new String[2];
					namLab[i][0] = cnl[j][0];
					namLab[i][1] = cnl[j][1];
				}
			}
		}
	}

	/**
	 * Only a level 0 result set is tracked. Opening a new root query first closes the previous
	 * one, while deeper result sets are closed by executeSql right after reading.
	 */
	private ResultSet loadResultSet(String p_sql,int p_level) throws Exception {
		
		// Chiudo un Result Set già aperto
		if(activeSelect && p_level == 0) {
			activeSelect = false;
			agent.closeSelect(intResSet);
		}
		
		ResultSet rs = agent.executeSelect(p_sql,false);
		
		if(p_level == 0)
			activeSelect = true;
		
		return rs;
	}
	
	/**
	 * Clears all items and columns, then creates one 150-pixel column per namLab entry, using the
	 * label as header text.
	 */
	private void loadTree() throws Exception {
		
		intTree.removeAll();
		
		TreeColumn[] tc = intTree.getColumns();
		for(TreeColumn t:tc)
			t.dispose();
		
		// Create columns
		for(int i=0;i<namLab.length;i++) {
			String lab = namLab[i][1];
			
			TreeColumn t = new TreeColumn(intTree,SWT.NONE);
			t.setText(lab);
			t.setWidth(150);
		}
	}

	/**
	 * With p_createTree false at level 0, this reads the next page from the open root result set
	 * and appends it to the tree. In that case a FIXED_BRANCH adds nothing, so fixed rows are
	 * never duplicated. Errors are shown in a message box rather than rethrown, and the wait
	 * cursor is restored in finally.
	 */
	private void executeSql(boolean p_createTree,int p_level,String[] p_filterLevel,Widget p_father) {
		try {
			
			if(intTree.getDisplay().getActiveShell() != null)
				intTree.getDisplay().getActiveShell().setCursor(intTree.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			
			String[][] values = null;
			SqlToken t = sqlToken[p_level];
			
			switch(t.getType()) {
				case SQL_BRANCH:
					
					ResultSet rs = null;
					
					// Ricarico l'albero se necessario
					if(p_createTree && p_level == 0) {
						intResSet = loadResultSet(SqlUtilities.fixNewLine(SqlUtilities.setParameters(t.getSql(),p_filterLevel)),p_level);
						loadTree();
					}
					
					// Level 0 reuses the kept result set so that repeated calls continue paging
					// instead of re-querying.
					if(p_level == 0)
						rs = intResSet;
					else
						rs = loadResultSet(SqlUtilities.fixNewLine(SqlUtilities.setParameters(t.getSql(),p_filterLevel)),p_level);
					
					values = getSqlValues(rs,p_level,null);
					
					// Carico i ramificazioni
					if(values != null)
						loadBranch(p_father,values,p_level);
					
					if(p_level != 0 && agent != null)
						agent.closeSelect(rs);
					
					break;
				
				case FIXED_BRANCH:
					
					// Ricarico l'albero se necessario
					if(p_createTree) {
						values = t.getFixedVals();
						
						if(values != null) {
							// Ricarico l'albero se necessario
							if(p_level == 0)
								loadTree();
							
							// Carico i ramificazioni
							loadBranch(p_father,values,p_level);
						}
					}
					
					break;
					
				case SQL_LEAF:
					
					if(p_level == 0)
						throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.tree0"),null);
					else {
						// Carico la SqlView da creare
						SqlToken st = new SqlToken(SqlTokenType.SQL_STANDALONE,null,null,SqlUtilities.fixNewLine(SqlUtilities.setParameters(t.getSql(),p_filterLevel)),null);
						viewManager.buildView(new SqlToken[] { st });
					}
					
					break;
			
				default:
					throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.viewtype"),null);
			}
			
		} catch(Exception e) {
			showErrMsgBox(e);
		} finally {
			if(intTree.getDisplay().getActiveShell() != null)
				intTree.getDisplay().getActiveShell().setCursor(intTree.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
	}
	
	/**
	 * Only the first column becomes the item text. The level is stored as item data, and an empty
	 * child with null data is added so the expand arrow shows and marks the branch as not yet
	 * loaded.
	 */
	private void loadBranch(Widget p_father,String[][] p_values,int p_level) throws Exception {
		for(String[] s:p_values) {
			TreeItem tr;
			
			if(p_father instanceof Tree)
				tr = new TreeItem((Tree) p_father,SWT.NONE);
			else
				tr = new TreeItem((TreeItem) p_father,SWT.NONE);
			
			tr.setText(s[0]);
			tr.setData(p_level);
			
			new TreeItem(tr,SWT.NONE);
		}	
	}
	
	/**
	 * Level 0 reads at most 64 accepted rows per call, while deeper levels read everything. Rows
	 * rejected by p_innerFilter do not count toward the 64.
	 */
	private String[][] getSqlValues(ResultSet p_resSet,int p_level,AbstractSqlFilter p_innerFilter) throws Exception {
		
		Vector<String[]> tmp = new Vector<String[]>();
		int i = 0;
		int cols = p_resSet.getMetaData().getColumnCount();
		
		// The root level is read in pages of 64 rows
		while((p_level!=0 || i<64) && p_resSet.next()) {
			
			if(p_innerFilter != null && !p_innerFilter.checkRow(p_resSet))
				continue;
				
			i++;
			String[] t = new String[cols];
			tmp.add(t);
			
			for(int j=0;j<t.length;j++) {
				try {
					t[j] = p_resSet.getString(j+1);
					
					// Controllo NewLine o Tab
					int x = t[j].indexOf("\r");
					if(x == -1)
						x = t[j].indexOf("\n");
					if(x == -1)
						x = t[j].indexOf("\t");
					if(x != -1)
						t[j]= t[j].substring(0,x);
					
					if(t[j] == null)
						t[j] = "";
				} catch (Exception e) {
					t[j] = "";
				}
			}
		}
		
		String[][] values = new String[tmp.size()][cols];		
		for(int j=0;j<values.length;j++) {
			String[] row = tmp.get(j);
			for(int x=0;x<values[j].length;x++)
				values[j][x] = row[x];
		}
		
		return values;
	}
	
	private void buildTree(Composite p_video) throws Exception {
		int style = SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION;
		intTree = new Tree(p_video,style);
		intTree.setLinesVisible(true);
		intTree.setHeaderVisible(true);
		
		// Scroll-driven paging is wired only for the CLIENT client type. The PageDown key listener
		// below applies to every client type.
		if(IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			
			ScrollBar sb = VideoBuilder.getVerticalBar(intTree);
			sb.addSelectionListener(new SelectionListener() {
				
				public void widgetDefaultSelected(SelectionEvent ev) {}
				
				public void widgetSelected(SelectionEvent ev) {
					if(activeSelect && (ev.detail == SWT.END || ev.detail == SWT.PAGE_DOWN || ev.detail == SWT.ARROW_DOWN))
						executeSql(false,0,null,intTree);	
				}
			});
		}
		
		intTree.addKeyListener(new KeyListener() {
			
			public void keyReleased(KeyEvent key) {}
			
			public void keyPressed(KeyEvent key) {
				if(activeSelect && key.keyCode == SWT.PAGE_DOWN)
					executeSql(false,0,null,intTree);
			}
		});
		
		intTree.addListener(SWT.DefaultSelection,this);
		intTree.addListener(SWT.Selection,this);
		
		intTree.addListener(SWT.Expand,new Listener() {
			public void handleEvent(Event event) {
				loadBranch((TreeItem) event.item);
			}
		});
	}

	/**
	 * Runs only once per item: after loading, the children carry level data, so the placeholder
	 * test fails on later expands.
	 */
	private void loadBranch(TreeItem p_item) {
		TreeItem[] tis = p_item.getItems();
		
		// Load only when the single placeholder child is still present
		if(tis.length!=1 || tis[0].getData()!=null)
			return;
		
		tis[0].dispose();
		int lev = (Integer)p_item.getData();
		
		// Fills parms from the item up through its ancestors by depth. For example, C at level 2
		// under B and A gives [A, B, C], and these become the parameters of token lev+1.
		String[] parms = new String[lev+1];
		
		TreeItem tif = p_item;
		int i = lev;
		
		do {
			parms[i] = tif.getText(0);
			tif = tif.getParentItem();
		} while(--i>=0 && tif!=null);
		
		executeSql(true,lev+1,parms,p_item);
	}

	/**
	 * Returns the result of closing the open root result set when there is one. Otherwise it
	 * returns true, including when any step throws.
	 */
	public boolean close() {
		try {
			// Chiamo il precedente
			super.close();
			
			// Chiudo l'albero
			if(intTree!=null && !intTree.isDisposed())
				intTree.dispose();
			
			// Chiudo il ResultSet ancora attivo per lo SqlTree
			if(agent != null && activeSelect)
				return agent.closeSelect(intResSet);
			
			return true;
		} catch(Exception e) {
			return true;
		}
	}
	
	private void showErrMsgBox(Exception exc) {
		IntViewErrorMessage iwem = new IntViewErrorMessage(intTree.getShell());
		iwem.open(exc);
	}

	public void rowDown() {
		moveRow(false);
	}

	public void rowUp() {
		moveRow(true);
		
	}

	/**
	 * With nothing selected, the first root item is chosen. Root items scan the whole root list,
	 * and moving forward past the last row fetches one more page and rescans once. Child items
	 * move only among their siblings. If no neighbour is found, the current item stays selected,
	 * and a synthetic Selection event is then fired.
	 */
	private void moveRow(boolean backward) {
		if(intTree == null)
			return;
		
		int count = intTree.getItemCount();
		if(count == 0)
			return;
		
		TreeItem[] tis = intTree.getSelection();
		TreeItem ti = tis.length>0?tis[0]:null;
		TreeItem newTi = null;
		boolean retrv = false;
		
		if(ti != null) {
			if(ti.getParentItem() == null) {
				for(int j=0;j<2;j++) {
					for(int i=0;i<count;i++) {
						int k = backward?count-1-i:i;
						
						if(retrv) {
							newTi = intTree.getItem(k);
							break;
						} else  if(intTree.getItem(k) == ti)
							retrv = true;
					}
					
					if(newTi != null)
						break;
					else if(!backward) {
						executeSql(false,0,null,intTree);
						// An unchanged item count means the root result set is exhausted, so the
						// scan stops.
						if(intTree.getItemCount() == count)
							break;
						count = intTree.getItemCount();
						// il secondo giro ritrova la riga di partenza
						retrv = false;
					}
				}
			} else {
				count = ti.getParentItem().getItemCount();
				for(int i=0;i<count;i++) {
					int k = backward?count-1-i:i;
					
					if(retrv) {
						newTi = ti.getParentItem().getItem(k);
						break;
					} else  if(ti.getParentItem().getItem(k) == ti)
						retrv = true;
				}
			}
		} else
			newTi = intTree.getItem(0);
		
		if(newTi == null)
			newTi = ti;
		
		if(newTi == null)
			return;
			
		intTree.select(newTi);
		// Lancio una selezione
		Event evt = new Event();
		evt.type = SWT.Selection;
		handleEvent(evt);
	}
	
	/**
	 * Column 0 holds the tree text, so txt gets columns 1 to cols-1, right-trimmed. roots lists
	 * texts from the top ancestor down to the item, skipping entries that are empty and have no
	 * children.
	 */
	public void handleEvent(Event event) {
		try {
			TreeItem[] tis = intTree.getSelection();
			int cols = intTree.getColumnCount();
			
			for(TreeItem ti:tis) {
				String[][] txt = new String[1][cols-1];
				
				int x = 0;
				for(int i=1;i<cols;i++)
					if(x<txt[0].length) {
						try {
							txt[0][x] = SqlUtilities.rightTrim(ti.getText(i));
						} catch(Exception e) {
							txt[0][x] = "";
						}
						++x;
					}
				
				TreeItem f = ti;
				Vector<String> tmp = new Vector<String>();
				
				do {
					String s = f.getText(0);
					
					if(!s.isEmpty() || f.getItemCount()>0) 
						tmp.insertElementAt(s, 0);
					
				} while((f=f.getParentItem())!=null);
				
				String[] roots = new String[tmp.size()];
				roots = tmp.toArray(roots);
				
				// A Selection event notifies selection listeners. Anything else, such as
				// DefaultSelection from a double click or Enter, notifies default-selection
				// listeners.
				if(event.type == SWT.Selection)
					fireSqlSelectionEvent(new SqlSelectionEvent(tis,txt,roots));
				else
					fireSqlDefaultSelectionEvent(new SqlSelectionEvent(tis,txt,roots));
			}
		} catch(Exception e) {
			showErrMsgBox(e);
		}
	}
	
	@Override
	public void setSqlToken(SqlToken[] p_sqlToken) throws SqlException {
		
		super.setSqlToken(p_sqlToken);
		
		for(SqlToken t:p_sqlToken) {
			if(t.getType() == SqlTokenType.SQL_STANDALONE)
				throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.viewtype"),null);
			else if(t.getType() != SqlTokenType.FIXED_BRANCH) {
				boolean[] b = SqlUtilities.chkSqlString(t.getSql());
				if(!b[1])
					throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.tree1"),null);
			}
		}
	}
}
