package com.pelladex.query.SWTUI;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.events.SqlRefreshEvent;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlServerAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.sql.views.tree.TreeSqlView;
import com.pelladex.query.business.IDBQuery;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Vela eXtender: finestra di interrogazione del database delle estensioni
 * (~/intview/intviewexts.xml, proprietà sql.*).<br>
 * Un'istruzione sola si vede in una tabella (filtri, ordinamento ed export dal menu e dalle
 * intestazioni); più istruzioni separate da ; formano un albero: ogni select è un livello,
 * $n$ è il testo del nodo di livello n, l'ultima è la foglia, mostrata in tabella a destra.
 */
public class QuerySWTUI implements ISqlViewManager {

	private Display display = null;
	private Shell shell = null;
	private Text tSql = null;
	private Button bDashboard = null;
	private Spinner sRefresh = null;
	private Label lStatus = null;
	private SashForm sash = null;
	private Composite cMain = null;
	private Composite cDetail = null;

	private SqlAgent agent = null;
	private ExportManager exportMgr = null;
	private AbstractSqlView view = null;
	private AbstractSqlView detailView = null;

	/**
	 * Apre la finestra e ritorna
	 * @param queryType	modo iniziale dell'interrogazione
	 * @param display	display del programma chiamante
	 */
	public QuerySWTUI(IDBQuery.QueryType queryType, Display display) {
		this.display = display;
		initUI(queryType);
		shell.open();
	}

	private void initUI(IDBQuery.QueryType queryType) {
		shell = new Shell(display, SWT.SHELL_TRIM);
		shell.setText(Messages.getString("tooltip.manager.velaextender"));
		shell.setLayout(new GridLayout(1, false));

		tSql = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		tSql.setToolTipText(Messages.getString("text.query.sqltip"));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.heightHint = 80;
		tSql.setLayoutData(gd);

		Composite bar = new Composite(shell, SWT.NONE);
		bar.setLayout(new GridLayout(5, false));
		bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Button bRun = new Button(bar, SWT.PUSH);
		bRun.setText(Messages.getString("text.query.run"));
		bRun.addListener(SWT.Selection, e -> run());
		bDashboard = new Button(bar, SWT.CHECK);
		bDashboard.setText(Messages.getString("text.query.dashboard"));
		bDashboard.setSelection(queryType == IDBQuery.QueryType.DASHBOARD);
		sRefresh = new Spinner(bar, SWT.BORDER);
		sRefresh.setValues(5, 1, 1440, 0, 1, 10);
		new Label(bar, SWT.NONE).setText(Messages.getString("text.query.minutes"));
		lStatus = new Label(bar, SWT.NONE);
		lStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		sash = new SashForm(shell, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		cMain = new Composite(sash, SWT.NONE);
		cMain.setLayout(new FillLayout());
		cDetail = new Composite(sash, SWT.NONE);
		cDetail.setLayout(new FillLayout());
		sash.setMaximizedControl(cMain);

		shell.addListener(SWT.Dispose, e -> close());
		shell.setSize(900, 600);
	}

	/**
	 * Esegue le istruzioni scritte nella finestra
	 */
	private void run() {
		try {
			showView(parseSql(tSql.getText()), false);
		} catch (Exception e) {
			new IntViewErrorMessage(shell).open(e);
		}
	}

	/**
	 * Istruzioni della finestra: una sola è una tabella, più separate da ; un albero (l'ultima è la foglia)
	 */
	private SqlToken[] parseSql(String text) throws Exception {
		List<String> sqls = new ArrayList<String>();
		for (String s : text.replaceAll("[\\r\\n\\t]", " ").split(";"))
			if (!s.trim().isEmpty())
				sqls.add(s.trim());
		if (sqls.isEmpty())
			throw new SqlException(ExceptionType.WARNING, Messages.getString("error.query.empty"), null);
		if (sqls.size() == 1)
			return new SqlToken[] { new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, sqls.get(0), null) };
		SqlToken[] t = new SqlToken[sqls.size()];
		for (int i = 0; i < t.length - 1; i++)
			t[i] = new SqlToken(SqlTokenType.SQL_BRANCH, null, null, sqls.get(i), null);
		String leaf = sqls.get(t.length - 1);
		String[][] cnl = SqlUtilities.loadNamLabFormSql(leaf);
		t[t.length - 1] = new SqlToken(SqlTokenType.SQL_LEAF, cnl == null ? new String[0][] : cnl, null, leaf, null);
		return t;
	}

