/*
 * Builds the About tab as a black panel with the full logo on top and, below it, a tagline and
 * version label over an embedded web view of res/about.html. The web view lives inside a JavaFX
 * panel and is built lazily, so nothing in the page loads until the wrapped panel fires. If
 * building the info area throws, the error is logged and a text label with the message takes its
 * place, so the logo and version still appear.
 */
package com.calsatro.d20.common.options;

import com.evrenix.jfx.node.web.JFXWebCommon;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.TabbedStackContent;
import com.calsatro.d20.laf.FirstTimeTrigger;
import com.lorbenix.common.logging.LoggingManager;
import com.borland.jbcl.layout.VerticalFlowLayout;
import com.lorbenix.jadvanced.panel.PanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;

import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class Console_OptionsContent_About
		extends TabbedStackContent {

	@Override
	public JComponent buildContent() {
		JPanel area = LAF.Area.color(Color.BLACK);

		area.add(new JLabel(D20LF.Icn.fullLogo()), BorderLayout.NORTH);
		area.add(buildContent_Content(), BorderLayout.CENTER);

		return area;
	}

	protected JComponent buildContent_Content() {
		JPanel area = PanelFactory.newClearPanel();

		// Added before the try so the tagline and version show even when the info area fails.
		area.add(buildContent_ProductAndVersion(), BorderLayout.NORTH);

		try {
			area.add(buildContent_Info(), BorderLayout.CENTER);
		}
		catch (Exception e) {
			LoggingManager.severe(Console_OptionsContent_About.class, "Failed to build Info", e);

			area.add(D20LF.L.labelCommon("Unexpected error: " + e.getMessage()), BorderLayout.CENTER);
		}

		return area;
	}

	protected JComponent buildContent_ProductAndVersion() {
		final JLabel labelTagline = D20LF.L.labelCommon("Virtual Tabletop Software", 14);
		labelTagline.setForeground(D20LF.C.onBlack());

		final JLabel labelVersion = D20LF.L.version();

		JComponent area = PanelFactory.newClearPanel(new VerticalFlowLayout());
		area.add(labelTagline);
		area.add(labelVersion);
		area.setBorder(D20LF.Brdr.padded(15, 0, 0, 15));

		return PanelFactory.newFloatingPanelH(area);
	}

	protected JComponent buildContent_Info()
			throws Exception {
		JFXPanel jfx = new JFXPanel();

		/* the WebView is only created the first time the panel is triggered */
		return FirstTimeTrigger.wrap(D20LF.Spcl.blocker(jfx), ae -> JFXLAF.pokeScene(jfx, () -> {
			WebView webView = new WebView();
			JFXWebCommon.redirectHyperlinksToOS(webView);

			// A relative path, so it resolves against the process working directory, not the class
			// path.
			File file = new File("res/about.html");

			try {
				String url = file.toURI().toURL().toString();
				webView.getEngine().load(url);
			}
			catch (Exception e) {
                e.printStackTrace();
            }
			// Returned even when the URL could not be built, leaving an empty view.
			return webView;
		}));
	}

	@Override
	public String getName() {
		return "About";
	}
}
