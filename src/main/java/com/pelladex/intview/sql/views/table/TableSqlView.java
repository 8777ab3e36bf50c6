/*
 * Shows the result of a stand-alone SQL statement in an SWT table, or runs it as an update and
 * reports the affected row count. setSqlToken must come first: it stores the SQL and decides
 * between selection and update, and startSql then builds the table and loads the first batch of
 * rows. More rows are fetched on scroll, page down or rowDown. A right-click menu can sort,
 * filter, hide columns, copy, export or refresh, and each of these rewrites the working SQL copy
 * and reruns it. In dashboard mode a timer reruns the query periodically until close cancels it.
 */
package com.pelladex.intview.sql.views.table;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.SqlRefreshEvent;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.excel.ExcelSqlView;
import com.pelladex.intview.video.IntViewEnvironment;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TableSqlView extends AbstractSqlView implements Listener
{
  /**
   * Working copy of the SQL. Sorting, filters and hidden columns rewrite it, and intSql keeps the
   * text as first set so filters can be cleared.
   */
  private String intSqlString = null;
  private Color even = null;
  private Color odd = null;
  /**
   * True while intResSet is an open select. It gates further row fetching and tells close whether
   * the select must be closed through the agent.
   */
  private boolean activeSelect = false;
  /**
   * Count of rows added to the table since the last query, used both as the batch start and for
   * row striping.
   */
  private int rowsRead = 0;
  private String intSql = null;
  private List<?> intSqlParms = null;

  /**
   * Flags from SqlUtilities.chkSqlString: sqlConstraints turns off header sorting and column
   * hiding, and sqlSelection picks the select path over the update path.
   */
  private boolean sqlConstraints = false;
  private boolean sqlSelection = false;
  private Table intTable = null;
  private ResultSet intResSet = null;
  private Listener filterList = null;

  /**
   * One row per result column. From its use here, index 0 is the name used for filters, 1 the
   * header label, 2 the name used in order by, 3 a numeric type code and 4 an optional decimal
   * pattern.
   */
  private String[][] namLab = null;
  /**
   * Parallel to namLab, with a null entry wherever the column has no decimal pattern.
   */
  private NumberFormat[] formatters = null;

  /**
   * Set whenever the column set may differ from the table's headers. loadTable rebuilds columns
   * only while it is set, and executeSql clears it after packing the columns.
   */
  private boolean changeColumnCount = false;
  private Timer scheduler = null;
  private Menu popup = null;

  /**
   * intSql stays null until setSqlToken is called, so startSql must not run before it.
   */
  public TableSqlView(SqlAgent agent, ISqlViewManager viewManager, AbstractSqlFilter externalFilter)
  {
    super(agent, viewManager, externalFilter);

    intSql = null;
    intSqlParms = null;
    intSqlString = null;

    namLab = null;
    formatters = null;

    activeSelect = false;
    changeColumnCount = false;

    even = null;
    odd = null;
    rowsRead = 0;
  }

  public Composite startSql(Composite parent) throws IntViewException
  {
    try
    {
      // Restarting always resets the working SQL, so any sort or filter applied earlier is
      // dropped.
      intSqlString = SqlUtilities.fixNewLine(intSql);
      if (sqlSelection)
        return videoSql(parent);
      return updateSql();
    }
    catch (IntViewException e)
    {
      // Already a domain exception, so it is rethrown unchanged; any other failure is wrapped with
      // the load error message.
      throw e;
    }
    catch (Exception e)
    {
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.load"), e);
    }
  }

  private Composite updateSql() throws Exception
  {
    // The update path builds no widget, so startSql returns null for it.
    int num = agent.executeUpdate(intSqlString, intSqlParms);
    fireSqlUpdateEvent(new SqlUpdateEvent(this, String.format(Messages.getString("text.sql.rowmgr"), Integer.toString(num))));
    return null;
  }

  private Composite videoSql(Composite parent) throws Exception
  {
    // Forces columns to be rebuilt on the first load and on each restart.
    changeColumnCount = true;
    // Colors are taken once and reused. In dashboard mode odd rows are gray, otherwise yellow.
    if (even == null)
      even = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
    if (odd == null)
    {
      odd = parent.getDisplay().getSystemColor(viewManager.isDashboardMode() ? SWT.COLOR_GRAY : SWT.COLOR_YELLOW);
    }
    // The table is built once and reused across restarts unless it has been disposed.
    if ((intTable == null) || (intTable.isDisposed()))
      buildTable(parent);
    executeSql(true, false);
    // The listener of a previous start is removed first, so a restart does not open two menus per
    // click.
    if (filterList != null)
    {
      intTable.removeListener(SWT.MouseDown, filterList);
    }
    filterList = new Listener()
    {
      public void handleEvent(Event event)
      {
        try
        {
          // Only the right mouse button, and only inside the client area, opens the menu.
          if (event.button != 3)
            return;
          Rectangle r = intTable.getClientArea();
          if (!r.contains(event.x, event.y)) {
            return;
          }

          // The column is found from the cells of the selected row, not the clicked one, by
          // checking which cell spans the click's x. col stays -1 when nothing is selected or x
          // falls outside all cells, and then the column-specific items are left out.
          int col = -1;
          int idx = intTable.getSelectionIndex();
          String selVal = "";
          if (idx >= 0)
          {
            for (int i = 0; i < intTable.getColumnCount(); i++)
            {
              r = intTable.getItem(idx).getBounds(i);
              if ((event.x < r.x) || (event.x > r.x + r.width))
                continue;
              col = i;
              selVal = intTable.getItem(idx).getText(i);
              break;
            }

          }
          final int column = col;
          final String selectedVal = selVal;

          // The menu and the filter dialog both open at the table's position, not at the click
          // point.
          final int[] xy = VideoBuilder.getControlPosition(intTable);
          final int cX = xy[0];
          final int cY = xy[1];

          // The menu of the previous right click is disposed, so only one is kept.
          if (popup != null)
            popup.dispose();
          popup = new Menu(intTable.getShell(), SWT.POP_UP);
          MenuItem mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.xlsexport"), null, 0);

          mi.addListener(SWT.Selection, new Listener()
          {
            public void handleEvent(Event event) {
              try {
                ExcelSqlView esv = new ExcelSqlView(agent);
                esv.setSqlToken(new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, intSqlString, intSqlParms));
                viewManager.getExportManager().exportRequest(null, ExportType.DBEXCEL, new Object[] { esv });
              }
              catch (Exception e)
              {
                showErrMsgBox(e);
              }
            }
          });
          mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.refresh"), null, 0);

          mi.addListener(SWT.Selection, new Listener()
          {
            public void handleEvent(Event event) {
              try {
                refreshSql(false);
              }
              catch (Exception e)
              {
                showErrMsgBox(e);
              }
            }
          });
          mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.filtersdel"), null, 0);

          mi.addListener(SWT.Selection, new Listener()
          {
            public void handleEvent(Event event) {
              try {
                clearSqlFilters();
              }
              catch (Exception e)
              {
                showErrMsgBox(e);
              }
            }
          });
          // Copy, hide and the filter items below need a known column, and they read
          // namLab[column] when chosen, after any reload.
          if (column != -1)
          {
            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.copy"), null, 0);
            mi.addListener(SWT.Selection, new Listener()
            {
              public void handleEvent(Event event)
              {
                try
                {
                  Clipboard clipboard = new Clipboard(parent.getDisplay());
                  clipboard.setContents(new String[] { selectedVal.trim() }, new Transfer[] { TextTransfer.getInstance() });

                  clipboard.dispose();
                }
                catch (Exception e)
                {
                  showErrMsgBox(e);
                }
              }

            });
            // Hiding a column rewrites the SQL, so it is offered only when chkSqlString reported
            // no constraints.
            if (!sqlConstraints)
            {
              mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.colhide"), null, 0);
              mi.addListener(SWT.Selection, new Listener()
              {
                public void handleEvent(Event event)
                {
                  try
                  {
                    removeSqlColumn(namLab, column);
                  }
                  catch (Exception e)
                  {
                    showErrMsgBox(e);
                  }
                }

              });
            }
            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.newfilter"), null, 0);
            mi.addListener(SWT.Selection, new Listener()
            {
              public void handleEvent(Event event)
              {
                VideoSqlViewFilter svf = new VideoSqlViewFilter(intTable.getShell());
                String[] fV = svf.open(cX, cY);
                try
                {
                  // A null result from the filter dialog means nothing was entered, and the query
                  // is left unchanged.
                  if (fV != null)
                    addSqlFilter(namLab[column][0], fV, false, namLab[column][3]);
                }
                catch (Exception e)
                {
                  showErrMsgBox(e);
                }
              }
            });
            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.netfilterexcl"), null, 0);
            mi.addListener(SWT.Selection, new Listener()
            {
              public void handleEvent(Event event)
              {
                VideoSqlViewFilter svf = new VideoSqlViewFilter(intTable.getShell());
                String[] fV = svf.open(cX, cY);
                try
                {
                  if (fV != null)
                    addSqlFilter(namLab[column][0], fV, true, namLab[column][3]);
                }
                catch (Exception e)
                {
                  showErrMsgBox(e);
                }
              }
            });
            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.newfilterval") + " " + selectedVal, null, 0);
            mi.addListener(SWT.Selection, new Listener()
            {
              public void handleEvent(Event event)
              {
                try
                {
                  // Filters on the exact text shown in the cell. Formatted numbers appear here as
                  // the formatted string.
                  addSqlFilter(namLab[column][0], new String[] { "=", selectedVal }, false, namLab[column][3]);
                }
                catch (Exception e)
                {
                  showErrMsgBox(e);
                }
              }
            });
            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.netfilterexcl") + " " + selectedVal, null, 0);
            mi.addListener(SWT.Selection, new Listener()
            {
              public void handleEvent(Event event)
              {
                try
                {
                  addSqlFilter(namLab[column][0], new String[] { "=", selectedVal }, true, namLab[column][3]);
                }
                catch (Exception e)
                {
                  showErrMsgBox(e);
                }
              }
            });
          }
          popup.setLocation(cX, cY);
          popup.setVisible(true);
        }
        catch (Exception e)
        {
          showErrMsgBox(e);
        }
      }
    };
    intTable.addListener(SWT.MouseDown, filterList);

    if (viewManager.isDashboardMode())
    {
      // The refresh time is treated as minutes, with zero meaning 5; for example, 0 gives 5 * 60 *
      // 1000 = 300000 ms, used both as the first delay and as the period.
      long millis = (viewManager.getRefreshTime() != 0 ? viewManager.getRefreshTime() : 5) * 60 * 1000;
      // A repeated start replaces the previous timer, so only one refresh runs and close cancels it.
      if (scheduler != null)
        scheduler.cancel();
      scheduler = new Timer();
      scheduler.schedule(new TimerTask()
      {
        public void run() {
          try {
            // The timer thread is not the display thread, so refreshSql(true) posts the query to
            // the display with asyncExec.
            refreshSql(true);
            fireSqlRefreshEvent(new SqlRefreshEvent(this, DateFormat.getDateTimeInstance().format(new Date())));
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      , millis, millis);
    }
    return intTable;
  }

  private void loadResultSet() throws Exception
  {
    // Any select still open from an earlier run is closed before a new one replaces intResSet.
    if (activeSelect)
    {
      activeSelect = false;
      agent.closeSelect(intResSet);
    }
    intResSet = agent.executeSelect(intSqlString, false, viewManager.getPreSql(), intSqlParms);

    // rowsRead is reset so batching and striping start again from the first row.
    rowsRead = 0;
    activeSelect = true;
    namLab = SqlUtilities.getColumnNameAndLabel(intResSet.getMetaData(), agent.isLegacy());
    // Formatters are rebuilt with namLab, because the columns may have changed with the new query.
    formatters = buildFormatters();
  }

  private NumberFormat[] buildFormatters()
  {
    NumberFormat[] result = new NumberFormat[namLab.length];
    for (int i = 0; i < namLab.length; i++)
    {
      // Rows with four or fewer entries, or with a null pattern, get no formatter, and their
      // values are read as plain strings.
      if ((namLab[i].length > 4) && (namLab[i][4] != null))
        result[i] = new DecimalFormat(namLab[i][4]);
    }
    return result;
  }

  private void loadTable() throws Exception
  {
    // Rows and scroll position are always cleared, but headers are kept unless changeColumnCount
    // is set, so a filter that keeps the same columns leaves widths as they were.
    intTable.removeAll();
    intTable.getVerticalBar().setSelection(0);
    if (!changeColumnCount) {
      return;
    }
    for (TableColumn t : intTable.getColumns())
      t.dispose();
    for (String[] element : namLab)
    {
      String lab = element[1];
      final String colName = element[2];
      TableColumn t = new TableColumn(intTable, SWT.NONE);
      t.setText(lab);
      // Header clicks sort by that column. When constraints are flagged, no sort listener is
      // added.
      if (!sqlConstraints)
      {
        t.addListener(SWT.Selection, new Listener()
        {
          public void handleEvent(Event event)
          {
            // The search is case-insensitive and takes the first "order by" it finds. If the text
            // after it equals this column, the sort becomes descending. Example: "... order by
            // name" clicked on name gives "... order by name desc", and a further click sees "name
            // desc", which does not match, so it returns to ascending.
            int i = intSqlString.toLowerCase().indexOf("order by");
            String descend = (i != -1) && (intSqlString.substring(i + 8).trim().equals(colName)) ? " desc" : "";
            i = intSqlString.toLowerCase().indexOf("order by");
            if (i != -1)
              intSqlString = intSqlString.substring(0, i);
            intSqlString = intSqlString + " order by " + colName + descend;
            executeSql(true, false);
          }
        });
      }

    }
  }

  private void refreshSql(boolean async) throws Exception
  {
    // When async, the query is queued on the display thread, and executeSql then prints errors
    // instead of opening a dialog.
    if (async)
      intTable.getDisplay().asyncExec(() -> executeSql(true, async));
    else
      executeSql(true, async);
  }

  private void clearSqlFilters() throws Exception
  {
    // Restores the SQL as first set, which drops filters, sorting and hidden columns together. The
    // columns are then rebuilt because hidden ones come back.
    intSqlString = SqlUtilities.fixNewLine(intSql);
    changeColumnCount = true;
    executeSql(true, false);
  }

  private void addSqlFilter(String column, String[] filterValue, boolean negationFilter, String columnType) throws Exception
  {
    // The type code comes from namLab[column][3] and must parse as an int; a parse failure goes to
    // the caller's error box. The columns are not rebuilt because a filter keeps them.
    intSqlString = SqlUtilities.addSqlFilter(intSqlString, column, Integer.parseInt(columnType), filterValue, negationFilter, agent);
    executeSql(true, false);
  }

  private void removeSqlColumn(String[][] namLab, int column) throws Exception
  {
    intSqlString = SqlUtilities.removeSqlColumn(intSqlString, namLab, column);
    // Hiding a column changes the header set, so the columns are rebuilt on this run.
    changeColumnCount = true;
    executeSql(true, false);
  }

  /**
   * With firstSql true the query is rerun and the table cleared before the first batch. With false
   * it only continues reading the open result set.
   */
  private void executeSql(boolean firstSql, boolean async)
  {
    try
    {
      if (intTable.getDisplay().getActiveShell() != null)
        intTable.getDisplay().getActiveShell().setCursor(intTable.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
      if (firstSql)
      {
        loadResultSet();
        loadTable();
      }
      // rows are fetched in batches of 64
      int limit = rowsRead + 64;
      // rowsRead counts only rows that pass the filter, so rejected rows keep the loop reading. A
      // batch ends after 64 accepted rows or at the end of the result set.
      while ((rowsRead < limit) && (intResSet.next()))
      {
        if ((getFilter() == null) || (getFilter().checkRow(intResSet)))
        {
          String[] values = new String[intTable.getColumnCount()];
          for (int j = 0; j < values.length; j++)
          {
            try
            {
              String v = null;
              // A formatter is used only if the column has one and the value is a Number;
              // otherwise the driver's string form is shown.
              if ((formatters[j] != null) && (intResSet.getObject(j + 1) instanceof Number))
              {
                v = formatters[j].format(intResSet.getObject(j + 1));
              }
              else
              {
                v = intResSet.getString(j + 1);
              }
              // Only the first line of a value is shown. Carriage return is looked for first, then
              // line feed, then tab, and the first kind found decides the cut. Example: "ab\tc\nd"
              // has no \r, its \n is at 4, so "ab\tc" is kept.
              int x = v.indexOf("\r");
              if (x == -1) {
                x = v.indexOf("\n");
              }
              if (x == -1) {
                x = v.indexOf("\t");
              }
              if (x != -1)
                v = v.substring(0, x);
              values[j] = v;
              if (values[j] == null)
                values[j] = "";
            }
            catch (Exception e)
            {
              // Any failure reading or trimming one cell leaves that cell empty without dropping
              // the row.
              values[j] = "";
            }
          }
          TableItem tr = new TableItem(intTable, SWT.NONE);
          tr.setText(values);
          // Striping follows rowsRead, so the first row is always the even color and stripes
          // continue correctly across batches.
          if (rowsRead % 2 == 0)
            tr.setBackground(even);
          else
            tr.setBackground(odd);
          ++rowsRead;
        }
      }
      // Columns are packed once, after the first batch following a rebuild, so widths fit that
      // batch and later batches do not resize them.
      if (changeColumnCount)
      {
        changeColumnCount = false;
        for (TableColumn t : intTable.getColumns()) {
          t.pack();
        }

      }

    }
    catch (Exception e)
    {
      // Errors from a queued refresh are printed rather than shown, so a timer refresh never opens
      // a dialog.
      if (async)
      {
        e.printStackTrace();
        return;
      }
      showErrMsgBox(e);
    }
    finally
    {
      // The arrow cursor is restored even after a failure. If there is no active shell, the cursor
      // is not touched.
      if (intTable.getDisplay().getActiveShell() != null)
        intTable.getDisplay().getActiveShell().setCursor(intTable.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
    }
  }

  private void buildTable(Composite parent) throws Exception
  {
    final int style = SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION;
    intTable = new Table(parent, style);
    intTable.setLinesVisible(true);
    intTable.setHeaderVisible(true);
    // Scroll-driven loading is set up only for the CLIENT client type.
    if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
    {
      final ScrollBar sb = VideoBuilder.getVerticalBar(intTable);
      sb.addSelectionListener(new SelectionListener()
      {
        private int position = 0;

        public void widgetDefaultSelected(SelectionEvent ev) {
        }

        public void widgetSelected(SelectionEvent ev) {
          // More rows are read only when the bar moves down past its last recorded position, so
          // scrolling up never fetches.
          if ((activeSelect) && (sb.getSelection() > position))
            executeSql(false, false);
          position = sb.getSelection();
        }
      });
    }
    intTable.addKeyListener(new KeyListener()
    {
      public void keyPressed(KeyEvent key) {
        // page down loads the next batch of rows
        if ((activeSelect) && (key.keyCode == SWT.PAGE_DOWN)) {
          executeSql(false, false);
        }
      }
      public void keyReleased(KeyEvent key) {
      }
    });
    // The view handles selection and default selection itself through handleEvent.
    intTable.addListener(SWT.DefaultSelection, this);
    intTable.addListener(SWT.Selection, this);
  }

  public boolean close()
  {
    try
    {
      // The refresh timer is cancelled first, so no queued refresh starts after the table is gone.
      if (scheduler != null)
        scheduler.cancel();
      super.close();
      if ((intTable != null) && (!intTable.isDisposed()))
        intTable.dispose();
      // The select is closed only if one is still open. Any exception here is swallowed and true
      // is returned.
      if ((agent == null) || (!activeSelect))
        return true;
      return agent.closeSelect(intResSet);
    }
    catch (Exception e)
    {
    }
    return true;
  }

  private void showErrMsgBox(Exception exc)
  {
    // A disposed table has no shell for a dialog, as when a queued refresh runs after close, so
    // the error is printed instead.
    if (intTable.isDisposed())
    {
      exc.printStackTrace();
    }
    else
    {
      IntViewErrorMessage iwem = new IntViewErrorMessage(intTable.getShell());
      iwem.open(exc);
    }
  }

  public void rowDown()
  {
    if (intTable == null) {
      return;
    }
    int count = intTable.getItemCount();
    if (count == 0) {
      return;
    }
    int i = intTable.getSelectionIndex();
    // Moving past the last row first reads the next batch. Example: 64 rows with row 63 selected
    // gives i = 64, which triggers a fetch; if no rows arrive, i is clamped back to 63.
    if (++i >= count)
    {
      executeSql(false, false);
      count = intTable.getItemCount();
    }
    if (i >= count)
    {
      i = count - 1;
    }
    intTable.select(i);
    Event evt = new Event();
    evt.type = SWT.Selection;
    // Selection is fired the same way a click would, so listeners see keyboard-driven moves too.
    handleEvent(evt);
  }

  public void rowUp()
  {
    if (intTable == null) {
      return;
    }
    int count = intTable.getItemCount();
    if (count == 0) {
      return;
    }
    int i = intTable.getSelectionIndex();
    // With no selection the index is -1, so i becomes -2 and is clamped to the first row.
    if (--i < 0)
    {
      i = 0;
    }
    intTable.select(i);
    Event evt = new Event();
    evt.type = SWT.Selection;
    handleEvent(evt);
  }

  public void handleEvent(Event event) {
    try {
      TableItem[] sel = intTable.getSelection();
      if ((sel == null) || (sel.length == 0)) {
        return;
      }
      // One string array per selected item. Each cell is right-trimmed, and a cell that cannot be
      // read becomes empty.
      String[][] txt = new String[sel.length][];
      for (int i = 0; i < sel.length; i++)
      {
        txt[i] = new String[intTable.getColumnCount()];
        for (int j = 0; j < txt[i].length; j++)
        {
          try
          {
            txt[i][j] = SqlUtilities.rightTrim(sel[i].getText(j));
          }
          catch (Exception e)
          {
            txt[i][j] = "";
          }
        }
      }
      // SWT.Selection is a plain selection; the other registered event, SWT.DefaultSelection, is
      // reported as a default selection.
      if (event.type == SWT.Selection)
        fireSqlSelectionEvent(new SqlSelectionEvent(sel, txt, null));
      else
        fireSqlDefaultSelectionEvent(new SqlSelectionEvent(sel, txt, null));
    }
    catch (Exception e)
    {
      showErrMsgBox(e);
    }
  }

  public void setSqlToken(SqlToken[] sqlToken) throws SqlException
  {
    super.setSqlToken(sqlToken);
    // Only a single stand-alone token is accepted; any other shape throws. chkSqlString returns
    // two flags used as constraints and as the selection flag.
    if ((sqlToken.length == 1) && (sqlToken[0].getType() == SqlTokenType.SQL_STANDALONE))
    {
      intSql = sqlToken[0].getSql();
      intSqlParms = sqlToken[0].getSqlParms();
      boolean[] flags = SqlUtilities.chkSqlString(intSql);
      sqlConstraints = flags[0];
      sqlSelection = flags[1];
    }
    else {
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.viewtype"), null);
    }
  }
}
