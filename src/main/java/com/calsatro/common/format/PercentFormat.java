/*
 * Formats a fraction as a percentage with exactly two decimals in the default locale's style, so
 * 0.1234 becomes 12.34%, and returns the shared NaN text for NaN.
 */
package com.calsatro.common.format;

import java.text.NumberFormat;

public class PercentFormat {

	private static NumberFormat _percentFormat = NumberFormat.getPercentInstance();
	
	static{
		_percentFormat.setMinimumFractionDigits(2);
		_percentFormat.setMaximumFractionDigits(2);
	}
	
	public synchronized static String format(double num) {
		if(Double.isNaN(num))
			return FloatFormat.getNaNText();
		
		return _percentFormat.format(num);
	}

}
