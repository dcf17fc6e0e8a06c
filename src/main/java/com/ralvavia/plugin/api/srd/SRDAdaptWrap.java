package com.ralvavia.plugin.api.srd;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javafx.scene.Node;
import javafx.scene.web.WebView;

/**
 * Reads a page in the background so its HTML can be adapted, then shows the adapted HTML.
 */
final class SRDAdaptWrap {

	private static final ExecutorService FETCHER = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, SRDAdaptWrap.class.getSimpleName());
		t.setDaemon(true);
		return t;
	});

	/**
	 * The tab adapts the page itself once it is read, so the adapter is not applied here.
	 */
	SRDAdaptWrap(final SRDJxBrowserTabWrap.HTMLAdapter adapter) {
	}

	/**
	 * The future fails with the read error when the page cannot be read.
	 */
	Future<GetResponse> grab(final String url) {
		return FETCHER.submit(() -> new GetResponse(SRDPluginUtil.readURL(url)));
	}

	/**
	 * Must run on the JavaFX thread.
	 */
	Node inject(final String html) {
		WebView view = new WebView();
		view.getEngine().loadContent(html, "text/html");
		return view;
	}
}
