package com.calsatro.d20.common.lf;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Builds the captioned boxes of the creature sheets and popups.
 */
public class D20PanelFactory {
	private static final Color LINE = new Color(0, 0, 0, 90);

	private D20PanelFactory() {
	}

	private static JLabel caption(String text) {
		JLabel label = D20LF.L.labelCommon(text, SwingConstants.CENTER, 10);
		label.setForeground(Color.DARK_GRAY);
		return label;
	}

	/**
	 * The content under a small caption.
	 */
	public static JPanel labeledAbove(JComponent content, String caption) {
		JPanel area = LAF.Area.clear(new BorderLayout(0, 1));
		area.add(caption(caption), BorderLayout.NORTH);
		area.add(content, BorderLayout.CENTER);
		return area;
	}

	public static JPanel labeledBeneath(JComponent content, String caption) {
		return labeledBeneath(content, caption, false);
	}

	/**
	 * The content over a small caption; with fill the content takes all the height the area gets,
	 * else it keeps its preferred height at the top.
	 */
	public static JPanel labeledBeneath(JComponent content, String caption, boolean fill) {
		JPanel area = LAF.Area.clear(new BorderLayout(0, 1));
		area.add(fill ? content : LAF.Area.Hugging.top(content), BorderLayout.CENTER);
		area.add(caption(caption), BorderLayout.SOUTH);
		return area;
	}

	/**
	 * The content beside a coloured caption box on its left, all in an outline.
	 */
	public static JPanel labeledLeftColorBox(JComponent content, String caption, String tooltip, Font font, Color fg, Color bg) {
		JLabel label = D20LF.L.shadedBox(caption, fg, bg);
		if (null != font)
			label.setFont(font);
		if (null != tooltip)
			label.setToolTipText(tooltip);
		JPanel area = LAF.Area.clear(new BorderLayout(2, 0));
		area.add(label, BorderLayout.WEST);
		area.add(content, BorderLayout.CENTER);
		area.setBorder(D20LF.Brdr.outline());
		return area;
	}

	public static JPanel labeledLeftColorBox_WhiteBackground(JComponent content, String caption, String tooltip, Font font, Color fg, Color bg) {
		JPanel area = labeledLeftColorBox(content, caption, tooltip, font, fg, bg);
		area.setOpaque(true);
		area.setBackground(Color.WHITE);
		return area;
	}

	/**
	 * A title bar with a line under it.
	 */
	public static JComponent buildContent_NorthWithLine(JComponent content) {
		JPanel area = LAF.Area.clear();
		area.add(content, BorderLayout.CENTER);
		area.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, LINE));
		return area;
	}

	/**
	 * A console with a line above it.
	 */
	public static JComponent buildContent_SouthWithLine(JComponent content) {
		JPanel area = LAF.Area.clear();
		area.add(content, BorderLayout.CENTER);
		area.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LINE));
		return area;
	}

	/**
	 * Rounds the component's preferred width up to a multiple of the step.
	 */
	public static void snapW(JComponent c, int step) {
		Dimension d = c.getPreferredSize();
		int w = ((d.width + step - 1) / step) * step;
		c.setPreferredSize(new Dimension(w, d.height));
	}
}
