/*
 * Embeds a JxBrowser Browser in a JavaFX BorderPane and exposes Java game objects to its pages.
 * The constructor runs init, which gets a heavyweight or lightweight browser from a
 * JxBrowserFactory, subscribes to console and frame-deleted events, and centres a BrowserView.
 * initProperty and initBridge install an inject-JS callback that sets properties on each frame's
 * window object before that frame's scripts run. Install them before calling loadURL so the page
 * can see them. closeBrowser and close undo the event subscriptions and close the browser.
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
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.browser.event.FrameDeleted;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.BorderPane;

import org.apache.log4j.Logger;

public class JxBrowserLightweightBasicPanel extends BorderPane {

    private static final Logger lg = Logger.getLogger(JxBrowserLightweightBasicPanel.class);

    private Browser browser;

    private BrowserView view;

    private JxBrowserFactory factory;

    /**
     * Chooses the heavyweight browser in init; it stays false for the no-argument constructor, so
     * that path always asks for a lightweight browser.
     */
    private boolean heavy = false;

    private JsObject window;

    private String url;

    /**
     * Holds every event subscription made in init so the close methods can unsubscribe them before
     * the browser is closed.
     */
    private ArrayList<Subscription> subs;

    /**
     * heavy and subs are assigned before init because init reads heavy to pick the browser kind.
     */
    public JxBrowserLightweightBasicPanel(boolean heavy) {
        this.heavy = heavy;
        subs = new ArrayList<>();
        init();
    }

    /**
     * subs is still null here; init creates the list when it finds none.
     */
    public JxBrowserLightweightBasicPanel() {
        init();
    }

    public Browser getBrowser() {
        return browser;
    }

    public BrowserView getView() {
        return view;
    }

    public JxBrowserFactory getFactory() {return factory;}

    public void init() {

        // The factory is created only on the first init. A repeated init reuses it but replaces
        // browser and view and adds more subscriptions.
        if(factory == null) {
            factory = new JxBrowserFactory();
        }

        // get the browser session.
        if(heavy) {
            browser = factory.getHeavyweightBrowser();
        } else {
            browser = factory.getLightWeightBrowser();
        }

        // If the heavyweight request returns null, a lightweight browser is used, so browser is
        // non-null for the steps below whenever the lightweight call succeeds.
        if (browser == null) {
            browser = factory.getLightWeightBrowser();
        }

        lg.info("Browser Factory index is " + factory.getIndex());

        if(subs == null) {
            subs = new ArrayList<>();
        }

        subs.add(browser.on(ConsoleMessageReceived.class, consoleMessageReceived ->
                lg.info("JX Message: " + consoleMessageReceived.consoleMessage().message())));

        // Every FrameDeleted event calls deactivate on this panel.
        subs.add(browser.on(FrameDeleted.class, frameDeleted -> deactivate()));

        // Create the JavaFX view that encapsulates the Browser.
        view = BrowserView.newInstance(browser);

        setCenter(view);

        view.autosize();
    }

    public void initProperty(String property, Object object) {

        // The callback runs as each frame's JavaScript context is created. Exceptions are only
        // logged, and the response still proceeds, so a failed injection never blocks page
        // loading.
        InjectJsCallback response = browser.set(InjectJsCallback.class, params -> {
            try {
                JsObject window = (JsObject) params.frame().executeJavaScript("window");
                if(window != null)
                    window.putProperty(property, object);
            } catch (Exception e) {
                lg.info(e.getMessage());
            }
            return InjectJsCallback.Response.proceed();
        });
    }

    public void initBridge(AbstractApp app, CreatureReference ctr) {
        try {
            // The template is looked up once, outside the callback. A lookup failure is logged and
            // leaves template null, and the bridge is still installed.
            CreatureTemplate lookedUp = null;
            if (ctr != null) {
                try {
                    lookedUp = app.accessCreature(ctr.getUIN()).getTemplate();
                } catch (Exception e) {
                    lg.error("Unable to look up creature template for bridge", e);
                }
            }
            final CreatureTemplate template = lookedUp;

            InjectJsCallback response = getBrowser().set(InjectJsCallback.class, params -> {
                JsObject window = (JsObject) params.frame().executeJavaScript("window");
                if(window != null) {

                    if(app != null) {

                        // Any app that is not a DM is cast to PC, so only these two app kinds are
                        // expected here.
                        if(app instanceof DM) {
                            window.putProperty("abstractApp", (DM) app);
                            window.putProperty("channels", ((DM) app).accessChannels());
                        } else {
                            window.putProperty("abstractApp", (PC) app);
                            window.putProperty("channels", ((PC) app).accessStub());
                        }

                        // The owned list is rebuilt on every frame injection, so it is a snapshot
                        // taken at that frame's load. If the scan throws, it keeps the creatures
                        // added before the failure.
                        List<AbstractCreatureInPlay> owned = new ArrayList<>();
                        if(app.accessMapView() != null) {
                            try {
                                for (Object acp : app.accessMapView().accessCreatures()) {
                                    if(((AbstractCreatureInPlay) acp).isOwnedByOrPublic(app.accessUsername())) {
                                        owned.add((AbstractCreatureInPlay) acp);
                                    }
                                }
                            } catch (Exception e) {

                            }
                        }


                        //Include the list of owned or public creatures inside the window property for JS access
                        window.putProperty("owned", owned);

                        //Include the game log for JS access
                        window.putProperty("gameLog", app.accessGameLog());

                        //Include the Game Log colors for JS access
                        window.putProperty("gameLogColor", GameLogColors.values());

                        //Include the Game log tokens for JS access
                        window.putProperty("gameLogTokens", new GameLogTokensJS());

                        // template is exposed only when a creature reference was given, and it can
                        // still be null if the lookup above failed.
                        if (ctr != null) {
                            window.putProperty("template", template);
                        }
                    }
                }
                return InjectJsCallback.Response.proceed();
            });
        } catch (Exception e) {
            lg.error("Unable to install JS bridge", e);
        }
    }

    public void loadURL(final String url) {
        // A null or empty url is ignored: no navigation happens and the stored url is left
        // unchanged.
        if (url != null && !url.isEmpty()) {
            this.url = url;
            browser.navigation().loadUrl(url);
        }
    }

    public void closeBrowser() {
        lg.info("[JxBrowserLightweightBasicPanel] Attempting to close session");

        // Teardown order: unsubscribe the events, clear the disk cache with errors ignored, remove
        // the inject callbacks, then close the browser.
        for(final Subscription s : subs) {
            s.unsubscribe();
        }

        try {
            factory.getEngine().httpCache().clearDiskCache(() -> {});
        } catch (Exception ex) {

        }

        lg.info("Closing browser index " + factory.getIndex());
        // Removal repeats until no InjectJsCallback remains registered.
        while(browser.get(InjectJsCallback.class).isPresent()) {
            browser.remove(InjectJsCallback.class);
        }

        // close the Browser instance.
        if(!browser.isClosed()) {
            browser.close();
        }

        subs.clear();

        lg.info("[JxBrowserLightweightBasicPanel] Session closed");
    }

    public void deactivate() {
    }

    /**
     * Unlike closeBrowser, this leaves the disk cache and inject callbacks untouched. It only
     * drops the subscriptions and closes the browser.
     */
    public void close() {
        lg.info("[JxBrowserSwingBasicPanel] Attempting to close session");

        for(final Subscription s : subs) {
            s.unsubscribe();
        }

        lg.info("Closing browser index " + factory.getIndex());

        subs.clear();

        lg.info("[JxBrowserSwingBasicPanel] Session closed");

        // close the Browser instance.
        if(!browser.isClosed()) {
            browser.close();
        }
    }

    public class JsUtils {
        public Double d(byte number) { //convert byte to double
            return (double) number;
        }

        public byte b(double number) { //convert double to byte
            // The value is truncated to int first, and the byte cast then keeps the low 8 bits,
            // e.g. 300.7 becomes 300 and then 44.
            return (byte) (int) number;
        }
    }

    /**
     * An instance is put on each frame's window as gameLogTokens by initBridge.
     */
    public static class GameLogTokensJS {
        GameLogTokensJS() {
        }

        public void Text(String text, float scale, GameLogColors color) {
            GameLogEntryToken_Text t = new GameLogEntryToken_Text(text, scale, color);
        }
    }
}
