/*
 * One saving throw: its DC as a value or an expression, a type byte whose name comes from Rules, a
 * result string, and bookkeeping for whether the save was rolled and a delta stored afterwards.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.calsatro.d20.common.Rules;

import java.io.Serializable;

public class SavingThrowDataHolder
		implements Serializable {

	public static final int NO_SAVE = -1;

	private ValueOrExpression saveDC = new ValueOrExpression(0);
	private byte saveType;
	private String                      saveResult;

	public boolean hasSavingThrow() {
		// A DC that is an expression always counts as a save. A plain value counts unless it
		// equals NO_SAVE (-1).
		return this.saveDC.isExpression() || this.saveDC.getValue() != NO_SAVE;
	}


	/**
	 * Builds "DC ", the DC's toString, a space, the type name, a space, then the result. If the
	 * Rules lookup fails the name is empty, and a null result is appended as "null".
	 */
	public String formatSave() {
		StringBuffer msg = new StringBuffer("DC ");
		String name = "";

		try {
			name = (String) Rules.getInstance().invokeMethod("Rules.Save.getName", new Object[]{
					Byte.valueOf(this.saveType)});
		} catch (Exception e) {
			e.printStackTrace();
		}

		msg.append(this.saveDC).append(' ').append(name);
		msg.append(' ').append(this.saveResult);

		return msg.toString();
	}

	public ValueOrExpression getSaveDC() {
		return this.saveDC;
	}

	/**
	 * Writes into the existing DC object rather than replacing it, unlike the overload that takes
	 * a ValueOrExpression.
	 */
	public void setSaveDC(int saveDC) {
		this.saveDC.setValueOrExpression(saveDC);
	}

	public void setSaveDC(ValueOrExpression saveDC) {
		this.saveDC = saveDC;
	}

	public byte getSaveType() {
		return this.saveType;
	}

	public void setSaveType(byte saveType) {
		this.saveType = saveType;
	}

	public String getSaveResult() {
		return this.saveResult;
	}

	public void setSaveResult(String saveResult) {
		this.saveResult = saveResult;
	}

	private boolean rolled = false;

	private int deltaAfterSave = 0;

	public int getDelta() {
		return deltaAfterSave;
	}

	public void setDelta(int delta) {
		deltaAfterSave = delta;
	}

	public boolean getRolled() {
		return rolled;
	}

	public void setRolled(boolean r) {
		rolled = r;
	}
}
