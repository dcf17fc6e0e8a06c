/*
 * Hosts a WebView in a tab and loads pages into it in one of two ways. With an HTMLAdapter,
 * loadURL shows a wait label, reads the page text on a single background thread, adapts it, and
 * then loads the adapted text on the JavaFX thread and swaps the view area in. Without one, the
 * engine loads the URL directly. When an HTMLRedirect is also given, a one-shot listener waits for
 * the first successful load, and a blocker task then polls the rendered document for a redirect
 * target, loads it, and places the node from postRedirect above the view. Closing the tab clears
 * the engine and shuts the executor down.
 */
package com.ralvavia.plugin.api.srd;

import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.D20LF;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Wraps a tab/WebView for SRD browsing, providing helpful safe navigation features.
 */
public class SRDBrowserTabWrap extends TabWrap {
	@SuppressWarnings("hiding")
	private static final Logger lg = Logger.getLogger(SRDBrowserTabWrap.class);

	/**
	 * Its visibility follows the selection state of the tab.
	 */
	final WebView _webView;
	
	/**
	 * Holds the view in its center; after a redirect, the node returned by postRedirect becomes
	 * its top.
	 */
	BorderPane _areaCenter;
	
	private final Label _labelWait;

	/**
	 * Runs URL reads off the JavaFX thread, one at a time, in submission order.
	 */
	private ExecutorService _svc;

	private HTMLRedirect _redirect;

	private HTMLAdapter _adapter;
	
	public SRDBrowserTabWrap(final String name) {
		this(name, null, null);
	}
	
	public SRDBrowserTabWrap(final String name, final HTMLAdapter adapter) {
		this(name, null, adapter);
	}
	
	public SRDBrowserTabWrap(final String name, final HTMLRedirect redirect) {
		this(name, redirect, null);
	}
	
