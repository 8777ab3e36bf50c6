package com.pelladex.intview.video.customactions;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.customwidgets.CLabelSqlTt;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Azioni dei campi eseguite come da CustomActionVideo (loadParameters e startAction) su un campo
 * di un video disegnato; le finestre delle azioni sono guidate come farebbe l'utente.
 */
public class CustomActionsTest {
	Shell shell;
	VideoField field;
	Text text;

	/** Agisce sulla finestra con il titolo indicato appena compare (entro 20 secondi) */
	public static void when(String title, Consumer<Shell> act) {
		Display d = Display.getDefault();
		long end = System.currentTimeMillis() + 20000;
		d.timerExec(50, new Runnable() {
			public void run() {
				for (Shell s : d.getShells())
					if (s.isVisible() && title.equals(s.getText())) {
						act.accept(s);
						return;
					}
				if (System.currentTimeMillis() < end) d.timerExec(50, this);
				else for (Shell s : d.getShells()) if (s.getParent() != null) s.dispose();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public static <T extends Control> List<T> find(Composite c, Class<T> type) {
		List<T> l = new ArrayList<>();
		for (Control k : c.getChildren()) {
			if (type.isInstance(k)) l.add((T) k);
			if (k instanceof Composite) l.addAll(find((Composite) k, type));
		}
		return l;
	}

	public static void click(Composite c, String label) {
		// Throws NoSuchElementException when no button has the label; the Selection listeners get
		// a null event.
		find(c, Button.class).stream().filter(b -> b.getText().equals(label)).findFirst().get().notifyListeners(SWT.Selection, null);
	}

	/**
	 * Local MySQL on port 3306; createDataBase runs on every call, before each test's own tables.
	 */
	public static SqlAgent agent() throws Exception {
		Properties p = new Properties();
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		SqlAgent a = new MySqlAgent();
		a.loadProperties(p);
		a.createDataBase();
		return a;
	}

	@BeforeEach
	void setUp(@TempDir Path dir) throws Exception {
		IntViewEnvironment.CLIENT_TYPE = IntViewClientType.CLIENT;
		Path x = dir.resolve("IVACT.xml");
		// Smallest display file used here: record R1 with the single field CODART, 10 long at row
		// 1, column 2.
		Files.writeString(x, "<FILE><NAME>IVACT</NAME><RECORD><NAME>R1</NAME><FIELD><NAME>CODART</NAME><SCOPE>B</SCOPE>"
				+ "<ROW>1</ROW><COLUMN>2</COLUMN><LEN>10</LEN></FIELD></RECORD></FILE>");
		field = VideoFile.loadFromXML(x.toUri().toURL(), null, "LIB/IVACT").getRecord("R1").getFields().get(0);
		shell = new Shell(Display.getDefault());
		// The widget is activated on its Text and attached to the field, because the actions read
		// and write the value through it.
		IOCustomWidget w = new IOCustomWidget(field);
		text = (Text) w.loadWidgetCorrelated(shell);
		w.activateWidget(text);
		field.setCustomWidgetAttached(w);
	}

	@AfterEach
	void tearDown() {
		shell.dispose();
	}

	static SqlAgent articles() throws Exception {
		SqlAgent a = agent();
		a.executeUpdate("create table if not exists ivtart (code varchar(10), descr varchar(30), qty integer)");
		// Emptied first, so reruns always start from the same three rows.
		a.executeUpdate("delete from ivtart");
		a.executeUpdate("insert into ivtart values ('A1', 'Vite', 5), ('A2', 'Dado', 20), ('B1', 'Bullone', 30)");
		return a;
	}

	@Test
	void sqlActionAsksParameterAndShowsRows() throws Exception {
		SqlAgent a = articles();
		text.setText("a");
		GenericCustomAction act = new ASql(field) {
			protected SqlAgent getSqlAgent() {
				return a;
			}
		};
		// The text before ';' is the query, with $FIELD$ replaced by the field value. "a" becomes
		// "A", which matches A1 and A2. A minimum of 10 keeps only A2 (qty 20), and 0 keeps both,
		// hence the three rows expected.
		act.loadParameters("select code, descr from ivtart where code like '$FIELD$%' and qty >= ? order by code;N%Quantita' minima%0%5%0");
		List<String> rows = new ArrayList<>();
		// un numero vuoto vale 0
		for (String qty : new String[] { "10", "" }) {
			when("Richiesta parametri", s -> {
				find(s, Text.class).get(0).setText(qty);
				click(s, "OK");
			});
			when(ASql.getSymbolicName(), s -> {
				Table t = find(s, Table.class).get(0);
				for (int i = 0; i < t.getItemCount(); i++) rows.add(t.getItem(i).getText(0).trim() + "|" + t.getItem(i).getText(1).trim());
				// Disposing the results window lets startAction return.
				s.dispose();
			});
			assertTrue(act.startAction());
		}
		assertEquals(List.of("A2|Dado", "A1|Vite", "A2|Dado"), rows);
		a.closeConnection();
	}

	@Test
	void dateActionStartsFromFieldDateAndFillsField() throws Exception {
		text.setText("01/02/2023");
		GenericCustomAction act = new ADate(field);
		act.loadParameters("ddMMyyyy;/");
		int[] shown = new int[3];
		when("Scelta della data", s -> {
			DateTime dt = find(s, DateTime.class).get(0);
			// DateTime months count from 0: a field date of 01/02/2023 shows month 1, and
			// setDate(2024, 2, 5) is 5 March.
			shown[0] = dt.getYear(); shown[1] = dt.getMonth(); shown[2] = dt.getDay();
			dt.setDate(2024, 2, 5);
			click(s, "OK");
		});
		assertTrue(act.startAction());
		assertArrayEquals(new int[] { 2023, 1, 1 }, shown);
		assertEquals("05/03/2024", text.getText());
		assertEquals("05/03/2024", field.getFieldValue());
	}

	@Test
	void docuActionListsDocumentsOfFieldValue() throws Exception {
		SqlAgent a = agent();
		// Earlier rows are removed so reruns do not add duplicates. A3 is joined only under
		// CODCLI, so a CODART lookup of A3 finds nothing.
		a.executeUpdate("delete from ivdjoinda where dattrval in ('A2', 'A3')");
		a.executeUpdate("delete from ivddocs where ddescr = 'Fattura A2'");
		a.executeUpdate("insert into ivddocs (dname, ddescr) values ('fattura.pdf', 'Fattura A2')");
		// The highest did is taken as the id of the document just inserted.
		ResultSet rs = a.executeSelect("select max(did) from ivddocs", false);
		rs.next();
		a.executeUpdate("insert into ivdjoinda values (?, 'CODART', 'A2'), (?, 'CODCLI', 'A3')", List.of(rs.getLong(1), rs.getLong(1)));
		a.closeSelect(rs);
		GenericCustomAction act = new ADocu(field) {
			protected SqlAgent getSqlAgent() {
				return a;
			}
		};
		act.loadParameters("CODART");
		text.setText("a3");
		assertFalse(act.startAction(), "nessun documento con CODART = A3: azione alternativa");
		text.setText("a2");
		List<String> rows = new ArrayList<>();
		when(ADocu.getSymbolicName(), s -> {
			Table t = find(s, Table.class).get(0);
			for (int i = 0; i < t.getItemCount(); i++) rows.add(t.getItem(i).getText(0) + "|" + t.getItem(i).getText(1));
			s.dispose();
		});
		assertTrue(act.startAction());
		assertEquals(List.of("fattura.pdf|Fattura A2"), rows);
		a.closeConnection();
	}

	@Test
	void labelTooltipQueryWithoutFieldRuns() throws Exception {
		SqlAgent a = articles();
		CLabelSqlTt w = new CLabelSqlTt(field);
		w.loadParameters(new String[] { "select descr from ivtart where code = 'B1'" });
		// The agent goes into the private field sqla by reflection. The query has no $FIELD$, so
		// it runs as written, and the hover event fills tooltiptext.
		Field f = CLabelSqlTt.class.getDeclaredField("sqla");
		f.setAccessible(true);
		f.set(w, a);
		w.loadWidgetCorrelated(shell).notifyListeners(VideoBuilder.getMouseHoverEvent(), new Event());
		f = CLabelSqlTt.class.getDeclaredField("tooltiptext");
		f.setAccessible(true);
		assertEquals("Bullone", f.get(w));
		a.closeConnection();
	}

	@Test
	void textActionShowsQueryLines() throws Exception {
		SqlAgent a = articles();
		GenericCustomAction act = new ATxt(field) {
			protected SqlAgent getSqlAgent() {
				return a;
			}
		};
		act.loadParameters("select descr from ivtart where code like '$FIELD$%' order by code");
		text.setText("z");
		// "z" matches no code, so the query gives no text.
		assertFalse(act.startAction(), "senza testo: azione alternativa");
		text.setText("a");
		String[] shown = new String[1];
		when(ATxt.getSymbolicName(), s -> {
			shown[0] = find(s, Text.class).get(0).getText();
			s.dispose();
		});
		assertTrue(act.startAction());
		// One line per row, each ending in "\n", ordered by code: A1 then A2.
		assertEquals("Vite\nDado\n", shown[0]);
		a.closeConnection();
	}
}
