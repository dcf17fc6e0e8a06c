/*
 * Wraps a JxBrowser browser and its JavaFX view in a BorderPane. init builds the browser with
 * off-screen or hardware-accelerated rendering, chosen by the heavy flag, and centers a new view.
 * The load methods reopen a closed browser before navigating. initBridge exposes app objects to
 * each page's window, and close removes that bridge before closing the browser.
 */
package com.ralvavia.temp_extraction.common.jxbrowser;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.CreatureReference;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Text;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.pc.PC;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.os.Environment;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;

public class JxBrowserBasicPanel extends BorderPane
{
	private static final Logger lg = Logger.getLogger(JxBrowserBasicPanel.class);

	private Browser browser;
    private BrowserView view;
    /**
     * Chooses the rendering mode in init; the no-argument constructor leaves it false, so that
     * panel renders off-screen.
     */
    private boolean heavy = false;
    private JxBrowserFactory factory;
    private String url;
    private ArrayList<Subscription> subs;

	public JxBrowserBasicPanel(boolean heavy)
	{
		this.heavy = heavy;
		this.subs = new ArrayList<Subscription>();
		init();
	}

	public JxBrowserBasicPanel()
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

	public JxBrowserFactory getFactory()
	{
		return factory;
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

		if(heavy)
		{
			factory.setMode(RenderingMode.HARDWARE_ACCELERATED);
		}
		else
		{
			factory.setMode(RenderingMode.OFF_SCREEN);
		}

		// An existing browser is kept, so after loadURL swaps in a new one, init wraps it rather
		// than asking the factory again.
		if(browser == null)
		{
			browser = factory.getLightWeightBrowser();
		}

		// If the factory gives no browser, nothing is muted and no view is set, so on a first init
		// view stays null.
		if(browser == null)
			return;

		browser.audio().mute();
		lg.info("Browser Factory index is " + this.factory.getIndex());
        view = BrowserView.newInstance(browser);
        setCenter(view);
        view.autosize();

	}

	/**
	 * Used for embedded stats block values.
	 * @param app abstractApp
	 * @param ctr creature reference
	 */
	public void initBridge(AbstractApp app, CreatureReference ctr)
	{
		try
		{
			// The template is looked up once, when the bridge is installed, and reused for every
			// later page load.
			CreatureTemplate template = ctr != null ? app.accessCreature(ctr.getUIN()).getTemplate() : null;

			// Runs as each frame's JavaScript is set up, so every loaded page sees these
			// properties; loading always proceeds.
			getBrowser().set(InjectJsCallback.class, params -> {
				JsObject window = (JsObject) params.frame()
						.executeJavaScript("window");
				if (window != null && app != null)
				{
					if (app instanceof DM)
					{
						window.putProperty("abstractApp", (DM) app);
						window.putProperty("channels", ((DM) app).accessChannels());
					}
					else
					{
						// Any app that is not a DM is taken to be a PC.
						window.putProperty("abstractApp", (PC) app);
						window.putProperty("channels", ((PC) app).accessStub());
					}

					List<AbstractCreatureInPlay> owned = new ArrayList<AbstractCreatureInPlay>();
					if (app.accessMapView() != null)
					{
						try
						{
							// A failure while walking the creatures is swallowed, so owned may
							// hold only the creatures found before it.
							for (Object acp : app.accessMapView().accessCreatures())
							{
								if (((AbstractCreatureInPlay)acp).isOwnedByOrPublic(app.accessUsername()))
								{
									owned.add (((AbstractCreatureInPlay)acp));
								}
							}
						}
						catch (Exception ignore)
						{
							//do nothing
						}
					}
					window.putProperty("owned", owned);
					window.putProperty("gameLog", app.accessGameLog());
					window.putProperty("gameLogColor", GameLogColors.values());
					window.putProperty("gameLogTokens", new GameLogTokensJS());
					if (ctr != null)
					{
						window.putProperty("template", template);
					}
				}
				return InjectJsCallback.Response.proceed();
			});
		}
		catch (Exception e)
		{
			lg.error("Unable to install the browser bridge", e);
		}
	}

	/**
	 * Loads the given URL, reopening the browser if it was closed.
	 * @param url
	 */
	public void loadURL(String url)
	{
        if(url == null || url.isEmpty())
			return;
		this.url = url;
		if (browser.isClosed())
		{
			// A closed browser is replaced by a new one from the same engine, and init then builds
			// a new view for it.
			this.browser = this.browser.engine().newBrowser();
			init();
		}
		browser.navigation().loadUrl(url);
	}

	/**
	 * Loads the given URL and waits for it, reopening the browser if it was closed.
	 * @param url
	 */
	public void loadUrlAndWait(String url)
	{
		if(url == null || url.isEmpty())
			return;
		this.url = url;
		if (browser.isClosed())
		{
			this.browser = this.browser.engine().newBrowser();
			init();
		}
		browser.navigation().loadUrlAndWait(url);
	}

	/**
	 * Clears the engine's HTTP cache, so the next load fetches fresh copies.
	 */
	public void clearCache()
	{
		browser.engine().httpCache().clear();
	}

	public void closeBrowser()
	{
		close();
	}

	/**
	 * Method to close the browser in JavaFx.
	 */
	public void deactivate()
	{
		lg.info("[JxBrowserBasicPanel] Attempting to close session");
        close();
	}

	public void close()
	{
		lg.info("[JxBrowserSwingBasicPanel] Attempting to close session");
		lg.info("Closing browser index " + factory.getIndex());
		// Removes the injection callback until none is left, so no bridge code runs while the
		// browser closes.
		while (browser.get(InjectJsCallback.class).isPresent()) {
			browser.remove(InjectJsCallback.class);
		}

		// On macOS an open browser is closed on the calling thread; elsewhere close runs on a new
		// thread, so the call returns without waiting.
		if(Environment.isMac())
		{
			if(!browser.isClosed())
				browser.close();
		}
		else
		{
			new Thread(browser::close).start();
		}


	}

	/**
	 * Exposed to pages as gameLogTokens by initBridge; its constructor is package-private, so only
	 * this package creates it.
	 */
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
