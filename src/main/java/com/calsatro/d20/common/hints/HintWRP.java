/*
 * Builds a non-modal OK panel that shows one hint message and a check box tied to the
 * HintsManager's suppression flag for that hint's key. Instances come only from build, because the
 * constructor is private.
 */
package com.calsatro.d20.common.hints;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Shows one hint, with a check box to stop that hint from showing again.
 */
@SuppressWarnings("serial")
public class HintWRP extends D20OKReadyPanel {

	private static final int WIDTH = 360;

	private HintWRP(final HintsManager manager, final String key, final String message) {
		// The message goes inside HTML with a fixed div width, 360 minus 40 giving 320pt, so that
		// long text wraps; any markup in the message is rendered.
		JLabel labelMessage = new JLabel("<html><div style='width:" + (WIDTH - 40) + "pt'>" + message + "</div></html>", SwingConstants.LEFT);

		JCheckBox checkSuppress = D20LF.Bttn.check("Don't show this hint again");
		// The box starts from the stored state, so a hint that is already suppressed opens with
		// the box checked.
		checkSuppress.setSelected(manager.isSuppressed(key));
		checkSuppress.setForeground(Color.GRAY);
		// The manager saves at once; the check box fires on the Swing thread as it requires.
		checkSuppress.addActionListener(ae -> manager.suppressHint(key, checkSuppress.isSelected()));

		JComponent area = LAF.Area.clear();
		area.setBorder(D20LF.Brdr.padded(4, 4, 4, 4));
		area.add(labelMessage, BorderLayout.CENTER);
		area.add(checkSuppress, BorderLayout.SOUTH);

		setLayout(new BorderLayout());
		add(area, BorderLayout.CENTER);

		// The width is fixed at 360, while the height keeps the value the layout computed from the
		// wrapped message.
		setPreferredSize(new Dimension(WIDTH, getPreferredSize().height));
		setModal(false);
	}

	public static HintWRP build(final HintsManager manager, final String key, final String message) {
		return new HintWRP(manager, key, message);
	}

	@Override
	public String getTitle() {
		return "Hint";
	}
}
