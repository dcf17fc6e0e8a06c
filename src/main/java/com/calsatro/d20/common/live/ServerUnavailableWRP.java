/*
 * Shows a communication-error dialog for a LiveConnectionException: the collapsed exception
 * message from the error-dialog base, with a read-only page fetched from a status address below
 * it.
 */
package com.calsatro.d20.common.live;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;

public class ServerUnavailableWRP extends D20LF.Dlg.ErrorDialog {

	private static final String STATUS_URL = "https://vtt.example/siteStatusApp.php";

	public ServerUnavailableWRP(LiveConnectionException lce) {
		super(ObjectLibrary.buildCollapsedExceptionMessage(lce));
		try {
			// The URL constructor of JEditorPane loads the page right away and throws IOException
			// on failure. In that case the panel is never added, the failure is logged, and the
			// dialog shows only the message.
			JEditorPane pane = new JEditorPane(STATUS_URL);
			pane.setEditable(false);

			JComponent area = LAF.Area.color(Color.WHITE);
			area.setBorder(BorderFactory.createLoweredBevelBorder());
			area.add(pane, BorderLayout.CENTER);

			// A clear wrapper adds 4 px of padding at the top only, which separates the status
			// page from the message.
			JComponent areaPad = LAF.Area.clear();
			areaPad.setBorder(D20LF.Brdr.padded(4, 0, 0, 0));

			areaPad.add(area);

			add(areaPad, BorderLayout.SOUTH);
		} catch (IOException ioe) {
			LoggingManager.warn(ServerUnavailableWRP.class, "Failed to load: " + STATUS_URL, ioe);
		}
	}

	public String getTitle() {
		return "Communication Error";
	}
}
