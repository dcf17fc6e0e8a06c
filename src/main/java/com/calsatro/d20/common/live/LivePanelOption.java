/*
 * Wraps a subclass's row content in a tinted panel with 4/6-pixel padding, and gives subclasses
 * labels in the live panels' foreground colour. Because buildContent is final, subclasses supply
 * only the inner component.
 */
package com.calsatro.d20.common.live;

import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20TintPanel;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * One row of a live panel's list (a licence, a purchase option) on a tinted background.
 */
public abstract class LivePanelOption {

	protected abstract JComponent buildContent_Initial();

	public final JComponent buildContent() {
		D20TintPanel area = new D20TintPanel(191);
		area.setBorder(D20LF.Brdr.padded(4, 6, 4, 6));
		area.add(buildContent_Initial(), BorderLayout.CENTER);
		return area;
	}

	protected static JLabel buildLabel(String text, int size) {
		// Left alignment is the default.
		return buildLabel(text, JLabel.LEFT, size);
	}

	protected static JLabel buildLabel(String text, int align, int size) {
		JLabel label = D20LF.L.label(text, align, D20LF.F.common(size));
		label.setForeground(LivePanel_Abstract.FG);
		return label;
	}
}
