package com.pelladex.intview.schedulesrv;

import static com.pelladex.intview.events.TaskEvent.EventType.END;
import static com.pelladex.intview.events.TaskEvent.EventType.START;
import static com.pelladex.intview.schedulesrv.schedule.SchDate.TypeOfOccurrences.EVERY_SECOND;
import static com.pelladex.intview.schedulesrv.schedule.SchDate.TypeOfOccurrences.NEXT_DATE;
import static org.junit.jupiter.api.Assertions.*;

import com.pelladex.intview.events.TaskEvent.EventType;
import com.pelladex.intview.schedulesrv.schedule.SchDate;
import com.pelladex.intview.schedulesrv.schedule.Schedule;
import com.pelladex.intview.schedulesrv.schedule.Task;
import com.pelladex.intview.schedulesrv.schedule.TaskServicesProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

/**
 * Regole di tempificazione su cui poggia lo schedulatore.
 */
class ScheduleRulesTest {
	static final long HOUR = 3600_000L;

	/**
	 * Only the hour of the time is used. Days is a seven-character mask where '1' enables that
	 * index, and index 0 is Sunday: "0001000" is Wednesday, "0000010" is Friday.
	 */
	static SchDate date(SchDate.TypeOfOccurrences type, int offset, int hour, String days) {
		SchDate d = new SchDate();
		d.setType(type);
		d.setNextOffset(offset);
		d.setNextTime(new GregorianCalendar(0, 0, 0, hour, 0, 0));
		boolean[] b = new boolean[7];
		for (int i = 0; i < 7; i++)
			b[i] = days.charAt(i) == '1';
		d.setDays(b);
		return d;
	}

	@Test
	void nextDateWaitsForAnEnabledDay() throws Exception {
		Calendar wed10 = new GregorianCalendar(2025, Calendar.JANUARY, 1, 10, 0, 0); // mercoledi'
		// From Wednesday 10:00, 11:00 the same day is 1 h away. 9:00 has already passed, so
		// Thursday 9:00 is 23 h away. Friday 11:00 is 2 days plus 1 h, which is 49 h.
		assertEquals(HOUR, date(NEXT_DATE, -1, 11, "0001000").nextElabOffset(wed10));
		assertEquals(23 * HOUR, date(NEXT_DATE, -1, 9, "0001100").nextElabOffset(wed10));
		SchDate fri = date(NEXT_DATE, -1, 11, "0000010");
		assertEquals(49 * HOUR, fri.nextElabOffset(wed10));
		assertArrayEquals(new boolean[] { false, false, false, false, false, true, false }, fri.getDays());
	}

	@Test
	void dueAfterItsIntervalAndNotAgainWhileItsTaskRuns() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		List<EventType> events = new CopyOnWriteArrayList<>();
		Schedule s = new Schedule();
		s.setScheduleName("s");
		// Every second with offset 1: the schedule is due once more than a second has passed, and
		// the 1100 ms sleeps leave a 100 ms margin.
		s.setDate(date(EVERY_SECOND, 1, 0, "0000000"));
		s.setTask(new Task() {
			protected void execute() throws Exception {
				go.await();
			}
		});
		assertFalse(s.checkElabNeeds());
		Thread.sleep(1100);
		assertTrue(s.checkElabNeeds());
		// While the task waits on the latch it stays active, and checkElabNeeds stays false past
		// its interval. It is due again only after END.
		s.startTask(te -> events.add(te.getTType()), new TaskServicesProvider());
		Thread.sleep(1100);
		assertTrue(s.isActiveTask());
		assertFalse(s.checkElabNeeds());
		go.countDown();
		while (s.isActiveTask())
			Thread.sleep(10);
		assertTrue(s.checkElabNeeds());
		assertEquals(List.of(START, END), events);
	}
}
