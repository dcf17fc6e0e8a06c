/*
 * Wraps a component in a new frame under the given title, filling its centre, and packs the frame
 * to the content's preferred size without showing it.
 */
package com.calsatro.lf.win;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JFrame;

/**
 * Builds the frame that holds a window-ready panel.
 */
public class MGFrameFactory {

	private MGFrameFactory() {}

	public static JFrame buildFrame(String title, boolean resizable, Component content) {
		JFrame frame = new JFrame(title);
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(content, BorderLayout.CENTER);
		frame.setResizable(resizable);
		frame.pack();
		return frame;
	}
}
