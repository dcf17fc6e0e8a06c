/*
 * Builds a modal, resizable dialog panel that shows announcement HTML in an embedded JavaFX web
 * view, with a checkbox under it. After the dialog closes, `isRetaining` reports whether the user
 * left the checkbox ticked.
 */
package com.calsatro.d20.common.psa;

import com.evrenix.jfx.node.web.JFXWebCommon;
import com.calsatro.d20.JFXLAF;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.D20OKReadyPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javafx.embed.swing.JFXPanel;
import javafx.scene.web.WebView;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class PublicServiceAnnouncementWRP extends D20OKReadyPanel {
	private final JCheckBox _checkRetain;

	/**
	 * @see PublicServiceAnnouncementLauncher
	 */
	public PublicServiceAnnouncementWRP(String html) {
		JFXPanel jfx = new JFXPanel();
		// The web view is supplied to `pokeScene` as a lambda, so `newsWebView` runs with the
		// `html` captured here rather than straight away in this constructor.
		JFXLAF.pokeScene(jfx, () -> newsWebView(html));

		JComponent area = LAF.Area.color(Color.WHITE);
		area.setBorder( BorderFactory.createLoweredBevelBorder());
		area.add( jfx , BorderLayout.CENTER);

		_checkRetain = D20LF.Bttn.check("Show this announcement next time");
		// The box is ticked by default, so a user who never touches it gets `isRetaining` true.
		_checkRetain.setSelected(true);
		_checkRetain.setForeground(Color.GRAY);

		JComponent areaPad = LAF.Area.clear();
		areaPad.setBorder( D20LF.Brdr.padded(4, 0, 0, 0) );
		areaPad.add(area, BorderLayout.CENTER);

		// The checkbox sits in the SOUTH slot beneath the bordered web area, and the 4-pixel top
		// padding separates that area from the dialog edge.
		areaPad.add(LAF.Area.Floating.horizontal(_checkRetain), BorderLayout.SOUTH);

		setLayout( new BorderLayout() );
		add(areaPad);

		setPreferredSize( new Dimension(800, 600) );
		setResizable(true);

		setModal(true);
	}

	private WebView newsWebView(String html) {
		WebView webView = new WebView();
		// The hyperlink redirect is installed before any content loads, so it already applies to
		// the first page.
		JFXWebCommon.redirectHyperlinksToOS(webView);

		// `loadContent` treats the string as document markup, not as a URL to fetch.
		webView.getEngine().loadContent(html);
		return webView;
	}

	public boolean isRetaining() {
		return _checkRetain.isSelected();
	}

	@Override
	public String getTitle() {
		return "D20PRO News";
	}

	
}
