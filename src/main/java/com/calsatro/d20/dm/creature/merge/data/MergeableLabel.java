/*
 * Base for merge rows whose value is a single bold label. updateContent turns the data into text
 * through formatData (toString by default), sets it on the label, then calls the updateContentMore
 * hook. A row counts as relevant only when that text is non-empty.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.jadvanced.panel.PanelFactory;

import javax.swing.JComponent;
import javax.swing.JLabel;

abstract class MergeableLabel<D>
		extends MergeableData<D> {
	private JLabel _label;

	@Override
	JComponent buildContent() {
		this._label = buildLabel();
		// buildLabel may be overridden by subclasses. _label must be set here before updateContent
		// or isRevelant is called.
		PanelFactory.fixWidth(this._label, 10);

		if (null == this._label)
			throw new NullPointerException(getClass().getName() + " has a null label");

		return this._label;
	}

	protected JLabel buildLabel() {
		JLabel label = D20LF.F.goBold(LAF.Label.common(""));
		label.setFont(D20LF.F.common());
		return label;
	}

	protected final JLabel peekLabel() {
		return this._label;
	}

	protected String formatData(D data) {
		return data.toString();
	}

	@Override
	final void updateContent(D data) {
		String text = formatData(data);
		this._label.setText(text);
		updateContentMore(this._label, data);
	}

	protected void updateContentMore(JLabel label, D data) {
		// default no action
	}

	/**
	 * An empty formatted value, such as MergeableMaxDex's "" for -1, makes the row not relevant.
	 */
	@Override
	public boolean isRevelant() {
		return !this._label.getText().isEmpty();
	}
}
