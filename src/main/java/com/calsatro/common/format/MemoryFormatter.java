package com.calsatro.common.format;

import java.math.BigInteger;
import java.text.DecimalFormat;

/**
 * A formatter for converting memory into a sensible representation.
 */

public class MemoryFormatter {
	
	/**
	 * Units are binary: 1k = 1024 bytes.
	 */
	private static final long KILOBYTE_LONG = 1024L;
	private static final BigInteger KILOBYTE = new BigInteger(String.valueOf(KILOBYTE_LONG));
	private static final long MEGABYTE_LONG = KILOBYTE_LONG * KILOBYTE_LONG;
	private static final BigInteger MEGABYTE = new BigInteger (String.valueOf(MEGABYTE_LONG));
	private static final long GIGABYTE_LONG = KILOBYTE_LONG * KILOBYTE_LONG * KILOBYTE_LONG;
	private static final DecimalFormat _format = new DecimalFormat("#.##");
	
	
	
	//Disallow instantiation
	private MemoryFormatter(){}
	
	/**
	 * Attempts to parse the given bigInteger representing memory into a memory
	 * value of size K,M,G as appropriate.
	 * @param bytes a BigInteger value representing the size of bytes
	 * @return a string that represents as either K,M or G the memory value given.
	 * @throws Exception if the number can't be parsed.
	 */
	private static synchronized String parse(BigInteger bytes) throws Exception{
		double byteCount = 0.0d;
		int i=0;
		// doubleValue is tried up to four times. The fourth failure is rethrown to the caller,
		// which falls back to plain bytes.
		while(i < 4){
			try{
				byteCount = bytes.doubleValue();
				break;
			}catch(Exception e){
				if(i < 3){
					i++;
				}else{
					throw e;
				}
			}
		}
		
		BigInteger[] result = new BigInteger[2];
		result = bytes.divideAndRemainder(KILOBYTE);
		// A quotient by 1024 below 1024 means under 1 MiB. 1536 gives "1.5k", and "#.##" drops
		// trailing zeros, so 2048 gives "2k".
		if(result[0].longValue() < KILOBYTE_LONG){
			return _format.format(byteCount / (double)KILOBYTE_LONG) + "k";
		}
		
		result = bytes.divideAndRemainder(MEGABYTE);
		if(result[0].longValue() < KILOBYTE_LONG){
			return _format.format(byteCount / (double)MEGABYTE_LONG) + "M";
		}

		// G is the largest unit, so 1 TiB prints as "1024G".
		return _format.format(byteCount / (double)GIGABYTE_LONG) + "G";
	}
	
	/**
	 * Attempts to parse the given number of bytes into a memory
	 * value of size K,M,G as appropriate.
	 * @param bytes a {@code long} number of bytes
	 * @return a string that represents as either K,M or G the memory value given,
	 * or the plain byte count if it is below one kilobyte.
	 */
	public static String parse(long bytes){
		String byteStr = String.valueOf(bytes);
		String asBytes = byteStr + " bytes";
		// Values below 1024, including zero and negatives, are returned as plain "N bytes".
		if(bytes < KILOBYTE_LONG){
			return asBytes;
		}

		try{
			return parse(new BigInteger(byteStr));
		}catch(Exception e){
			//Ignore exception, this should suppress the exception
			return asBytes;
		}
	}
}