	/**
	 * Either argument may be null. When an adapter is present, loadURL always takes the adapter
	 * path and never consults the redirect.
	 */
	public SRDBrowserTabWrap(final String name, final HTMLRedirect redirect, final HTMLAdapter adapter) {
		super(name);
		
		this._redirect = redirect;
		this._adapter = adapter;
		
		_labelWait = new Label("Please wait...");
		
		_webView = new WebView();
		
		_areaCenter = new BorderPane();
		_areaCenter.setCenter(_webView);
		
		// With an adapter, the wait label stays until the first adapted page arrives; without one,
		// the view area is shown at once.
		pokeContent(hasAdapter() ? _labelWait : _areaCenter);
		
		_svc = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(final Runnable r) {
				return new Thread(r, SRDBrowserTabWrap.class.getSimpleName());
			}
		});

		peekTab().setOnSelectionChanged(new EventHandler<Event>() {
			@Override
			public void handle(final Event ae) {
				lg.debug("Selection changed:"+ae);
				_webView.setVisible(peekTab().isSelected());
			}
		});
		peekTab().setOnClosed(new EventHandler<Event>() {
			@Override
			public void handle(final Event e) {
				lg.debug("Closed");
				// Loading null clears the page; shutdown still lets reads that are already queued
				// run to completion.
				_webView.getEngine().load(null);
				_svc.shutdown();
			}
		});
	}
	
	public WebView peekWebView() {
		return _webView;
	}

	private boolean hasAdapter() {
		return null != _adapter;
	}
	
	private boolean hasRedirect() {
		return null != _redirect;
	}

	final String adaptHTML(final String html) {
		return null != _adapter ? _adapter.adapt(html) : html;
	}
	
	/**
	 * May be called from any thread, because all work starts inside runLater. The anchor is used
	 * only to place the error dialog when a read fails.
	 */
	public void loadURL(final String url, final JComponent anchor) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (hasAdapter()) {
					// Show loading label immediately
					pokeContent(_labelWait);
					
					_svc.submit(new Runnable() {
						@Override
						public void run() {
							try {
								// The read runs on the executor thread, and so does the adapter,
								// because AdaptLogic adapts in its constructor; only the final
								// load goes back to the JavaFX thread.
								final String htmlRaw = SRDPluginUtil.readURL(url);
								Platform.runLater(new AdaptLogic(htmlRaw)); // Swap out the wait label for the real thing
							}
							catch(UserVisibleException uve) {
								// On failure the wait label stays in place.
								D20LF.Dlg.showError(anchor, uve);
							}
						}
					});
				}
				else {
					final WebEngine engine = _webView.getEngine();
					if (hasRedirect()) { // Add auto-redirect logic
						if (null != _redirectListener) {
							_redirectListener.unbind(engine); // Need to unbind old listening redirect so that 
						}
						_redirectListener = new RedirectListener();
						_redirectListener.bind(engine); // new one will only occur on the next action
					}
					engine.load(url);
				}
			}
		});
	}
	
	private RedirectListener _redirectListener = null;
	/**
	 * Fires on the first successful load after it is bound, then detaches itself and hands the
	 * redirect search to the tab's blocker.
	 */
	private class RedirectListener extends SRDPageLoadSuccessAdapater {
		@Override
		protected void onSuccess() {
			peekBlocker().bindTo(new RedirectLogic());
			_webView.getEngine().getLoadWorker().stateProperty().removeListener(RedirectListener.this); // So we only get called once
		}
	}
	
	/**
	 * Makes up to five tries, pausing 250 ms before each one, reading the current document and
	 * asking the redirect for a target URL; it stops once a target is loaded. Example: if a target
	 * first appears on the third try, about 750 ms of pauses have passed.
	 */
	class RedirectLogic extends BlockerTask {
		private int _triesRemaining = 5;
		private boolean _success = false;
		@Override
		protected void performTask() {
			final int interval = 250;
			while (_triesRemaining-- > 0 && ! _success) {
				SwingSafe.providePause(interval); // Wait for page to settle before looking for redirect and getting actual HTML
				// The engine and its document are touched only inside this call, not on the
				// blocker's own thread.
				JFXThread.runSafeWait(new Runnable() {
					@Override
					public void run() {
						try {
							final WebEngine engine = _webView.getEngine();
							final String html = SRDPluginUtil.extractHTML(engine.getDocument());
							// A null result means no redirect target yet, so the loop pauses and
							// tries again.
							final String url = _redirect.redirect(html);
							if (null != url) {
								lg.debug("Redirecting to: " + url);
								
								// It is bound before the new load starts so that its success is
								// not missed; it unbinds itself after the first success.
								class PostRedirectListener extends SRDPageLoadSuccessAdapater {
									@Override
									protected void onSuccess() {
										lg.debug("Post redirect load succeeded");
										final Node redirect = _redirect.postRedirect(_webView, peekBlocker());
										_areaCenter.setTop(redirect);
										unbind(engine);
									}
								}
								(new PostRedirectListener()).bind(engine);
								
								_webView.getEngine().load(url);
								_success = true;
							}
						}
						catch(final Exception xFetch) {
							// A failed extraction simply uses up one try.
							lg.error("Failed to get HTML from document", xFetch);
						}
					}
				});
			}
			if (! _success) {
				lg.warn("Failed to redirect.");
			}
			else {
				// After a successful redirect, the task lingers another 500 ms before finishing.
				SwingSafe.providePause(500);
			}
		}
	}

	/**
	 * Influences details around a page redirect (for example from google.com search results) and post redirect actions.
	 */
	public interface HTMLRedirect {
		/**
		 * Returns the URL to redirect to, or null if the given HTML holds none yet.
		 */
		public String redirect(String html);
		
		/**
		 * The returned node is placed above the web view.
		 */
		public Node postRedirect(final WebView webView, final BlockerRegion blocker);
	}
	
	public interface HTMLAdapter {
		public String adapt(String html);
	}

	/**
	 * Adapts the raw HTML, then loads it into the web view in place of the wait label.
	 */
	private class AdaptLogic implements Runnable {
		/**
		 * Adapted on whichever thread builds this object, so run() only loads the text and swaps
		 * the content.
		 */
		private final String _adaptedHTML;
		public AdaptLogic(final String htmlRaw) {
			_adaptedHTML = adaptHTML(htmlRaw);
		}

		@Override
		public void run() {
			final WebEngine engine = _webView.getEngine();
			// The adapted text is loaded as content rather than fetched again from the URL.
			engine.loadContent(_adaptedHTML, "text/html");

			pokeContent(_areaCenter); // swap out actual in
		}
		
	}
}
