/*
 * Puts a left-hand caption from peekLabelText beside the right-aligned value label built by
 * MergeableLabel. When hasTarget() is true, a left click on the row calls doClick, which does
 * nothing unless a subclass such as MergeableSave overrides it.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.calsatro.d20.LAF;
import com.lorbenix.jadvanced.event.EliteMouseAdapter;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;

abstract class MergeableLabeledValue<D>
		extends MergeableLabel<D> {
	private JLabel _labelLeft;

	@Override
	JComponent buildContent() {
		JComponent area = LAF.Area.clear();

		this._labelLeft = LAF.Label.left(peekLabelText());
		area.add(this._labelLeft, BorderLayout.WEST);

		JComponent center = super.buildContent();
		area.add(center, BorderLayout.CENTER);

		// The listener sits on the outer area and is added only when there is a target.
		if (hasTarget())
			area.addMouseListener(new EliteMouseAdapter() {
				@Override
				protected void leftReleased(MouseEvent me) {
					MergeableLabeledValue.this.doClick();
				}
			});

		return area;
	}

	protected void doClick() {
		// default no action
	}

	@Override
	protected JLabel buildLabel() {
		return LAF.Label.right("");
	}

	protected abstract String peekLabelText();

	protected final void pokeLeftLabel(String text) {
		this._labelLeft.setText(text);
	}
}
