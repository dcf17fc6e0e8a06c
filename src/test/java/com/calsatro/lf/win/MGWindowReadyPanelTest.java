package com.calsatro.lf.win;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The window hooks a panel sees when the user closes its window with the close button.
 */
class MGWindowReadyPanelTest {

	@Test
	void closeButtonWithoutRoutingRunsClosingThenClosed() throws Exception {
		StringBuilder hooks = new StringBuilder();
		MGWindowReadyPanel panel = new MGWindowReadyPanel() {
			public String getTitle() {
				return "Panel";
			}

			protected void recognizeWindowClosing(WindowEvent we) {
				hooks.append("closing ");
			}

			protected void recognizeWindowClosed(WindowEvent we) {
				hooks.append("closed ");
			}
		};
		panel.setRoutsWindowClosingToClosed(false);
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = panel.showFrame();
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
		// the closed event that the dispose posts
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals("closing closed ", hooks.toString());
	}
}
