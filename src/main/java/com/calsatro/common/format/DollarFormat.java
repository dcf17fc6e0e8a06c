/*
 * Formats numbers with thousands grouping and exactly two decimals, so 1234.5 becomes 1,234.50,
 * optionally prefixed by a configurable currency symbol. Every method synchronizes on the class
 * because the shared DecimalFormat is not synchronized.
 */
package com.calsatro.common.format;

import java.text.DecimalFormat;

public class DollarFormat {

	private static DecimalFormat _formatter = new DecimalFormat("#,##0.00");
	private static String _currencySymbol = "$";
	
	private DollarFormat(){
		//Private constructor, hiding default constructor
	}
	//Simple pass-through.
	
	public synchronized static String format(double num){
		return _formatter.format(num);
	}
	
	public synchronized static String formatAsCurrency(double num){
		return _currencySymbol + _formatter.format(num);
	}
	
	public synchronized static void assignCurrencySymbol(String symbol){
		_currencySymbol = symbol;
	}
	
	synchronized public static String accessCurrencySymbol() {
		return _currencySymbol;
	}
	
}
