/*
 * Swing window that embeds the marketplace through a JFXPanel placed inside a blocker view, which
 * purchases use as their transaction blocker. The MarketplaceNode is built on the JavaFX thread,
 * so _marketplaceNode may still be null just after construction. Product navigation is passed
 * through to the node, and closing the window stops it.
 */
package com.calsatro.d20.dm.dlc.jfx;

import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.live.LiveFrameWRP;
import com.calsatro.d20.dm.dlc.DownloadedContentGump;
import com.calsatro.d20.dm.dlc.MarketplaceProductsReport;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.lf.win.MGWindowReadyPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.util.Optional;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;

public final class MarketplaceWebWRP extends MGWindowReadyPanel {

	private final DownloadedContentGump _aspect;
	private MarketplaceNode _marketplaceNode;
	private BlockerView _blocker;

	public MarketplaceWebWRP(DownloadedContentGump aspect, MarketplaceProductsReport report, int goldBalance, Optional<Integer> initialProduct) {
		this._aspect = aspect;
		this._marketplaceNode = null;

		final JFXPanel jfx = new JFXPanel();
		JFXThread.runSafe(() -> {
			// Keeps the JavaFX runtime alive after its last window closes, so the embedded scene
			// can be shown again later.
			Platform.setImplicitExit(false);
			this._marketplaceNode = new MarketplaceNode(this, report, goldBalance, initialProduct);
			Scene scene = new Scene(_marketplaceNode);
			jfx.setScene(scene);
		});

		setLayout(new BorderLayout());
		_blocker = LAF.Area.blocker(jfx);
		add(_blocker);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The width is 90% of the screen capped at 1024, and the height is 80%. Example: a
		// 1920x1080 screen gives 1024x864.
		int w = Math.min(1024, (int) ((double) screenSize.width * 0.9d));
		setPreferredSize(new Dimension(w, (int) ((double) screenSize.height * 0.8d)));
		setResizable(true);
	}

	public BlockerView peekBlocker() {
		return _blocker;
	}

	public void showProductInMarketplace(Integer productID) {
		JFXThread.runSafe(() -> {
			_marketplaceNode.showProductInMarketplace(productID);
		});
	}

	public DownloadedContentGump peekAspect() {
		return this._aspect;
	}

	@Override
	public String getTitle() {
		return LiveFrameWRP.decorateTitle("D20PRO Marketplace");
	}

	@Override
	protected void recognizeWindowClosed(WindowEvent we) {
		// The null check covers a window closed before the JavaFX thread has built the node.
		if (null != _marketplaceNode)
			_marketplaceNode.stop();
	}
}
