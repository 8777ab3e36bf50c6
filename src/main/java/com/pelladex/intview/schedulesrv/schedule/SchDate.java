/*
 * Works out how many milliseconds to wait before the next scheduled run, based on the schedule
 * type. The three interval types multiply nextOffset by the length of one unit. NEXT_DATE targets
 * a time of day, pushed forward to the next weekday enabled in days. Before calling
 * nextElabOffset, callers must set the type, and also nextOffset for the interval types or
 * nextTime for NEXT_DATE; days starts with every entry false.
 */
package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.ScheduleException;

import java.util.Calendar;

public class SchDate {
	public enum TypeOfOccurrences {
		EVERY_SECOND("Ripetizione ogni n secondi"),
		EVERY_MINUTE("Ripetizione ogni n minuti"),
		EVERY_HOUR("Ripetizione ogni n ore"),
		NEXT_DATE("Ora di elaborazione");
		private String name=null;
		private TypeOfOccurrences(String str) {
			this.name=str;
		}
		public String toString() {
			return this.name;
		}
		/**
		 * Matches on the descriptive label passed to the constructor, not on the constant name,
		 * and returns null when no label is equal.
		 */
		public synchronized static TypeOfOccurrences getByString(String inp) {
			for (TypeOfOccurrences t : TypeOfOccurrences.values()) if (t.toString().equals(inp)) return t;
			return null;
		}
	}
	/**
	 * Index is Calendar.DAY_OF_WEEK minus one, so Calendar.SUNDAY (1) maps to 0 and
	 * Calendar.SATURDAY (7) maps to 6.
	 */
	private boolean[] days = null; // sunday=0 monday=1 ...
	public SchDate() {
		super();
		localInit();
	}
	private void localInit() {
		this.days=new boolean[7];
		this.type=null;
		this.nextOffset=-1;
		this.nextTime=null;
	}
	private TypeOfOccurrences type=null;
	private int nextOffset=-1;
	private Calendar nextTime = null;
	/**
	 * For the interval types inpTime is ignored. For example, EVERY_MINUTE with nextOffset 5 gives
	 * 5*1000*60 = 300000. Checked problems are rethrown unchanged; any other exception is wrapped
	 * in a ScheduleException.
	 */
	public long nextElabOffset(Calendar inpTime) throws IntViewException {
		try {
			if (this.getType()==null) throw new ScheduleException(ExceptionType.ERROR,"Tipo di schedulazione non definito",null);
			if (this.getType()!=TypeOfOccurrences.NEXT_DATE && this.getNextOffset()<0) throw new ScheduleException(ExceptionType.ERROR,"Tempificatore dello schedulatore non definito",null);
			if (this.getType()==TypeOfOccurrences.NEXT_DATE && this.getNextTime()==null) throw new ScheduleException(ExceptionType.ERROR,"Tempificatore dello schedulatore non definito",null);
			switch(this.getType()) {
			case EVERY_SECOND:
				return this.getNextOffset()*1000;
			case EVERY_MINUTE:
				return this.getNextOffset()*1000*60;
			case EVERY_HOUR:
				return this.getNextOffset()*1000*60*60;
			case NEXT_DATE:
				// Both times are reduced to seconds since midnight, so only hour, minute and
				// second count and the calendar date is ignored.
				long ts=inpTime.get(Calendar.HOUR_OF_DAY)*60*60+inpTime.get(Calendar.MINUTE)*60+inpTime.get(Calendar.SECOND);
				long te=this.getNextTime().get(Calendar.HOUR_OF_DAY)*60*60+this.getNextTime().get(Calendar.MINUTE)*60+this.getNextTime().get(Calendar.SECOND);
				int today=inpTime.get(Calendar.DAY_OF_WEEK);
				// When the target time has already passed today, it moves to tomorrow and the
				// weekday advances, wrapping Saturday to Sunday. For example, at 23:00 (82800)
				// with a 01:00 target (3600), te becomes 90000 and the wait is 7200 s plus any
				// skipped days.
				while (te<ts) {
					te+=24*60*60;
					today++;
					if (today>Calendar.SATURDAY) today=Calendar.SUNDAY;
				}
				// Subtracting one from today turns it into an index for days; whole days are then
				// added until an enabled weekday is reached.
				return (te-ts+(this.getNextElabDay(today-1)*24*60*60))*1000;
			}
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ScheduleException(ExceptionType.ERROR,"Problema su calcolo tempo schedulazione",e);
		}
		return -1;
	}
	/**
	 * Returns 0 when the given day is enabled, otherwise the count of days (1 to 6) forward to the
	 * next enabled one. When no day is enabled, the seventh step lands back on the same false
	 * entry and the method returns 0.
	 */
	private int getNextElabDay(int day) {
		if (this.days[day]==true) return 0;
		int offset=0;
		int next=day;
		for (int i=0;i<7;i++) {
			offset++;
			next++;
			if (next==7) next=0;
			if (this.days[next]==true) return offset;
		}
		return 0;
	}
	public boolean[] getDays() {
		return days;
	}
	public void setDays(boolean[] days) {
		this.days = days;
	}
	public TypeOfOccurrences getType() {
		return type;
	}
	public void setType(TypeOfOccurrences type) {
		this.type = type;
	}
	public int getNextOffset() {
		return nextOffset;
	}
	public void setNextOffset(int nextOffset) {
		this.nextOffset = nextOffset;
	}
	public Calendar getNextTime() {
		return nextTime;
	}
	public void setNextTime(Calendar nextTime) {
		this.nextTime = nextTime;
	}

}
