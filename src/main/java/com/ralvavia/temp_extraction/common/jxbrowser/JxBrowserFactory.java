/*
 * Builds one shared embedded-browser engine lazily and hands out browsers created from it. All
 * state is static: the engine, its proxy, the rendering mode, the cache folder and the last
 * registered browser index are shared by every caller and every instance. The instance methods
 * setMode and getIndex therefore read and write the same fields as the static methods. Each getter
 * sets the mode, creates the engine through initCore if none exists, asks the engine for a browser
 * and registers it with the current app, which yields the index. Proxy choices go through
 * setCustomProxyRules first and then setProxyMode, which needs an engine to exist.
 */
package com.ralvavia.temp_extraction.common.jxbrowser;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.util.Util;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.EngineOptions;
import com.teamdev.jxbrowser.engine.Language;
import com.teamdev.jxbrowser.engine.ProprietaryFeature;
import com.teamdev.jxbrowser.engine.RenderingMode;
import com.teamdev.jxbrowser.net.proxy.AutoDetectProxyConfig;
import com.teamdev.jxbrowser.net.proxy.CustomProxyConfig;
import com.teamdev.jxbrowser.net.proxy.DirectProxyConfig;
import com.teamdev.jxbrowser.net.proxy.Proxy;
import com.teamdev.jxbrowser.net.proxy.SystemProxyConfig;
import com.teamdev.jxbrowser.net.proxy.UrlProxyConfig;

import java.io.File;
import java.nio.file.Paths;

import org.apache.log4j.Logger;

public class JxBrowserFactory
{
	private static final Logger lg = Logger.getLogger(JxBrowserFactory.class);

	/**
	 * Null until initCore runs; each initCore call replaces it with a new engine.
	 */
	private static Engine engine;
	private static Proxy proxy;
	/**
	 * Base cache folder ending in a separator; the engine's data directory is this path followed
	 * by count.
	 */
	private static String path;
	/**
	 * Read only by initCore, so changing it affects only the next engine that is built, not the
	 * current one.
	 */
	private static RenderingMode mode;
	/**
	 * Millisecond timestamp of the latest initCore, used as the data-directory name so engines
	 * started in different milliseconds get separate folders.
	 */
	private static long count = 0;
	/**
	 * Index the app returned for the most recently registered browser; -1 until one is registered,
	 * and overwritten by each getter that registers one.
	 */
	private static int index = -1;
    /**
     * Proxy address and bypass list stored by setCustomProxyRules; they are read only when
     * setProxyMode applies them.
     */
    private static String _proxyURL = "";
    private static String _exceptions = "";

	/**
	 * Each constant carries the numeric code listed in setProxyMode's documentation, readable
	 * through getMode.
	 */
	public enum PROXY_MODE
	{
		AUTO_DETECT(0),
		DIRECT(1),
		PAC(2),
		SYSTEM(3),
		CUSTOM(4);

		private int mode;

		PROXY_MODE(int mode)
		{
			this.mode = mode;
		}

		public int getMode()
		{
			return mode;
		}
	}

