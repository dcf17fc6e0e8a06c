/*
 * Lazily builds a JavaFX node and can embed it in Swing. peekNode creates the node once through
 * buildNode and caches it, and it must run on the FX application thread. wrapForSwing runs on the
 * Swing event thread and makes a new JFXPanel, remembered as the current wrap. It then hands scene
 * setup to JFXThread.runSafe, where the cached node becomes the scene root with the subclass's
 * stylesheets.
 */
package com.evrenix.jfx.node;

import com.evrenix.jfx.JFXCommon;
import com.evrenix.jfx.thread.JFXThread;
import com.evrenix.jfx.thread.JFXThreadOnly;
import com.calsatro.lf.SwingSafe;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;

public abstract class AbstractNodeWrap<N extends Node> implements NodeWrap<N> {
	private N _node;

	/**
	 * Holds the panel from the latest wrapForSwing call. Each call replaces it, so only the newest
	 * panel is reported by peekSwingWrap.
	 */
	private JFXPanel _jfx = null;

	@Override
	@JFXThreadOnly
	public final N peekNode() {
		JFXThread.throwIfNotApplicationThread();
		if (null == _node) {
			_node = buildNode();
		}
		return _node;
	}

	@JFXThreadOnly
	public final boolean hasNode() {
		JFXThread.throwIfNotApplicationThread();
		return null != _node;
	}

	protected String defineName() {
		return getClass().getSimpleName();
	}

	@JFXThreadOnly
	protected abstract N buildNode();

	protected List<URL> peekCSS() {
		return Collections.emptyList();
	}

	/**
	 * Create a {@link JFXPanel}, equip it with an
	 * {@link NodeWrap#peekNode()}, and track it via
	 * {@link #peekSwingWrap()}.<br/>
	 * <br/>
	 * <b>This may be called multiple times on the EDT.</b>
	 */
	public final JFXPanel wrapForSwing() {
		SwingSafe.throwIfNotEventThread();

		final JFXPanel jfx = new JFXPanel();
		// Set before the FX task, so isSwingWrapped turns true right away, even before the panel
		// has a scene.
		_jfx = jfx;
		JFXThread.runSafe(() -> {
			final N node = peekNode();

			final Parent root;
			// A Scene root must be a Parent, so any other node is put in the center of a
			// BorderPane.
			if (node instanceof Parent) root = (Parent) node;
			else root = new BorderPane(node);

			final Scene scene = new Scene(root);
			JFXCommon.loadCSS(scene, peekCSS());

			jfx.setScene(scene);
		});

		return _jfx;
	}

	public final boolean isSwingWrapped() {
		SwingSafe.throwIfNotEventThread();

		return null != _jfx;
	}

	public final Optional<JFXPanel> peekSwingWrap() {
		SwingSafe.throwIfNotEventThread();

		return Optional.ofNullable(_jfx);
	}
}
