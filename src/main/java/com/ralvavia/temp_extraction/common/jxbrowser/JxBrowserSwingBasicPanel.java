/*
 * Wraps one embedded browser and its Swing view in an AWT scroll pane without scrollbars, for
 * showing transparent web content. init gets the browser from the shared factory and builds the
 * view, and the sizing constructor then adds that view to the pane. initBridge installs a
 * script-injection callback that exposes map video data to pages, and close removes that callback
 * and closes the browser.
 */
package com.ralvavia.temp_extraction.common.jxbrowser;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Text;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.dm.DM;
import com.calsatro.lf.SwingSafe;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.ScrollPane;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class JxBrowserSwingBasicPanel extends ScrollPane
{
	private static final Logger lg = Logger.getLogger(JxBrowserSwingBasicPanel.class);

	private Browser browser;
    private BrowserView view;
    private boolean heavy = false;
    private JxBrowserFactory factory;
    private Dimension size;

    private String url;
    private ArrayList<Subscription> subs;

	public JxBrowserSwingBasicPanel(boolean heavy, Dimension size)
	{
		super(ScrollPane.SCROLLBARS_NEVER);

		this.heavy = heavy;
		this.size = size;
		this.subs = new ArrayList<Subscription>();
		init();

		// Alpha 0 on the pane and a non-opaque view let what is behind show through; this needs
		// init to have built a view, which it does only when the factory returned a browser.
		setBackground(new Color(0, 0, 0, 0));
		view.setOpaque(false);


		add(view, null);
		setVisible(true);
		if(size != null)
			setPreferredSize(size);
	}

	/**
	 * Builds the browser and view but does not add the view to the pane; the view is reachable
	 * only through getView.
	 */
	public JxBrowserSwingBasicPanel()
	{
		init();
	}

    public Browser getBrowser()
    {
        return browser;
    }

    public BrowserView getView()
    {
        return view;
    }

	/**
	 * Generate the browser with the factory and apply the standard settings.
	 **/
	public void init()
	{
		if(factory == null)
		{
			factory = new JxBrowserFactory();
		}

		// getLightWeightSwingBrowser resets the shared mode to off-screen before using it, so the
		// engine is built off-screen whichever branch runs here.
		if(heavy)
		{
			factory.setMode(RenderingMode.HARDWARE_ACCELERATED);
		}
		else
		{
			factory.setMode(RenderingMode.OFF_SCREEN);
		}

		// A second init keeps the existing browser but builds a new view for it.
		if(browser == null)
		{
			browser = factory.getLightWeightSwingBrowser();
		}

		// When the factory fails, both browser and view stay null.
		if(browser == null)
			return;

		// Starts muted, so pages stay silent until audio is unmuted elsewhere.
		browser.audio().mute();
		// This is the factory's shared last-registered index, which another panel may have changed
		// since this browser was created.
		lg.info("Browser Factory index is " + this.factory.getIndex());
        view = BrowserView.newInstance(browser);

		view.setBackground(new Color(0, 0, 0, 0.08f));
	}

	/**
	 * Exposes the map's video URL and type to the page's JavaScript.
	 * @param app abstractApp
	 * @param ctr creature reference
	 */
	public void initBridge(AbstractApp app, CreatureReference ctr)
	{
		// Failures are swallowed, so callers get no signal that the bridge is missing.
		try
		{
			// Runs for each frame when its script context is created, before page scripts see
			// window. It sets getVideoURL to the current map's URL, or to an empty string when
			// there is no map view, map or URL, and sets getVideoType to video/mp4.
			getBrowser().set(InjectJsCallback.class, params -> {
				JsObject window = (JsObject) params.frame()
						.executeJavaScript("window");
				if (window != null)
				{
					GenericMapModel map = app.accessMapView() != null ? app.accessMapView().accessMap() : null;
					String url = map != null && map.peekURL() != null ? map.peekURL() : "";
					window.putProperty("getVideoURL", url);
					String type =  "video/mp4";
					window.putProperty("getVideoType", type);
					if (app != null)
					{
						if (app instanceof DM)
						{

						}
						else
						{
						}
					}
				}
				return InjectJsCallback.Response.proceed();
			});
			app.accessCreature(ctr.getUIN()).getTemplate();
		}
		catch (Exception ignore)
		{
			//do nothing.
		}
	}

	/**
	 * Loads the given URL.
	 * @param url
	 */
	public void loadURL(String url)
	{
        // Null or empty URLs are ignored, and the remembered url is left unchanged.
        if(url == null || url.isEmpty())
			return;
		this.url = url;
		browser.navigation().loadUrl(url);
	}

	/**
	 * Loads the given URL and waits for it.
	 * @param url
	 */
	public void loadUrlAndWait(String url)
	{
		if(url == null || url.isEmpty())
			return;
		this.url = url;
		// Blocks the calling thread until the page finishes loading.
		browser.navigation().loadUrlAndWait(url);
	}

	/**
	 * Closes the browser on the Swing thread.
	 */
	public void deactivate()
	{
		SwingSafe.runSafe(this::close);
	}

	public void close()
	{
		lg.info("[JxBrowserSwingBasicPanel] Attempting to close session");
		lg.info("Closing browser index " + factory.getIndex());
		// Removes the injection callback until none remains, so no injection runs during or after
		// closing.
		while (browser.get(InjectJsCallback.class).isPresent()) {
			browser.remove(InjectJsCallback.class);
		}
		// Skipping a browser that is already closed lets close run more than once.
		if (!browser.isClosed())
		{
			browser.close();
		}
	}

	public static class GameLogTokensJS {

		GameLogTokensJS()
		{
		}

		public void Text(String text, float scale, GameLogColors color)
		{
			new GameLogEntryToken_Text(text, scale, color);
		}
	}

}