	/**
	 * Static method used to initialize the core browser engine.
	 **/
	public static void initCore(AbstractApp abstractApp)
	{
		// With an app, the data directory becomes user.dir/cache/<role>/<username>/ followed by
		// this timestamp, so each call starts from an empty profile folder.
		count = System.currentTimeMillis();
		if (abstractApp == null)
		{
			//use the anonymous cache path when there is no abstractApp.
			path = System.getProperty("user.dir") + File.separator + "cache" +
					File.separator + "psa" + File.separator;
		}
		else
		{
			//apply caching to user directory.
			path = System.getProperty("user.dir") + File.separator + "cache" +
					File.separator + abstractApp.accessRole() +
					File.separator + abstractApp.accessUsername() + File.separator;
		}

		// A mode chosen by setMode or by a getter is kept; only a null mode falls back to
		// off-screen.
		if(mode == null)
		{
			//default to off screen method.
			mode = RenderingMode.OFF_SCREEN;
		}

		// first free port from 9222 upwards for remote debugging
		int PORT = 9222;
		// Tries 9222, 9223 and so on until Util.CheckForAvailablePort accepts one; if 9222 and
		// 9223 are taken, the debugging port is 9224.
		while( !Util.CheckForAvailablePort(PORT) )
			PORT++;

		engine = Engine.newInstance(EngineOptions.newBuilder(mode)
				.licenseKey("YOUR_JXBROWSER_LICENSE_KEY")
				.language(Language.ENGLISH_US)
				 .enableProprietaryFeature(ProprietaryFeature.AAC)
				 .enableProprietaryFeature(ProprietaryFeature.H_264)
				 .enableProprietaryFeature(ProprietaryFeature.WIDEVINE)
				.userDataDir(Paths.get(path + count))
				.addSwitch("--disable-web-security")
				.addSwitch("--allow-file-access-from-files")
				.addSwitch("--enable-begin-frame-scheduling")
				.addSwitch("--software-rendering-fps=30")
				.addSwitch("--default-background-color=00000000") // transparent background
				.enableAutoplay() // media may start without a user click
				.allowFileAccessFromFiles()
                .disableWebSecurity()
				.disableSandbox()
				.remoteDebuggingPort(PORT)
				.build()
				);


		// The engine starts with auto-detected proxy settings; setProxyMode can switch them later.
		proxy = engine.proxy();
		proxy.config(AutoDetectProxyConfig.newInstance());
		initBrowser();
		lg.debug("jx browser core initialized");
	}

	/**
	 *
	 * @param mode
	 */
	public void setMode(RenderingMode mode)
	{
		// Instance method that writes a static field, so it changes the mode for all callers; the
		// getters below overwrite it with their own mode before building.
		JxBrowserFactory.mode = mode;
	}

	public static Engine getEngine()
	{
		return engine;
	}

	public int getIndex()
    {
        // Returns the shared static index, that is, the index of the last browser registered by
        // any caller, not one tied to this instance.
        return this.index;
    }


	/**
	 * Hook for applying settings before a browser is created; currently does nothing.
	 */
	public static void initBrowser()
	{
	}

	public void setCustomProxyRules(String proxyURL, String exceptions)
    {
        // The stored values take effect only on the next setProxyMode(CUSTOM) call; the current
        // proxy is left unchanged.
        _proxyURL = proxyURL;
        _exceptions = exceptions;
    }

	/**
	 * Method called any time we want to update the proxy server options.
	 * @param mode 0=autodetect, 1=direct, 2=pac, 3=system, 4=custom
	 */
	public static void setProxyMode(PROXY_MODE mode)
    {
        // Needs an engine: before initCore has run, getEngine returns null and this line throws a
        // NullPointerException.
        Proxy proxy = getEngine().proxy();
        switch (mode)
        {
            case AUTO_DETECT:
            {
                //AUTO_DETECT = 0
                proxy.config(AutoDetectProxyConfig.newInstance());
            }
            break;
            case DIRECT:
            {
                //DIRECT = 1
                proxy.config(DirectProxyConfig.newInstance());
            }
            break;
            // PAC leaves the current proxy configuration in place.
            case PAC:
            {
                //PAC = 2
            }
            break;
            case SYSTEM:
            {
                //SYSTEM = 3
                proxy.config(SystemProxyConfig.newInstance());
            }
            break;
            // Uses the address and exceptions stored by setCustomProxyRules.
            case CUSTOM:
            {
                //CUSTOM = 4;
                proxy.config(CustomProxyConfig.newInstance(_proxyURL, _exceptions));
            }
            break;
            default:
            {
                proxy.config(UrlProxyConfig.newInstance(_proxyURL));
            }
            break;
        }
    }

	/**
	 * Initialize and return a swing based JxBrowser with no AWT component
	 * @return browser new instance browser bound to index.
	 */
	public static Browser getLightWeightSwingBrowser()
	{
		// The mode is set before initCore so that a first engine is built off-screen; an engine
		// that already exists is not affected by it.
		mode = RenderingMode.OFF_SCREEN;
		try
		{
			if (engine == null)
			{
				initCore(Rules.getInstance().getAbstractApp());
			}
			else
			{
				initBrowser();
			}

		}
		catch (Exception e)
		{
			// A failed init returns null only when no engine exists; if an earlier engine
			// survives, a browser is still created from it.
			lg.error(JxBrowserFactory.class, e);
			if (engine == null)
			{
				return null;
			}
		}

		try
		{
			Browser browser = engine.newBrowser();

			// Without an app, the browser is returned unregistered and index keeps its old value.
			if (Rules.getInstance().getAbstractApp() != null)
			{
				index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
			}
			return browser;
		}
		catch (IllegalStateException ise)
		{
			// An engine that can no longer create browsers makes this method return null instead
			// of retrying, unlike the other getters.
			lg.error(JxBrowserFactory.class, ise);
			return null;
		}

	}


