/*
 * Starts the JavaFX toolkit, loads a page with one link into a WebView whose hyperlinks are
 * redirected, clicks the link by script, and checks that the redirect callback got the URL while
 * the view's location stayed empty.
 */
package com.evrenix.jfx.node.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A clicked link goes to the view's redirect, not straight into the same view.
 */
class JFXWebCommonTest {

	@Test
	@Timeout(60)
	void clickedLinkGoesToRedirect() throws Exception {
		// Platform.startup throws IllegalStateException when the toolkit is already running, and
		// that case is ignored.
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
			// another test started the toolkit
		}
		List<String> redirected = new CopyOnWriteArrayList<>();
		CompletableFuture<String> location = new CompletableFuture<>();
		Platform.runLater(() -> {
			WebView wv = new WebView();
			JFXWebCommon.redirectHyperlinksToOS(wv, new WebEngineOverride(url -> {
				redirected.add(url);
				// Returns an Optional holding an empty Optional for each URL; with this answer the
				// test expects the view's location to stay empty.
				return Optional.of(Optional.empty());
			}));
			wv.getEngine().getLoadWorker().stateProperty().addListener((obs, old, neo) -> {
				if (neo == Worker.State.SUCCEEDED) {
					wv.getEngine().executeScript("document.getElementById('x').click()");
					// Read on a later FX event so that the click has been handled before the
					// location is captured.
					Platform.runLater(() -> location.complete(String.valueOf(wv.getEngine().getLocation())));
				}
			});
			wv.getEngine().loadContent("<a id='x' href='http://example.invalid/page'>link</a>");
		});
		assertEquals("", location.get(30, TimeUnit.SECONDS));
		assertEquals(List.of("http://example.invalid/page"), redirected);
	}
}
