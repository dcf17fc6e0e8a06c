/*
 * Provides a browser tab that either shows an embedded browser panel directly or, when an HTML
 * adapter is set, fetches the page on a background thread, rewrites its HTML and shows the
 * injected result. The constructor builds the panel, a single-thread executor and the tab's
 * selection and close handlers inside a JFXThread.runSafeWait call. loadURL picks one of the two
 * paths; AdaptLogic carries out the adapted one and hands the result back to the JavaFX thread.
 */
package com.ralvavia.plugin.api.srd;

import com.ralvavia.jfx.node.D20SimpleNodeWrap;
import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserBasicPanel;
import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.D20LF;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.web.WebView;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Wrapper for {@link JxBrowserBasicPanel}
 */
public class SRDJxBrowserTabWrap extends TabWrap {
	
	private final static Logger lg = Logger.getLogger(SRDJxBrowserTabWrap.class);
	
	/** reference to panel **/
	JxBrowserBasicPanel basicPanel;
	
	/**
	 * Stands in for the content while an adapter is set, until adapted content replaces it.
	 */
	private final Label _labelWait = new Label("Please wait...");
	/**
	 * A single named thread, so AdaptLogic jobs run one at a time in submission order; once the
	 * tab closes it is shut down, and further submits are rejected.
	 */
	private ExecutorService _svc;
	/**
	 * When null, loadURL navigates the panel directly instead of adapting.
	 */
	private HTMLAdapter _adapter;
	
	/**
	 * Construct with name that will appear on tab
	 * @param name
	 */
	public SRDJxBrowserTabWrap(String name) {
		this(name, null, null);
	}	
	
	public SRDJxBrowserTabWrap(String name, HTMLAdapter adapter) {
		this(name, null, adapter);
	}
	
	public SRDJxBrowserTabWrap(String name, HTMLRedirect redirect) {
		this(name, redirect, null);
	}

	public SRDJxBrowserTabWrap(String name, HTMLRedirect redirect, HTMLAdapter adapter) {
		
		super(name);
		JFXThread.runSafeWait(() -> {
			
			basicPanel = new JxBrowserBasicPanel(true);
			basicPanel.init();
			_adapter = adapter;
			
			pokeContent(hasAdapter() ? _labelWait : basicPanel);
			
		    _svc = Executors.newSingleThreadExecutor(new ThreadFactory() {
				  @Override
				  public Thread newThread(Runnable r) {
				    return new Thread(r, SRDJxBrowserTabWrap.class.getSimpleName());
				  }
				});
			
			peekTab().setOnSelectionChanged(new EventHandler<Event>() {
	
				@Override
				public void handle(Event ae) {
					
					lg.debug("Selection changed:" + ae);
					
					// Hides the browser view while the tab is deselected and shows it again on
					// selection.
					basicPanel.getView().setVisible(peekTab().isSelected());
				}
			});
			// Shutdown lets queued fetches finish but accepts no new ones.
			peekTab().setOnClosed(e -> _svc.shutdown());
		});

	}
	
	/**
	 * Matches by suffix only, so "style.css" gives text/css, while "page.htm" or a path without an
	 * extension falls back to text/html.
	 */
	private static String getMimeType(String path) {
		
		if (path.endsWith(".html")) {
			return "text/html";
		} else if (path.endsWith(".css")) {
			return "text/css";
		} else if (path.endsWith(".js")) {
			return "text/javascript";
		} else {
			return "text/html";
		}
		
	}
	
	public class JxBrowserWrap extends D20SimpleNodeWrap {
		
		private Node _node;
		private BrowserView _view;
		
		public JxBrowserWrap(BrowserView view) {
			_view = view;
		}
		
		@Override
		protected Node buildNode() {
			TextField addressBar = new TextField("http://vendor.example");
			_node = addressBar;
			return _node;
		}
		
		/**
		 * Stays null until buildNode has run.
		 */
		public Node getNode() {
			return this._node;
		}
		
		public BrowserView getView() {
			return _view;
		}
	}

	
	public interface HTMLAdapter {
		
		public String adapt(String html);
	}

	private boolean hasAdapter() {
		
		return null != _adapter;
	}
	final String adaptHTML(String html) {
		// With no adapter the HTML is returned unchanged.
		return hasAdapter() ? _adapter.adapt(html) : html;
	}
	
	
	public interface HTMLRedirect {
		
		public String redirect(String html);

		public Node postRedirect(WebView webView, BlockerRegion region);
	}

	
	
	/**
	 * The anchor is used only as the parent of the error dialog when an adapted fetch fails.
	 */
	public void loadURL(final String url, final JComponent anchor) {
		JFXThread.runSafe(new Runnable() {

			@Override
			public void run() {

				if (hasAdapter()) {
					pokeContent(_labelWait);
					_svc.submit(new AdaptLogic(url, anchor));
				} else {
					pokeContent(basicPanel);
					basicPanel.getBrowser().navigation().loadUrl(url);
				}
			}
		});
	}
	
	
	/**
	 * Fetches the page off the JavaFX thread, adapts its HTML and shows the result in the tab.
	 */
	private class AdaptLogic implements Runnable {
		
		private String _url;
		private JComponent _anchor;
		
	
		public AdaptLogic(String url, JComponent anchor) {
			_url = url;
			_anchor = anchor;
		}
		@Override
		public void run() {
			
			final SRDAdaptWrap aw = new SRDAdaptWrap(_adapter);
			
			Future<GetResponse> data = aw.grab(_url);
			
			try {
				GetResponse response = data.get();
				
				// Adapting here keeps the rewrite work on the executor thread rather than the
				// JavaFX thread.
				String html = hasAdapter() ? adaptHTML(response.getContent()) : response.getContent();
				
				// Injection and content swapping touch the scene graph, so they are posted back to
				// the JavaFX thread.
				JFXThread.runSafe(new Runnable() {
					
					public void run() {
						Node node = aw.inject(html);
						pokeContent(node);
					}
				});
			} catch (InterruptedException ex) {
				lg.error(ex);
				// Restores the interrupt flag so the executor thread can still see it.
				Thread.currentThread().interrupt();
			} catch (ExecutionException ex) {
				// A failed fetch is logged and shown in an error dialog; the wait label stays in place.
				lg.error(ex);
				// getCause unwraps the exception thrown inside the fetch itself.
				D20LF.Dlg.showError(_anchor, ex.getCause());
			}
		}
		
	}
	
	
	public JxBrowserBasicPanel accessPanel() {
		return basicPanel;
	}
	
}
