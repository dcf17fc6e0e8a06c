// Stand-in for com.teamdev.jxbrowser.browser.internal.BrowserImpl of a commercial embedded browser
// engine, which no registry serves. The browser of the stand-in: a JavaFX WebView that loads the
// pages, runs their scripts and is shown by the views.
package com.teamdev.jxbrowser.browser.internal;

import com.teamdev.jxbrowser.audio.Audio;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.browser.BrowserSettings;
import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.browser.event.ConsoleMessageReceived;
import com.teamdev.jxbrowser.browser.event.FrameDeleted;
import com.teamdev.jxbrowser.callback.internal.Callbacks;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.EventHub;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.js.ConsoleMessage;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.NavigationException;
import com.teamdev.jxbrowser.ui.Bitmap;
import com.teamdev.jxbrowser.zoom.Zoom;

import com.sun.javafx.webkit.WebConsoleListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Worker;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public final class BrowserImpl implements Browser
{
    private static final Logger LOG = Logger.getLogger(BrowserImpl.class.getName());

    /**
     * How long loadUrlAndWait waits for a page.
     */
    private static final long LOAD_TIMEOUT_SECONDS = 45;

    private static final Map<WebView, BrowserImpl> BY_VIEW = Collections.synchronizedMap(new WeakHashMap<>());
    private static boolean _consoleListenerInstalled = false;

    private final Engine _engine;
    private final EventHub _events = new EventHub();
    private final Callbacks _callbacks = new Callbacks();
    private final Audio _audio = new Audio();
    private final Zoom _zoom = new Zoom();
    private final Settings _settings = new Settings();
    private final DragAndDropState _dragAndDrop = new DragAndDropState();
    private final MainFrame _mainFrame = new MainFrame();
    private final NavigationImpl _navigation = new NavigationImpl();
    private final List<Object> _keepAlive = new CopyOnWriteArrayList<>();
    private final WebView _webView;
    private final BrowserWidget _widget;
    private volatile boolean _closed = false;
    private Stage _parking = null;

    public BrowserImpl(Engine engine)
    {
        _engine = engine;
        _webView = Fx.call(this::buildWebView);
        _widget = new BrowserWidget(this);
    }

    private WebView buildWebView()
    {
        installConsoleListener();
        WebView view = new WebView();
        view.getEngine().documentProperty().addListener((obs, old, document) ->
        {
            if (null != document)
            {
                documentCreated();
            }
        });
        BY_VIEW.put(view, this);
        return view;
    }

    private static synchronized void installConsoleListener()
    {
        if (_consoleListenerInstalled)
        {
            return;
        }
        _consoleListenerInstalled = true;
        WebConsoleListener.setDefaultListener((view, message, lineNumber, sourceId) ->
        {
            BrowserImpl browser = BY_VIEW.get(view);
            if (null != browser)
            {
                // Only the message text is passed on; the line number and source id that WebView
                // reports are dropped, although the engine's console messages carry them.
                browser._events.fire(new ConsoleMessageReceived(new ConsoleMessage(message)));
            }
        });
    }

    /**
     * A new page's window is up: the objects handed to the previous page are let go, and the
     * inject callback fills the new window.
     */
    private void documentCreated()
    {
        _keepAlive.clear();
        get(InjectJsCallback.class).ifPresent(callback ->
        {
            try
            {
                callback.on(new InjectJsCallback.Params(_mainFrame));
            }
            catch (RuntimeException e)
            {
                LOG.log(Level.WARNING, "Inject callback failed", e);
            }
        });
    }

    /**
     * The WebView showing this browser's pages; use it on the JavaFX thread.
     */
    public WebView webView()
    {
        return _webView;
    }

    public BrowserWidget widget()
    {
        return _widget;
    }

    public DragAndDropState dragAndDrop()
    {
        return _dragAndDrop;
    }

    @Override
    public Engine engine()
    {
        return _engine;
    }

    @Override
    public String url()
    {
        String location = Fx.call(() -> _webView.getEngine().getLocation());
        return null == location ? "" : location;
    }

    @Override
    public Navigation navigation()
    {
        return _navigation;
    }

    @Override
    public Optional<Frame> mainFrame()
    {
        return _closed ? Optional.empty() : Optional.of(_mainFrame);
    }

    @Override
    public Audio audio()
    {
        return _audio;
    }

    @Override
    public Zoom zoom()
    {
        return _zoom;
    }

    @Override
    public BrowserSettings settings()
    {
        return _settings;
    }

    @Override
    public <C> C set(Class<C> type, C callback)
    {
        return _callbacks.set(type, callback);
    }

    @Override
    public <C> Optional<C> get(Class<C> type)
    {
        return _callbacks.get(type);
    }

    @Override
    public void remove(Class<?> type)
    {
        _callbacks.remove(type);
    }

    @Override
    public <E> Subscription on(Class<E> eventClass, Observer<E> observer)
    {
        return _events.on(eventClass, observer);
    }

    @Override
    public void resize(int width, int height)
    {
        Fx.run(() ->
        {
            _webView.setPrefSize(width, height);
            _webView.resize(width, height);
            parkIfViewless();
            if (null != _parking)
            {
                _parking.sizeToScene();
            }
        });
    }

    /**
     * A WebView paints only inside a shown window. A browser that no view shows is put in a
     * window of its own, far off the screen, so bitmap() gets the rendered page; a view that
     * takes the WebView later ends that.
     */
    private void parkIfViewless()
    {
        if (null != _webView.getScene() || _closed)
        {
            return;
        }
        Stage parking = new Stage(StageStyle.UTILITY);
        parking.setScene(new Scene(new StackPane(_webView)));
        parking.setX(-20000);
        parking.setY(-20000);
        parking.show();
        _webView.sceneProperty().addListener(new ChangeListener<Scene>()
        {
            @Override
            public void changed(javafx.beans.value.ObservableValue<? extends Scene> obs, Scene old, Scene neo)
            {
                if (neo != parking.getScene())
                {
                    _webView.sceneProperty().removeListener(this);
                    parking.close();
                    if (_parking == parking)
                    {
                        _parking = null;
                    }
                }
            }
        });
        _parking = parking;
    }

    @Override
    public Bitmap bitmap()
    {
        return Fx.call(() ->
        {
            parkIfViewless();
            Bounds bounds = _webView.getLayoutBounds();
            int width = (int) Math.ceil(bounds.getWidth());
            int height = (int) Math.ceil(bounds.getHeight());
            if (width < 1 || height < 1)
            {
                return new Bitmap(1, 1, new int[1]);
            }

            SnapshotParameters parameters = new SnapshotParameters();
            parameters.setFill(_settings.isTransparentBackgroundEnabled() ? Color.TRANSPARENT : Color.WHITE);
            WritableImage image = _webView.snapshot(parameters, null);

            width = (int) image.getWidth();
            height = (int) image.getHeight();
            int[] pixels = new int[width * height];
            image.getPixelReader().getPixels(0, 0, width, height, PixelFormat.getIntArgbInstance(), pixels, 0, width);
            return new Bitmap(width, height, pixels);
        });
    }

    @Override
    public boolean isClosed()
    {
        return _closed;
    }

    @Override
    public void close()
    {
        synchronized (this)
        {
            if (_closed)
            {
                return;
            }
            _closed = true;
        }
        Fx.run(() ->
        {
            // Closing here only blanks the page and drops the console registration; the WebView
            // itself lives on, whereas the engine's close disposes of the native browser behind
            // it.
            _webView.getEngine().load("about:blank");
            BY_VIEW.remove(_webView);
            if (null != _parking)
            {
                _parking.close();
                _parking = null;
            }
        });
        _keepAlive.clear();
        _events.fire(new FrameDeleted(_mainFrame));
        _events.fire(new BrowserClosed(this));
    }

    private void checkOpen()
    {
        if (_closed)
        {
            throw new IllegalStateException("The browser is closed.");
        }
    }

    private Object toJava(Object value)
    {
        if (value instanceof JSObject)
        {
            return new JsObject((JSObject) value, _keepAlive);
        }
        // WebView answers an undefined result with the string "undefined", so a script that really
        // returns the string "undefined" also gives null in this stub, unlike the engine, which
        // keeps that string.
        if ("undefined".equals(value))
        {
            return null;
        }
        return value;
    }

    private final class MainFrame implements Frame
    {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T executeJavaScript(String script)
        {
            checkOpen();
            return (T) Fx.call(() ->
            {
                try
                {
                    return toJava(_webView.getEngine().executeScript(script));
                }
                catch (JSException scriptError)
                {
                    // the engine answers a script that fails with no result
                    return null;
                }
            });
        }

        @Override
        public Optional<Document> document()
        {
            checkOpen();
            return Fx.call(() ->
            {
                Object document = _webView.getEngine().executeScript("document");
                return document instanceof JSObject ? Optional.of(new Document((JSObject) document))
                    : Optional.<Document>empty();
            });
        }

        @Override
        public String html()
        {
            checkOpen();
            Object html = Fx.call(() -> _webView.getEngine()
                .executeScript("document.documentElement ? document.documentElement.outerHTML : ''"));
            return null == html ? "" : String.valueOf(html);
        }
    }

    private final class NavigationImpl implements Navigation
    {
        @Override
        public void loadUrl(String url)
        {
            checkOpen();
            Fx.run(() -> _webView.getEngine().load(url));
        }

        @Override
        public void loadUrlAndWait(String url)
        {
            checkOpen();
            Worker.State state;
            if (Platform.isFxApplicationThread())
            {
                state = loadOnFxThread(url);
            }
            else
            {
                CompletableFuture<Worker.State> done = new CompletableFuture<>();
                Fx.run(() -> startLoad(url, done));
                try
                {
                    state = done.get(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                }
                catch (TimeoutException te)
                {
                    throw new NavigationException("Timed out loading: " + url, te);
                }
                catch (InterruptedException ie)
                {
                    Thread.currentThread().interrupt();
                    throw new NavigationException("Interrupted loading: " + url, ie);
                }
                catch (ExecutionException ee)
                {
                    throw new NavigationException("Failed to load: " + url, ee.getCause());
                }
            }
            if (state == Worker.State.FAILED)
            {
                throw new NavigationException("Failed to load: " + url,
                    Fx.call(() -> _webView.getEngine().getLoadWorker().getException()));
            }
        }

        /**
         * On the JavaFX thread the wait runs a nested event loop, so the page can load meanwhile.
         * Where no nested loop may start (during layout or an animation) the load is only started.
         */
        private Worker.State loadOnFxThread(String url)
        {
            CompletableFuture<Worker.State> done = new CompletableFuture<>();
            if (!Platform.canStartNestedEventLoop())
            {
                startLoad(url, done);
                // Unless the load ended at once (the worker was already in an end state), this
                // gives RUNNING, which is not FAILED, so loadUrlAndWait returns before the page
                // has loaded; the engine's loadUrlAndWait blocks until the main frame has loaded.
                return done.getNow(Worker.State.RUNNING);
            }

            final Object key = new Object();
            PauseTransition timeout = new PauseTransition(Duration.seconds(LOAD_TIMEOUT_SECONDS));
            timeout.setOnFinished(event -> done.complete(null));
            startLoad(url, done);
            if (!done.isDone())
            {
                // The nested loop ends when the load ends or when the pause fires and completes
                // the future with null. That null is what tells a timeout apart from a real end
                // state below.
                done.thenRun(() -> Platform.exitNestedEventLoop(key, null));
                timeout.play();
                Platform.enterNestedEventLoop(key);
                timeout.stop();
            }
            Worker.State state = done.getNow(null);
            if (null == state)
            {
                throw new NavigationException("Timed out loading: " + url);
            }
            return state;
        }

        private void startLoad(String url, CompletableFuture<Worker.State> done)
        {
            WebEngine engine = _webView.getEngine();
            engine.load(url);
            Worker<Void> worker = engine.getLoadWorker();
            if (isEnd(worker.getState()))
            {
                done.complete(worker.getState());
                return;
            }
            worker.stateProperty().addListener(new ChangeListener<Worker.State>()
            {
                @Override
                public void changed(javafx.beans.value.ObservableValue<? extends Worker.State> obs,
                                    Worker.State old, Worker.State neo)
                {
                    if (isEnd(neo))
                    {
                        worker.stateProperty().removeListener(this);
                        done.complete(neo);
                    }
                }
            });
        }

        private boolean isEnd(Worker.State state)
        {
            return state == Worker.State.SUCCEEDED || state == Worker.State.FAILED
                || state == Worker.State.CANCELLED;
        }
    }

    private final class Settings implements BrowserSettings
    {
        private volatile boolean _transparent = false;

        @Override
        public void enableTransparentBackground()
        {
            _transparent = true;
            Fx.run(() -> _webView.setPageFill(Color.TRANSPARENT));
        }

        @Override
        public boolean isTransparentBackgroundEnabled()
        {
            return _transparent;
        }
    }

    /**
     * Whether files may be dragged onto the page; WebView always takes them, so this is a flag.
     */
    public static final class DragAndDropState
    {
        private volatile boolean _enabled = true;

        public void enable()
        {
            _enabled = true;
        }

        public void disable()
        {
            _enabled = false;
        }

        public boolean isEnabled()
        {
            return _enabled;
        }
    }
}
