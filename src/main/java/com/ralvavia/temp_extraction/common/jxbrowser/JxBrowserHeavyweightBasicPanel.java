/*
 * Hosts a heavyweight JxBrowser view inside a JavaFX BorderPane and exposes game objects to page
 * scripts. The constructor calls init, which gets a browser from a JxBrowserFactory and centres a
 * BrowserView on it. Callers then call initProperty or initBridge to register an InjectJsCallback
 * that puts Java objects on each frame's window object, and then call loadURL. close, or
 * deactivate, removes those callbacks and closes the browser.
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
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;

public class JxBrowserHeavyweightBasicPanel extends BorderPane {
    private static final Logger lg = Logger.getLogger(JxBrowserHeavyweightBasicPanel.class);
    private Browser browser;
    private BrowserView view;
    private JxBrowserFactory factory;
    private ArrayList<Subscription> subs = new ArrayList<>();

    public JxBrowserHeavyweightBasicPanel() {
        init();
    }

    public Browser getBrowser() {
        return browser;
    }

    public BrowserView getView() {
        return view;
    }

    public JxBrowserFactory getFactory() {
        return factory;
    }

    /**
     * The factory and browser are created only when missing, so a repeated init reuses them but
     * builds and centres a new BrowserView each time.
     */
    public void init() {
        if (this.factory == null) {
            this.factory = new JxBrowserFactory();
        }

        if (browser == null) {
            browser = this.factory.getHeavyweightBrowser();
        }

        lg.info("Browser Factory index is " + this.factory.getIndex());
        view = BrowserView.newInstance(browser);
        setCenter(view);

        view.autosize();
    }

	public void initProperty(String property, Object object){
		// The callback runs whenever a frame is prepared for JavaScript, so the property is put on
		// every frame loaded after registration, not only the current page.
		browser.set(InjectJsCallback.class, params -> {
			JsObject window = (JsObject)params.frame().executeJavaScript("window");
			if(window != null) {
				window.putProperty(property, object);
			}

			// Returning proceed lets the frame continue loading after the property is set.
			return InjectJsCallback.Response.proceed();
		});
	}

	public void initBridge(AbstractApp app, CreatureReference ctr){

		try {
			// The template is looked up once, when the bridge is set up rather than in each
			// callback; if this lookup throws, the catch below logs it and no callback is set.
			final CreatureTemplate template = ctr != null ? app.accessCreature(ctr.getUIN()).getTemplate() : null;
			browser.set(InjectJsCallback.class, params -> {
				JsObject window = (JsObject)params.frame().executeJavaScript("window");
				if(window != null) {
					if(ctr != null) {
						window.putProperty("template", template);
					}
					if (app != null) {
						// Any app that is not a DM is cast to PC, and the object given as channels
						// differs by side.
						if(app instanceof DM) {
							window.putProperty("abstractApp", (DM)app);
							window.putProperty("channels", ((DM)app).accessChannels());

						}else{
							window.putProperty("abstractApp", (PC)app);
							window.putProperty("channels", ((PC)app).accessStub());

						}
						// The owned list is rebuilt on every injection from the creatures that are
						// owned by, or public to, the current username.
						List<AbstractCreatureInPlay> owned = new ArrayList<AbstractCreatureInPlay>();

						if(app.accessMapView() != null) {
							try{
								for(Object acp : app.accessMapView().accessCreatures()) {
									if(((AbstractCreatureInPlay)acp).isOwnedByOrPublic(app.accessUsername())){
										owned.add((AbstractCreatureInPlay)acp);
									}
								}
							}catch(Exception e){
								// A failure here still lets the callback publish whatever
								// creatures were collected before it.
								lg.error("Unable to collect owned creatures from map", e);
							}
						}
						window.putProperty("owned", owned);
						window.putProperty("gameLog", app.accessGameLog());
						window.putProperty("gameLogColor", GameLogColors.values());
						window.putProperty("gameLogTokens", new GameLogTokensJS());
					}
				}

				return InjectJsCallback.Response.proceed();
			});


		}catch(Exception e){
			lg.error("Unable to initialise browser bridge", e);
		}

	}

	public void loadURL ( final String url ) {

		browser.navigation().loadUrl(url);
	}

	public void deactivate() {
        close();
    }

	public void close ( ) {
		lg.info("[JxBrowserSwingBasicPanel] Attempting to close session");
        lg.info("Closing browser index " + factory.getIndex());
        // Every InjectJsCallback is removed before closing, so no further injection runs on this
        // browser.
        while(browser.get(InjectJsCallback.class).isPresent()) {
			browser.remove(InjectJsCallback.class);
		}
        if(!browser.isClosed()) {
			browser.close();
		}
	}

    /**
     * Exposed to page scripts as gameLogTokens; its package-private constructor means only code in
     * this package creates instances.
     */
    public static class GameLogTokensJS{
        GameLogTokensJS() {
        }

        public void Text(String text, float scale, GameLogColors color){
            new GameLogEntryToken_Text(text, scale, color);
        }
    }
}
