package com.calsatro.common.format;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarFormat{
	public static final long INVALID_TIME = Long.MAX_VALUE;
	private static final String 
		INVALID_TIME_TEXT = "?";
	
	/**
	 * SimpleDateFormat keeps mutable state, so each thread gets its own instance and formatting
	 * needs no lock.
	 */
	private static final ThreadLocal _formatterWrapper = new ThreadLocal(){
		protected Object initialValue(){
			return new SimpleDateFormat("MM/dd/yyyy");
		}
	};
	
	//Disallow instantiation
	private CalendarFormat(){}
	
	/**
	 * Formats a given date for display.
	 * INVALID dates resolve as a question mark.
	 * @param date a date (or INVALID)
	 * @return date in format mm/dd/yyyy (or ?)
	 */
	public static String formatTime(Date date){
		// Long.MAX_VALUE marks an unknown time and prints "?" instead of a far-future date. A null
		// date throws NullPointerException.
		if(date.getTime() == INVALID_TIME)
			return INVALID_TIME_TEXT;
		
		return ((DateFormat)_formatterWrapper.get()).format(date);
	}
	
	/**
	 * Formats a given date for display.
	 * INVALID_TIME resolves as a question mark.
	 * @param date a date in milliseconds (or INVALID_TIME)
	 * @return date in format mm/dd/yyyy (or ?)
	 */
	public static String formatTime(long date){
		if(date == INVALID_TIME)
			return INVALID_TIME_TEXT;
		
		return ((DateFormat)_formatterWrapper.get()).format(new Date(date));
	}
}