	/**
	 * Initialize and return a swing based JxBrowser with AWT component
	 * @return browser new instance browser bound to index.
	 */
	public static Browser getHeavyweightSwingBrowser()
	{
		// The heavyweight mode matters only when this call creates the engine; an existing engine
		// keeps the mode it was built with.
		mode = RenderingMode.HARDWARE_ACCELERATED;
		try
		{
			if (engine == null)
			{
				initCore(Rules.getInstance().getAbstractApp());
			}
			else
			{
				initBrowser();
			}

		}
		catch (Exception e)
		{
			// Any init failure builds a fresh engine with a new data directory; if that also
			// throws, the exception leaves this method.
			initCore(Rules.getInstance().getAbstractApp());
		}

		try
		{
			Browser browser = engine.newBrowser();

			if (Rules.getInstance().getAbstractApp() != null)
			{
				index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
			}
			return browser;
		}
		catch (IllegalStateException ise)
		{
			// Retries once: a new engine replaces the unusable one, and a second failure
			// propagates. The retried browser is unmuted explicitly.
			initCore(Rules.getInstance().getAbstractApp());
			Browser browser = engine.newBrowser();
			browser.audio().unmute();
			if (Rules.getInstance().getAbstractApp() != null)
			{
				index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
			}
			return browser;
		}
	}

	/**
	 * Initialize and return a JavaFx based JxBrowser with no AWT component
	 * @return browser new instance browser bound to index.
	 */
	public static Browser getLightWeightBrowser()
	{
		// Same flow as getHeavyweightBrowser but off-screen; unlike getLightWeightSwingBrowser,
		// init failures and an unusable engine are retried once with a new engine instead of
		// returning null.
		lg.info("Creating OFF_SCREEN browser instance.");
		mode = RenderingMode.OFF_SCREEN;
		try
		{
			if (engine == null)
			{
				initCore(Rules.getInstance().getAbstractApp());
			}
			else
			{
				initBrowser();
			}

		}
		catch (Exception e)
		{
			initCore(Rules.getInstance().getAbstractApp());
		}

		try
		{
			Browser browser = engine.newBrowser();

			if (Rules.getInstance().getAbstractApp() != null)
			{
				index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
			}
			return browser;
		}
		catch (IllegalStateException ise)
		{
			initCore(Rules.getInstance().getAbstractApp());
			Browser browser = engine.newBrowser();
			browser.audio().unmute();
			if (Rules.getInstance().getAbstractApp() != null)
			{
				index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
			}
			return browser;
		}
	}


	/**
	 * Initialize and return a JavaFx based JxBrowser with AWT component
	 * @return browser new instance browser bound to index.
	 */
	public static Browser getHeavyweightBrowser()
	{
		// Each retry leaves behind a new cache folder named by the new timestamp.
		lg.info("Creating HARDWARE_ACCELERATED browser instance.");
		mode = RenderingMode.HARDWARE_ACCELERATED;
		try
		{
			if (engine == null)
			{
				initCore(Rules.getInstance().getAbstractApp());
			}
			else
			{
				initBrowser();
			}
		}
		catch (Exception e)
		{
			initCore(Rules.getInstance().getAbstractApp());
		}

		try
		{
			Browser browser = engine.newBrowser();

			if (Rules.getInstance().getAbstractApp() != null)
			{
				index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
			}
			return browser;
		}
		catch (IllegalStateException ise)
		{
			initCore(Rules.getInstance().getAbstractApp());
			Browser browser = engine.newBrowser();
			browser.audio().unmute();
			if (Rules.getInstance().getAbstractApp() != null)
			{
				index = Rules.getInstance().getAbstractApp().registerBrowser(browser);
			}
			return browser;
		}
	}

}
