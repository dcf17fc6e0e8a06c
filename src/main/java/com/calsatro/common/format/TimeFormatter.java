/*
 * Turns millisecond intervals into text. Parse peels off years, days, hours, minutes, seconds and
 * milliseconds by successive divideAndRemainder, skipping leading zero units and zero-padding
 * later ones. Split returns the same six parts as an int array, which simpleFormatTime joins as
 * clock-style text.
 */
package com.calsatro.common.format;

import java.math.BigInteger;

public class TimeFormatter{
	
	
	//Hours, minutes, and seconds can be derived via moduli
	//Milliseconds can be derived via a simple mod 1000

	private static final BigInteger DAY_AS_MILLIS = new BigInteger("86400000");
	private static final BigInteger HOUR_AS_MILLIS = new BigInteger("3600000");
	private static final BigInteger MINUTE_AS_MILLIS = new BigInteger("60000");
	private static final BigInteger SECOND_AS_MILLIS = new BigInteger("1000");
	/**
	 * A year here is a fixed 365 days.
	 */
	private static final BigInteger YEAR_AS_MILLIS = new BigInteger("31536000000");
	
	//disallow instantiation
	private TimeFormatter(){}
	
	public static String parse(BigInteger timeInterval){
		StringBuilder resultStr = new StringBuilder();
		boolean strStarted = false;
		int div = 0;
		
		BigInteger[] result = timeInterval.divideAndRemainder(YEAR_AS_MILLIS);
		if((div = result[0].intValue()) != 0 || strStarted){
			resultStr.append(div);
			resultStr.append(" years, ");
			strStarted = true;
		}
		
		result = result[1].divideAndRemainder(DAY_AS_MILLIS);
		// Once strStarted is set, every smaller unit prints even when zero, so 1 year exactly
		// reads "1 years, 0 days, 00 hr, ...".
		if((div = result[0].intValue()) != 0 || strStarted){
			resultStr.append(div);
			resultStr.append(" days, ");
			strStarted = true;
		}
		
		result = result[1].divideAndRemainder(HOUR_AS_MILLIS);
		if((div = result[0].intValue()) != 0 || strStarted){
			// Only units after a printed one are padded to two digits; a leading unit prints bare.
			if(strStarted && div < 10){
				resultStr.append("0");
				resultStr.append(div);
				resultStr.append(" hr, ");
			}else{
				resultStr.append(div);
				resultStr.append(" hr, ");
			}
			strStarted = true;
		}
		
		result = result[1].divideAndRemainder(MINUTE_AS_MILLIS);
		if((div = result[0].intValue()) != 0 || strStarted){
			if(strStarted && div < 10){
				resultStr.append("0");
				resultStr.append(div);
				resultStr.append(" min, ");
			}else{
				resultStr.append(div);
				resultStr.append(" min, ");
			}
			strStarted = true;
		}
		
		// With nothing larger printed, seconds show as a decimal, so 5007 gives "5.007 sec"; with
		// zero seconds only milliseconds print, so 250 gives "250 ms". After a larger unit,
		// milliseconds are dropped.
		result = result[1].divideAndRemainder(SECOND_AS_MILLIS);
		if((div = result[0].intValue()) != 0 || strStarted){
			if(strStarted && div < 10){
				resultStr.append("0");
				resultStr.append(div);
				resultStr.append(" sec");
			}else if(strStarted){
				resultStr.append(div);
				resultStr.append(" sec");
			}else{
				resultStr.append(div);
				resultStr.append(".");
				//Pad milliseconds to three digits
				int millis = result[1].intValue();
				if(millis >= 0 && millis < 100)
					resultStr.append("0");
				if(millis >= 0 && millis < 10)
					resultStr.append("0");
				resultStr.append(result[1]);
				resultStr.append(" sec");
			}
		}else{
			resultStr.append(result[1]);
			resultStr.append(" ms");
		}
				
		return resultStr.toString();
	}
	
	public static String parse(long timeInterval){
		return parse(new BigInteger(String.valueOf(timeInterval)));
	}
	
	/**
	 * Output starts at the first nonzero part; hours, minutes and seconds pad to two digits and
	 * milliseconds to three, so 3723004 with millis gives "01:02:03.004".
	 */
	public static String simpleFormatTime(long timeInterval, boolean showMillis) {
		int[] split = split(timeInterval);
		
		StringBuilder buf = new StringBuilder(20);
		boolean started = false;
		for(int i=0; i<6; i++){
			int val = split[i];
			
			if(started || val > 0){
				started = true;
				if(i > 1){
					if(val < 10)
						buf.append('0');
					if(i == 5 && val < 100)
						buf.append('0');
				}
				buf.append(val);
			}
			
			// Breaking here, after seconds print but before the '.', drops milliseconds; an
			// interval under one second then yields an empty string.
			if(false == showMillis && i == 4)
				break;
			
			if(started){
				if(i < 4)
					buf.append(':');
				else if(i == 4)
					buf.append('.');
			}
		}
		return buf.toString();
	}
	
	/**
	 * Returns years, days, hours, minutes, seconds, millis in that order; skipped zeros are
	 * already zero in the new array.
	 */
	public static int[] split(long timeInterval){
		BigInteger bigInt = new BigInteger(String.valueOf(timeInterval));
		int[] split = new int[6];
		
		BigInteger[] result = bigInt.divideAndRemainder(YEAR_AS_MILLIS);
		int div;
		if((div = result[0].intValue()) != 0)
			split[0] = div;

		result = result[1].divideAndRemainder(DAY_AS_MILLIS);
		if((div = result[0].intValue()) != 0)
			split[1] = div;

		result = result[1].divideAndRemainder(HOUR_AS_MILLIS);
		if((div = result[0].intValue()) != 0)
			split[2] = div;

		result = result[1].divideAndRemainder(MINUTE_AS_MILLIS);
		if((div = result[0].intValue()) != 0)
			split[3] = div;

		result = result[1].divideAndRemainder(SECOND_AS_MILLIS);
		if((div = result[0].intValue()) != 0)
			split[4] = div;

		split[5] = result[1].intValue();
		
		return split;
	}
	
}