	/**
	 * Crea e mostra una vista
	 * @param sqlToken	istruzioni
	 * @param detail	true: nel riquadro a destra (foglia dell'albero)
	 */
	private void showView(SqlToken[] sqlToken, boolean detail) throws IntViewException {
		SqlAgent a = getAgent();
		AbstractSqlView v = sqlToken[0].getType() == SqlTokenType.SQL_STANDALONE ? new TableSqlView(a, this, null) : new TreeSqlView(a, this, null);
		v.setSqlToken(sqlToken);
		if (detailView != null)
			detailView.close();
		detailView = null;
		if (!detail && view != null)
			view.close();
		if (detail)
			detailView = v;
		else
			view = v;
		lStatus.setText("");
		sash.setMaximizedControl(detail || v instanceof TreeSqlView ? null : cMain);
		v.startSql(detail ? cDetail : cMain);
		sash.layout(true, true);
	}

	/**
	 * Agente sql dalle proprietà delle estensioni, aperto alla prima esecuzione
	 */
	private SqlAgent getAgent() throws IntViewException {
		if (agent != null)
			return agent;
		String fProps = System.getProperty("user.home") + File.separator + "intview" + File.separator + "intviewexts.xml";
		try (FileInputStream in = new FileInputStream(fProps)) {
			Properties props = new Properties();
			props.loadFromXML(in);
			SqlAgent a = null;
			String s = props.getProperty("sql.type");
			if (SqlServerType.MYSQL.getServerName().equals(s))
				a = new MySqlAgent();
			else if (SqlServerType.POSTGRESQL.getServerName().equals(s))
				a = new PostgreSqlAgent();
			else if (SqlServerType.DB2400.getServerName().equals(s))
				a = new DB2400SqlAgent();
			else if (SqlServerType.SQLSERVER.getServerName().equals(s))
				a = new SqlServerAgent();
			else
				throw new SqlException(ExceptionType.ERROR, String.format(Messages.getString("error.query.props"), fProps), null);
			a.loadProperties(props);
			a.openConnection(true);
			agent = a;
			return agent;
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, String.format(Messages.getString("error.query.props"), fProps), e);
		}
	}

	private void close() {
		if (detailView != null)
			detailView.close();
		if (view != null)
			view.close();
		if (exportMgr != null)
			exportMgr.close();
		try {
			if (agent != null)
				agent.closeConnection();
		} catch (IntViewException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Gestore delle viste sql
	 */

	public boolean isDashboardMode() {
		return bDashboard.getSelection();
	}

	public int getRefreshTime() {
		return sRefresh.getSelection();
	}

	/**
	 * Il Vela eXtender non esegue istruzioni prima delle letture
	 */
	public String getPreSql() {
		return null;
	}

	public ExportManager getExportManager() {
		if (exportMgr == null)
			exportMgr = new ExportManager(shell);
		return exportMgr;
	}

	/**
	 * La foglia di un albero va nel riquadro a destra, le altre viste al posto della principale
	 */
	public void buildView(SqlToken[] sqlToken) throws IntViewException {
		showView(sqlToken, view instanceof TreeSqlView);
	}

	/**
	 * La riga selezionata (nell'albero preceduta dai nodi padre) va nella riga di stato
	 */
	public void sqlSelection(SqlSelectionEvent event) {
		StringBuilder sb = new StringBuilder();
		if (event.getRoots() != null)
			for (String s : event.getRoots())
				sb.append(s).append(" > ");
		if (event.getTxt().length > 0)
			sb.append(String.join(" | ", event.getTxt()[0]));
		lStatus.setText(sb.toString());
	}

	public void sqlDefaultSelection(SqlSelectionEvent event) {
		sqlSelection(event);
	}

	public void sqlUpdate(SqlUpdateEvent event) {
		lStatus.setText(event.getMessag());
	}

	public void sqlRefresh(final SqlRefreshEvent event) {
		display.asyncExec(() -> {
			if (!lStatus.isDisposed())
				lStatus.setText(String.format(Messages.getString("text.query.refreshed"), event.getMessag()));
		});
	}
}
