/*
 * Formats doubles for display using per-class settings plus a global entry. A lazily created
 * singleton maps each Class, or the "Global" key, to an entry that chooses between plain,
 * full-precision and scientific output. Static methods synchronize on the class, create the
 * singleton on first use, then delegate. Configuring a class creates its entry with defaults, but
 * formatting for a class with no entry returns null instead of using the global one.
 */
package com.calsatro.common.format;

import java.text.DecimalFormat;
import java.util.HashMap;

public class FloatFormat {
	private static FloatFormat _instance;
	private HashMap classEntries = new HashMap();
	
	public static String getNaNText(){
		return "NaN";
	}
	
	/**
	 * Defaults: at most five fraction digits, scientific notation on, switching to it below a
	 * magnitude of 1e-5.
	 */
	private class FloatFormatEntry{
		private static final String NaN_TEXT = "NaN";
		
		
		private final DecimalFormat _format = new DecimalFormat("#0.#####"); 
		private final DecimalFormat _fullFormat = new DecimalFormat("#0.####################");
		private final DecimalFormat _sciFormat = new DecimalFormat("#.####E0");
		private double _threshHold = 1.0E-5;
		private boolean _scientificNotation = true;
		
		FloatFormatEntry(){
		}
		
		void setScientificNotationEnabled(boolean enabled){
			this._scientificNotation = enabled;
		}
		
		/**
		 * The threshold becomes 10^-maxDigits, so values the plain format would show as zero go
		 * scientific; maxDigits of 3 gives threshold 0.001 and pattern "#.##E0".
		 */
		void setMaximumFractionDigits(int maxDigits){
			this._format.setMaximumFractionDigits(maxDigits);
			this._threshHold = 1.0 / Math.pow(10, (1.0 * maxDigits));
			StringBuilder pat = new StringBuilder();
			for(int x=0; x<maxDigits - 1; x++){
				pat.append("#");
			}
			this._sciFormat.applyPattern("#." + pat.toString() + "E0");
		}
		/**
		 * Zero is caught before the threshold test, which it would otherwise always pass and print
		 * in scientific form.
		 */
		String format(double num){
			
			if(Double.isNaN(num))
				return getNaNText();
			
			if(num == 0d)
				return "0";
			
			// With scientific notation off the full format allows twenty fraction digits and
			// ignores the configured maximum.
			if(false == _scientificNotation)
				return _fullFormat.format(num);
			
			//Values too small for the plain format use scientific notation
			if(Math.abs(num) < _threshHold)
				return this._sciFormat.format(num);
			else
				return this._format.format(num);
		}
	}
	
	
	
	private final static String _globalFormat = "Global";
	
	private FloatFormat(){
		
		this.classEntries.put(_globalFormat, new FloatFormatEntry());
	}
	
	/**
	 * Unsynchronized, but every caller is a synchronized static method.
	 */
	private static void ensureInit(){
		if(_instance == null)
			_instance = new FloatFormat();
	}
	
	synchronized public static void setMaxFractionDigits(Class cl, int maxDigits){
		ensureInit();
		_instance.setMaxFracDigits(cl, maxDigits);
	}
	
	synchronized public static void setMaxFractionDigits(int maxDigits){
		ensureInit();
		_instance.setMaxFracDigits(maxDigits);
	}
	
	synchronized public static void setScientificNotationEnabled(boolean enabled){
		ensureInit();
		_instance.setSciNotationEnabled(enabled);
	}
	
	synchronized public static void setScientificNotationEnabled(Class cl, boolean enabled){
		ensureInit();
		_instance.setSciNotationEnabled(cl, enabled);
	}
	
	synchronized public static String format(Class cl, double num){
		ensureInit();
		return _instance.fmt(cl, num);
	}
	
	synchronized public static String format(double num){
		ensureInit();
		return _instance.fmt(num);
	}
	
	
	
	private void setMaxFracDigits(Class cl, int maxDigits){
		FloatFormatEntry ffe = (FloatFormatEntry)this.classEntries.get(cl);
		if(ffe == null){
			ffe = new FloatFormatEntry();
			this.classEntries.put(cl, ffe);
		}
		ffe.setMaximumFractionDigits(maxDigits);
	}
	private void setMaxFracDigits(int maxDigits){
		FloatFormatEntry ffe = (FloatFormatEntry)this.classEntries.get(_globalFormat);
		ffe.setMaximumFractionDigits(maxDigits);
	}
	
	private void setSciNotationEnabled(Class cl, boolean enabled){
		FloatFormatEntry ffe = (FloatFormatEntry)this.classEntries.get(cl);
		if(ffe == null){
			ffe = new FloatFormatEntry();
			this.classEntries.put(cl, ffe);
		}
		ffe.setScientificNotationEnabled(enabled);
	}
	
	private void setSciNotationEnabled(boolean enabled){
		FloatFormatEntry ffe = (FloatFormatEntry)this.classEntries.get(_globalFormat);
		ffe.setScientificNotationEnabled(enabled);
	}
	
	private String fmt(Class cl, double num){
		FloatFormatEntry ffe = (FloatFormatEntry)this.classEntries.get(cl);
		if(ffe == null)
			return null;
		
		return ffe.format(num);
	}
	
	private String fmt(double num){
		FloatFormatEntry ffe = (FloatFormatEntry)this.classEntries.get(_globalFormat);
		return ffe.format(num);
	}
	
	/**
	 * Whole values lose the decimal point (3.0 gives "3"), infinities use the global format,
	 * exactly ±E and ±PI become symbols, and anything else uses Double.toString.
	 */
	public static String dropSuperfluousDecimal(double num){
		if(num == (long)num)
			return Long.toString((long)num);
		if(Double.isInfinite(num))
			return FloatFormat.format(num);
		if(num == Math.E)
			return "e";
		if(num == -Math.E)
			return "-e";
		if(num == Math.PI)
			return "pi";
		if(num == -Math.PI)
			return "-pi";
		return Double.toString(num);
	}
	
	/**
	 * Scales by 10^places, rounds to the nearest long with ties upward, then scales back: 3.14159
	 * with 2 places gives 314 / 100 = 3.14.
	 */
	public static final double roundDouble(double d, int places) 
	{
		return Math.round(d*Math.pow(10, places)) / Math.pow(10, places);
	}
	
}
