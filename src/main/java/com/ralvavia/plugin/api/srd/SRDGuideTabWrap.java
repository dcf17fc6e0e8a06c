/*
 * Shows a web page in a tab, optionally rewriting its HTML before display or following a redirect
 * found in the loaded page. `loadURL` hops onto the JavaFX thread. With an adapter, it shows a
 * wait label and submits `AdaptLogic` to a worker pool, which fetches the source, adapts it and
 * loads the result into the view. Without an adapter, it loads the URL directly. When a redirect
 * is also set, a one-shot listener starts `RedirectLogic` after the first successful load. That
 * task polls the page for a target URL, loads it, and then places the node from `postRedirect`
 * above the view.
 */
package com.ralvavia.plugin.api.srd;

import com.evrenix.jfx.thread.BlockerRegion;
import com.evrenix.jfx.thread.BlockerTask;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.Rules;
import com.calsatro.lf.SwingSafe;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class SRDGuideTabWrap extends TabWrap {
	private static final Logger lg = Logger.getLogger( SRDGuideTabWrap.class );

	final WebView _webView;
	BorderPane _areaCenter;
	private final Label _labelWait;

	private ExecutorService _svc;
	private HTMLRedirect _redirect;
	private HTMLAdapter _adapter;

	public SRDGuideTabWrap( final String name ) {
		this( name, null, null );
	}

	public SRDGuideTabWrap( final String name, final HTMLAdapter adapter ) {
		this( name, null, adapter );
	}


	public SRDGuideTabWrap( final String name, final HTMLRedirect redirect ) {
		this( name, redirect, null );
	}

	/**
	 * With an adapter nothing is displayable until adapted HTML arrives, so the wait label is
	 * shown first; otherwise the web view pane is shown at once.
	 */
	public SRDGuideTabWrap( final String name, final HTMLRedirect redirect, final HTMLAdapter adapter ) {
		super( name );

		_redirect = redirect;
		_adapter = adapter;

		_labelWait = new Label( "Please wait..." );

		_webView = new WebView();

		_areaCenter = new BorderPane();
		_areaCenter.setCenter( _webView );
		pokeContent( hasAdapter() ? _labelWait : _areaCenter );


		// Five worker threads, each given the same class-based name.
		_svc = Rules.getInstance().getFixedThreadPool( "SRDGuideTabWrap", 5, new ThreadFactory() {
			@Override
			public Thread newThread( final Runnable r ) {
				return new Thread( r, SRDGuideTabWrap.class.getSimpleName() );
			}
		} );

		peekTab().setOnSelectionChanged( new EventHandler<Event>() {
			@Override
			public void handle( Event ae ) {
				lg.debug( "Selection changed:" + ae );
				_webView.setVisible( true );
			}
		} );

		peekTab().setOnCloseRequest( new EventHandler<Event>() {
			@Override
			public void handle( Event e ) {
				lg.debug( "Closed" );
				// Loading null on close stops any page still loading in the engine.
				_webView.getEngine().load( null );
			}
		} );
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

	/**
	 * A null return from the adapter makes `AdaptLogic` skip loading, leaving the wait label in
	 * place.
	 */
	final String adaptHTML( final String html ) {
		return null != _adapter ? _adapter.adapt( html ) : html;
	}

	public void loadURL( final String url, final JComponent anchor ) {
		JFXThread.runSafe( new Runnable() {
			@Override
			public void run() {
				if( hasAdapter() ) {
					pokeContent( _labelWait );
					_svc.submit( new AdaptLogic( url ) );
				}
				else {
					WebEngine engine = _webView.getEngine();
					if( hasRedirect() ) {
						// The previous listener is unbound first so that only the most recent load
						// can trigger a redirect.
						if( null != _redirectListener )
							_redirectListener.unbind( engine );

						_redirectListener = new RedirectListener();
						_redirectListener.bind( engine );
					}
					engine.load( url );
				}
			}
		} );
	}

	private RedirectListener _redirectListener = null;

	/**
	 * Fires once: after the first successful load it starts the redirect polling on the tab's
	 * blocker and then detaches itself.
	 */
	private class RedirectListener extends SRDPageLoadSuccessAdapater {
		@Override
		protected void onSuccess() {
			peekBlocker().bindTo( new RedirectLogic() );

			// Remove listener
			_webView.getEngine().getLoadWorker().stateProperty().removeListener( this );
		}
	}

	private class AdaptLogic extends BlockerTask {
		private final String _url;

		public AdaptLogic( String url ) {
			_url = url;
		}

		@Override
		protected void performTask() {
			try {
				// Any failure in fetching or adapting is logged, and the wait label stays visible.
				String sourceHTML = SRDPluginUtil.requestData( _url, peekBlocker() );
				String adaptedHTML = adaptHTML( sourceHTML );
				if( null != adaptedHTML ) {
					// Execute on Java FX thread and wait until completed.
					JFXThread.runSafeWait( new Runnable() {
						@Override
						public void run() {
							_areaCenter.setCenter( _webView );
							pokeContent( _areaCenter );

							WebEngine engine = _webView.getEngine();
							engine.loadContent( adaptedHTML );
						}
					} );
				}
			} catch( Exception ex ) {
				lg.error( "Failed to adapt content", ex );
			}

			SwingSafe.providePause( 500 );
		}
	}

	class RedirectLogic extends BlockerTask {
		private int _triesRemaining = 5;
		private boolean _success = false;

		@Override
		protected void performTask() {
			int interval = 250;
			// The post-decrement from 5 allows exactly five attempts, 250 ms apart, and the loop
			// ends early once a redirect URL is found.
			while( _triesRemaining-- > 0 && !_success ) {
				// Wait
				SwingSafe.providePause( interval );

				JFXThread.runSafeWait( new Runnable() {
					@Override
					public void run() {
						try {
							WebEngine engine = _webView.getEngine();
							String html = SRDPluginUtil.extractHTML( engine.getDocument() );
							// A null URL means no redirect target was found in the current
							// document, so the loop retries on the next pass.
							String url = _redirect.redirect( html );
							if( null != url ) {
								lg.debug( "Redirecting to: " + url );

								// Listen for post redirect load request
								class PostRedirectListener extends SRDPageLoadSuccessAdapater {
									@Override
									protected void onSuccess() {
										lg.debug( "Post redirect load succeeded" );

										Node redirect = _redirect.postRedirect( _webView, peekBlocker() );

										_areaCenter.setTop( redirect );

										unbind( engine );
									}
								}
								PostRedirectListener redirectListener = new PostRedirectListener();
								redirectListener.bind( engine );

								_webView.getEngine().load( url );
								// Because `runSafeWait` has returned before the loop re-checks,
								// the loop condition sees this flag.
								_success = true;
							}
						}
						catch( Exception e ) {
							lg.error( "Failed to get HTML from document", e );
						}
					}
				} );
			}

			if( !_success )
				lg.warn( "Failed to redirect." );
			else {
				SwingSafe.providePause( 500L );
			}
		}
	}

	/**
	 * Implementations may return null to suppress loading.
	 */
	public interface HTMLAdapter {
		String adapt( String html );
	}

	/**
	 * `redirect` returns the next URL or null; `postRedirect` supplies a node placed above the
	 * page once the redirected load succeeds.
	 */
	public interface HTMLRedirect {
		String redirect( String html );

		Node postRedirect( WebView webView, BlockerRegion blocker );
	}
}
