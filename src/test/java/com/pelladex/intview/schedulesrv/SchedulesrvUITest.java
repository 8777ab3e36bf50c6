package com.pelladex.intview.schedulesrv;

import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.schedulesrv.schedule.Schedule;
import com.pelladex.intview.schedulesrv.schedule.Task;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.*;
import org.junit.jupiter.api.*;

/**
 * Lo schedulatore come parte il programma: finestra (in un thread suo) su MariaDB, file in una home temporanea.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SchedulesrvUITest {
	static final String TAB = "test.schedsrv_rows";
	static String oldHome;
	static Path home;
	static Display display;
	static Thread ui;

	@BeforeAll
	static void start() throws Exception {
		oldHome = System.getProperty("user.home");
		home = Files.createTempDirectory("schedsrv");
		// The configuration files below are written under this temporary home. The old value is
		// put back in stop().
		System.setProperty("user.home", home.toString());
		Files.createDirectories(home.resolve("intview/server"));
		Properties p = new Properties();
		p.setProperty("sql.type", "mysql");
		p.setProperty("sql.server", "127.0.0.1:3306");
		p.setProperty("sql.user", "root");
		p.setProperty("sql.password", "");
		p.storeToXML(new FileOutputStream(home.resolve("intview/intviewexts.xml").toFile()), null);
		p = new Properties();
		schedule(p, 0, "ok", "insert into " + TAB + " values ('ok')");
		// This schedule inserts into a table that is never created, so every run fails, and the
		// first test waits for that error.
		schedule(p, 1, "bad", "insert into test.schedsrv_none values (1)");
		p.storeToXML(new FileOutputStream(home.resolve("intview/server/scheduleserver.xml").toFile()), null);
		Class.forName("org.mariadb.jdbc.Driver"); // jtest carica i jar fuori dal classpath di sistema
		sql("create database if not exists intviewdb", "drop table if exists " + TAB, "create table " + TAB + " (job varchar(20))");
		// The window runs on its own thread, which owns the Display, so every widget access here
		// goes through syncExec or asyncExec. Errors are dropped because closeUi ends this thread
		// with an exception.
		ui = new Thread(() -> {
			try {
				new SchedulesrvUI();
			} catch (Exception e) {
			}
		});
		ui.setDaemon(true);
		ui.start();
		// display is assigned inside the condition, so polling goes on until the UI thread has a
		// Display and the first task has started.
		waitFor(() -> (display = Display.findDisplay(ui)) != null && log().contains("Avvio task"));
	}

	static void schedule(Properties p, int i, String name, String sql) {
		p.setProperty("ScheduleName" + i, name);
		p.setProperty("ScheduleDateDays" + i, "1111111");
		p.setProperty("ScheduleDateNextOffset" + i, "1");
		p.setProperty("ScheduleDateNextTime" + i, "0:0:0");
		p.setProperty("ScheduleDateType" + i, "Ripetizione ogni n secondi");
		p.setProperty("ScheduleTaskClass" + i, "com.pelladex.intview.schedulesrv.schedule.SqlTask");
		p.setProperty("ScheduleTaskCommand" + i, sql);
	}

	@AfterAll
	static void stop() {
		closeUi();
		System.setProperty("user.home", oldHome);
	}

	/** Chiude schedulatore e finestra senza System.exit: l'eccezione fa uscire il thread dal ciclo degli eventi. */
	static void closeUi() {
		if (display == null)
			return;
		// The scheduler thread is closed before the window is disposed.
		manager().close();
		display.asyncExec(() -> {
			display.dispose();
			throw new IllegalStateException("fine test");
		});
		try {
			// Waits at most 5 s. The thread is a daemon, so one still running does not hold the
			// JVM.
			ui.join(5000);
		} catch (InterruptedException e) {
		}
		display = null;
	}

	static ScheduleMgr manager() {
		// The scheduler is found among the live threads, and get() throws if none is alive.
		return (ScheduleMgr) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ScheduleMgr && t.isAlive()).findFirst().get();
	}

	static void sql(String... cmds) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
			for (String s : cmds)
				c.createStatement().execute(s);
		}
	}

	static int rows(String job) {
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
				ResultSet rs = c.createStatement().executeQuery("select count(*) from " + TAB + " where job='" + job + "'")) {
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Polls up to 200 times at 100 ms, about 20 s, then asserts once more so that a timeout
		// fails the test.
		for (int i = 0; i < 200 && !test(cond); i++)
			Thread.sleep(100);
		assertTrue(test(cond));
	}

	/**
	 * An exception counts as "not yet", for example before the log widget exists or while a query
	 * fails.
	 */
	static boolean test(BooleanSupplier cond) {
		try {
			return cond.getAsBoolean();
		} catch (Exception e) {
			return false;
		}
	}

	static <T> T ui(java.util.function.Supplier<T> s) {
		// syncExec returns nothing, so the result travels through a one-slot array.
		Object[] r = new Object[1];
		display.syncExec(() -> r[0] = s.get());
		@SuppressWarnings("unchecked") T t = (T) r[0];
		return t;
	}

	static <T extends Widget> List<T> find(Composite c, Class<T> type, List<T> out) {
		for (Control w : c.getChildren()) {
			if (type.isInstance(w))
				out.add(type.cast(w));
			if (w instanceof Composite)
				find((Composite) w, type, out);
		}
		return out;
	}

	static Button button(Shell s, String text) {
		return find(s, Button.class, new ArrayList<>()).stream().filter(b -> b.getText().equals(text)).findFirst().get();
	}

	static void press(Shell s, String text) {
		button(s, text).notifyListeners(SWT.Selection, new Event());
	}

	static Shell main() {
		// The main window is taken to be the first shell, and dialogs come after it.
		return display.getShells()[0];
	}

	static String log() {
		return display == null ? "" : ui(() -> find(main(), StyledText.class, new ArrayList<>()).get(0).getText());
	}

	@Test
	@Order(1)
	void runsAndFailingTaskLogsErrorWhileOthersGoOn() throws Exception {
		waitFor(() -> log().contains("Errore task bad"));
		int n = rows("ok");
		// Two more rows prove the good schedule keeps running after the failing one has logged its
		// error.
		waitFor(() -> rows("ok") >= n + 2);
		assertTrue(log().contains("Fine task ok"));
	}

	@Test
	@Order(2)
	void stopHoldsAndStartReleases() throws Exception {
		ui(() -> { press(main(), "Arresto"); return null; });
		// The 2.5 s pause lets a run already under way finish. After that, 3 s with no new row
		// shows the hold works.
		Thread.sleep(2500);
		int n = rows("ok");
		Thread.sleep(3000);
		assertEquals(n, rows("ok"));
		ui(() -> { press(main(), "Avvio"); return null; });
		waitFor(() -> rows("ok") > n);
	}

	@Test
	@Order(3)
	void editorAddsScheduleSavedAndRunAfterRestart() throws Exception {
		ui(() -> { press(main(), "Arresto"); return null; });
		// Posted asynchronously and awaited by shell count, so this thread is not held while the
		// editor is open.
		display.asyncExec(() -> press(main(), "Modifica"));
		waitFor(() -> ui(() -> display.getShells().length) > 1);
		ui(() -> {
			Shell ed = display.getShells()[1];
			List<Text> t = find(ed, Text.class, new ArrayList<>());
			t.get(0).setText("added");
			t.get(1).setText("insert into " + TAB + " values ('added')");
			find(ed, Spinner.class, new ArrayList<>()).get(0).setSelection(1);
			press(ed, Messages.getString("text.schedule.add"));
			press(ed, Messages.getString("text.schedule.close"));
			return null;
		});
		Path f = home.resolve("intview/server/scheduleserver.xml");
		waitFor(() -> {
			try {
				return Files.readString(f).contains(">added<");
			} catch (java.io.IOException e) {
				throw new RuntimeException(e);
			}
		});
		// The window is closed so a new ScheduleMgr can read the saved file, where the added
		// schedule must come third.
		closeUi();
		ScheduleMgr mgr = new ScheduleMgr();
		List<Schedule> l = mgr.getSchedules();
		assertEquals(List.of("ok", "bad", "added"), l.stream().map(Schedule::getScheduleName).toList());
		Schedule idle = new Schedule();
		idle.setScheduleName("idle");
		idle.setDate(l.get(0).getDate());
		idle.setTask(new Idle());
		idle.getTask().setTaskCommand("");
		synchronized (l.get(0)) { // il ciclo resta a meta' giro mentre si aggiunge una schedulazione
			mgr.start();
			// BLOCKED means the manager thread is waiting on the first schedule's monitor held
			// here, so hold, add and save all happen mid-cycle.
			waitFor(() -> mgr.getState() == Thread.State.BLOCKED);
			mgr.holdSchedules();
			l.add(idle);
			mgr.saveSchedule();
		}
		// Released after the monitor is let go, and the added schedule must still run.
		mgr.releaseSchedules();
		try {
			waitFor(() -> rows("added") > 0);
		} finally {
			mgr.close();
		}
		ScheduleMgr again = new ScheduleMgr();
		again.close();
		// A second manager, closed at once, reloads the file; index 3 is the schedule added while
		// held, with its own task class.
		assertEquals(Idle.class, again.getSchedules().get(3).getTask().getClass());
	}

	/**
	 * Public and static, since the schedule is reloaded with this class as its task.
	 */
	public static class Idle extends Task {
		protected void execute() {
		}
	}
}
