package com.calsatro.common.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CalendarTimeFormat{
	public static final long INVALID_TIME = Long.MAX_VALUE;
	private static final String 
		INVALID_TIME_TEXT = "?";
	
	private static final String DEFAULT_DATE = "MM/dd/yyyy",
		DEFAULT_TIME = "HH:mm:ss";
	
	/**
	 * The pattern, zone and formatter are shared static state. Every write and every format call
	 * locks on INVALID_TIME_TEXT.
	 */
	private static String _dateFormat = DEFAULT_DATE, _timeFormat = DEFAULT_TIME;
	private static TimeZone _timeZone = null;
	private static SimpleDateFormat _formatter;
	
	//Disallow instantiation
	private CalendarTimeFormat(){}
	
	static{
		update();
	}
	
	/**
	 * Rebuilds the formatter from the current pattern and zone. A null zone leaves the JVM default
	 * zone. Callers hold the lock, except the static initializer.
	 */
	private static void update(){
		_formatter = new SimpleDateFormat(_dateFormat + " " + _timeFormat);
		if(null != _timeZone)
			_formatter.setTimeZone(_timeZone);
	}
	
	public static void assignDateFormat(String dateFormat){
		synchronized(INVALID_TIME_TEXT){
			_dateFormat = dateFormat;
			update();
		}
	}
	
	public static void assignTimeZone(TimeZone timeZone){
		synchronized(INVALID_TIME_TEXT){
			// The zone is cloned so that later changes to the caller's TimeZone do not reach the
			// formatter. A null zone throws.
			_timeZone = (TimeZone)timeZone.clone();
			update();
		}
	}
	
	/**
	 * Formats a given date and time for display.
	 * INVALID dates resolve as a question mark.
	 * @param date a date (or INVALID)
	 * @return date and time in the current date and time format (or ?)
	 */
	public static String formatTime(Date date){
		// The INVALID_TIME check touches no shared state, so it runs outside the lock.
		if(date.getTime() == INVALID_TIME)
			return INVALID_TIME_TEXT;
		
		synchronized(INVALID_TIME_TEXT){
			return _formatter.format(date);
		}
	}
	
	/**
	 * Formats a given date and time for display.
	 * INVALID_TIME resolves as a question mark.
	 * @param date a date in milliseconds (or INVALID_TIME)
	 * @return date and time in the current date and time format (or ?)
	 */
	public static String formatTime(long date){
		if(date == INVALID_TIME)
			return INVALID_TIME_TEXT;
		
		synchronized(INVALID_TIME_TEXT){
			return _formatter.format(new Date(date));
		}
	}
}
