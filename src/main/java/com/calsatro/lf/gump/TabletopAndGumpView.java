/*
 * Stacks the tabletop map content, a heads-up display, an optional touch overlay and gump frames
 * in one layered pane, and drives embedded browser panels whose floor, overlay and weather pages
 * are turned into images. The constructor reads preferences, builds the panels, adds the children
 * and starts a fixed-rate loop of about 30 ticks a second on a pooled thread. Each tick updates
 * the map view's main image, and when video is shown and the timer is not paused it first re-runs
 * sizing on the event thread. Resizes and the toggle methods only set flags; sizeTabletopContent
 * consumes them to load or reload the browser URLs. Gump requests go from demandGump or toggleGump
 * to demandFrame, which adds, raises or docks a frame and then renumbers the frame layers.
 */
package com.calsatro.lf.gump;

import bibliothek.gui.dock.common.ColorMap;

import com.ralvavia.temp_extraction.common.jxbrowser.JxBrowserSwingBasicPanel;
import com.evrenix.util.XugglerRTMP;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.actioncard.ActionCardGump;
import com.calsatro.d20.common.decision.DecisionGump;
import com.calsatro.d20.common.extensions.web.WebExtensionsGump;
import com.calsatro.d20.common.map.MapViewHUD;
import com.calsatro.d20.common.util.VolatileImageHandler;
import com.lorbenix.common.logging.LoggingManager;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.view.swing.graphics.BitmapImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.metal.MetalLookAndFeel;

import mdlaf.MaterialLookAndFeel;
import mdlaf.themes.JMarsDarkTheme;

import org.apache.log4j.Logger;

public final class TabletopAndGumpView extends JLayeredPane {
  private final AbstractApp _app;
  
  private final JComponent _tabletopContent;
  
  private static final Logger logger = Logger.getLogger(TabletopAndGumpView.class);
  
  /**
   * Z-order slots for the pane's children, where a higher number paints above a lower one. Gump
   * frames are not placed in a fixed slot; demandFrame puts them one above highestLayer(), so with
   * the HUD present at 2000 a new frame lands at 2001 or higher.
   */
  private static final Integer
    BACKGROUND_LAYER = new Integer(0),
    BROWSER_LAYER    = new Integer(100),
    MAP_LAYER        = new Integer(200),
    OVERLAY_LAYER    = new Integer(300),
    WEATHER_LAYER    = new Integer(400),
    GUMP_LAYER       = new Integer(500),
    TUIO_LAYER       = new Integer(1000),  
    HUD              = new Integer(2000);
  
  private final JxBrowserSwingBasicPanel      _browserFloorContent;
  /**
   * The floor view's image is drawn either directly through getBrowserImage or through
   * _browserFloorHanlder, which is created lazily in renderGraphicsToHandler and paints through
   * drawFloorImage.
   */
  private final BrowserView                   _browserFloorView;
  private BufferedImage _browserFloorImage;
  private VolatileImageHandler                _browserFloorHanlder;
  
  //------------------------------------------------
  //  Weather Overlays
  //------------------------------------------------
  private final JxBrowserSwingBasicPanel      _browserWeatherContent;
  private final BrowserView                   _browserWeatherView;
  private BufferedImage  _browserWeatherImage;
  
  private final JxBrowserSwingBasicPanel      _browserOverlayContent;
  private final BrowserView                   _browserOverlayView;
  private BufferedImage  _browserOverlayImage;
  //------------------------------------------------
  
  private final ArrayList<TabletopGumpActivityListener> _listeners;
  
  /**
   * The loop task reads these two flags on the loop pool thread, while pauseTimer and unpauseTimer
   * set them from the timer pool.
   */
  private boolean   _timerPaused;
  private boolean   _showVideo;
  private Dimension _lastSize;
  private Dimension _floorSize;
  /**
   * Stays false until the first sizeTabletopContent call initialises the floor bridge; startTimer
   * and pauseTimer poll it once a second.
   */
  private boolean   _browserLoaded;
  /**
   * _browserRefreshURL gates every reload in sizeTabletopContent. The three per-layer flags choose
   * which browser reloads, and each is cleared only once its layer has been handled.
   */
  private boolean   _browserRefreshURL, _browserRefreshFloorURL, _browserRefreshOverlayURL, _browserRefreshWeatherURL;
  private boolean   _browserForcedRefresh;
  private boolean   _browserFirst;
  private boolean   _browserContentMute;
  private boolean   _browserWeatherMute;
  
  private ScheduledExecutorService        loopService;
  private ScheduledExecutorService        timerService;

  /**
   * Divisor for the floor browser's render width, read from the "videoQuality" preference and
   * falling back to 2.
   */
  private int                             _quality = 2;

  /**
   * Always created, but it is attached to the pane only when the app has a TUIO client;
   * sizeTabletopContent resizes it either way.
   */
  private TuioOverlayComponent _tuioPanel;
  private MapViewHUD _headsUpDisplay;

  /**
   * The gump most recently passed through demandGump, returned by accessActiveGump.
   */
  private TabletopGump _activeGump;

  /**
   * The look and feel last applied, which toggleMaterialTheme compares with the current
   * preference.
   */
  private boolean _useMaterialTheme = false;
  
  public TabletopAndGumpView(AbstractApp app, JComponent tabletopContent) {
    _app = app;

    //Turn on if the experimental UI is set in the preferences
    _useMaterialTheme= _app.accessPreferences().accessBoolean("enableExperimentalUI");
    
    setBackground(Color.BLACK);
    
    // Both pools are looked up by name from the Rules singleton. The loop and timer tasks below
    // run on these threads, not on the Swing event thread.
    loopService  = Rules.getInstance().getScheduledThreadPool("loopService", null);
    timerService = Rules.getInstance().getScheduledThreadPool("timerService", null);
    
    _showVideo   = false;
    
    //------------------------------------------------
    // If the video quality preference can't be read, store and use 2
    try {
      // The cast unboxes an Integer. A null value or any other boxed type throws, and the catch
      // then stores 2 in the preferences and saves them.
      _quality = (int)_app.accessPreferences().accessObject("videoQuality");
    } catch (Exception e) {
      _app.accessPreferences().assignObject("videoQuality", 2);
      _app.savePreferences();

      _quality = 2;
    }
    //------------------------------------------------

    
    _browserLoaded             = false;
    _browserRefreshURL         = false;
    _browserRefreshFloorURL    = false;
    _browserRefreshOverlayURL  = false;
    _browserRefreshWeatherURL  = false;
    _browserForcedRefresh      = false;
    _browserContentMute        = false;
    _browserWeatherMute        = false;
    _browserFirst              = false;

    _tabletopContent = tabletopContent;
    
    _listeners = new ArrayList<TabletopGumpActivityListener>();
    
    setLayout( null );
    
    // sizeTabletopContent compares the pane's size against this value, so the first resize to any
    // other size resizes every layer.
    _lastSize = tabletopContent.getSize();
    
    // Starting floor size only; setFloorSize and getFloorImage replace it later.
    _floorSize = new Dimension(480, 260);
    //------------------------------------------------
    _browserFloorContent = new JxBrowserSwingBasicPanel(true, _floorSize);
        
    _browserFloorView = _browserFloorContent.getView();
    _browserFloorView.setOpaque( false );
    
    // Only the tabletop content is added from the browser side; the browser panels are never added
    // to this pane here, and their content leaves through the image getters below.
    add( _tabletopContent, MAP_LAYER );
    
    //------------------------------------------------
    _browserOverlayContent = new JxBrowserSwingBasicPanel(false, _floorSize);
    _browserOverlayView    = _browserOverlayContent.getView();
    
    // The overlay and weather panels start hidden. Their image getters show them only while the
    // map has a matching URL.
    _browserOverlayContent.setVisible( false );
    _browserOverlayView.setVisible( false );
    
    // A fully transparent background together with setOpaque(false) lets page content blend over
    // the layers beneath it.
    _browserOverlayView.setBackground( new Color( 0, 0, 0, 0 ) );
    _browserOverlayView.setOpaque( false );
    //------------------------------------------------
    
    //------------------------------------------------
    _browserWeatherContent = new JxBrowserSwingBasicPanel(false, _lastSize);
    // Unlike the floor and overlay panels, the weather panel is sized to the tabletop's size at
    // construction rather than to _floorSize.
    _browserWeatherView    = _browserWeatherContent.getView();
    
    _browserWeatherContent.setVisible( false );
    _browserWeatherView.setVisible( false );
    
    _browserWeatherView.setBackground( new Color( 0, 0, 0, 0 ) );
    _browserWeatherView.setOpaque( false );
    //------------------------------------------------
    
    _headsUpDisplay = new MapViewHUD(this);
    // The HUD takes slot 2000, above every fixed layer except gump frames added later above it.
    add( _headsUpDisplay, HUD );
    
    //------------------------------------------------
    tabletopContent.setFocusable(true);
    // Makes the tabletop content focusable and asks for focus, so key input reaches it after
    // construction.
    tabletopContent.setRequestFocusEnabled(true);
    tabletopContent.grabFocus();
    tabletopContent.requestFocusInWindow();
    tabletopContent.setVisible(true);
    
    _tuioPanel = new TuioOverlayComponent();
    // The listener is registered and the connection opened only when a client exists, and only
    // then is the overlay added at TUIO_LAYER.
    if (app.accessTuioClient() != null) {
      System.out.println("TUIO is active");
      app.accessTuioClient().addTuioListener(_tuioPanel);
      app.accessTuioClient().connect();
      this.add(_tuioPanel, TUIO_LAYER);
    } else {
      System.out.println("TUIO is NOT active");
    }
    //------------------------------------------------
    
    addComponentListener( new LayoutResizer() );
    
    // The loop creates the encoder lazily behind a null check. The loop fields declared below are
    // still initialised before this constructor body runs, because Java field initialisers always
    // run first.
    _xugglerRTMP = null;
    
    //Start at 30fps or 33ms
    startLoop(1000/30);
    
  } // TabletopAndGumpView( [args] ) {...}
  
  /**
   * Schedules one repeating tick every `time` milliseconds, starting at once; the constructor
   * passes 1000/30, which integer division makes 33. Each call adds another repeating task.
   */
  public void startLoop(int time) {
    
    Runnable runnable = new Runnable() {
      public void run() {
        // Video streaming is switched off on every tick
        _useVideoStreamer = false;
        
        // Builds the encoder once, and only while it is still null, then starts screen recording
        // and the audio stream.
        if (_useVideoStreamer) {
          if (_xugglerRTMP == null) {
            logger.warn("[XUGGLER] STARTING VIDEO ENCODING");
            _xugglerRTMP = new XugglerRTMP();
            XugglerRTMP.ScreenRecorder.start();
            _xugglerRTMP.startStreamWithAudio();
            
          }
        }
        
        
        // Every 60 ticks, about 1980 ms at 33 ms per tick, the FPS is logged when the "showFPS"
        // preference is on, and the map view's counter is reset along with this one.
        if (_loopCounter >= 60) {
          if (_app.accessPreferences().accessBoolean("showFPS")) {
            logger.warn("FPS: " + _app.accessMapView().getFPS());
          }
          
          _app.accessMapView().resetFPS();
          _loopCounter = 0;
        }
        
        _loopCounter++;
          
        try {
          // invokeAndWait blocks this pool thread until sizing has finished on the event thread;
          // only then is the buffer dirtied, the image rebuilt and a repaint requested. The catch
          // keeps an exception from ending the task, since a scheduled fixed-rate task that throws
          // gets no further runs.
          if (_showVideo && !_timerPaused) {
            //Resize needs to be triggered to update the scale
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                sizeTabletopContent();
              }
            });
            _app.accessMapView().makeBufferDirty();
            _app.accessMapView().updateMainImage();
            _app.accessMapView().repaint();
          } else {
            _app.accessMapView().updateMainImage();
          }
        }catch (Exception e) {
          
        }
        
      }
    };
    
    // With a fixed rate, a tick that overruns makes the next ones start late; the executor never
    // runs two of them at the same time.
    loopService.scheduleAtFixedRate(runnable, 0, time, TimeUnit.MILLISECONDS);
    
  }
  
  /**
   * Counts ticks between FPS reports; it is reset to 0 once it reaches 60.
   */
  private int                             _loopCounter = 0;
  private XugglerRTMP                     _xugglerRTMP;
  public  boolean                         _useVideoStreamer = false;
  
  /**
   * Starts a once-a-second check one second from now. If the browser has not loaded, pauseTimer
   * re-arms the check every second until it has, and then the timer is unpaused.
   */
  public void startTimer() {
    
    Runnable runnable = new Runnable() {
      public void run() {
        if (!_browserLoaded) {
          pauseTimer();
        } else {
          unpauseTimer();
        }
      }
    };
    
    //One second delay on the startup
    timerService.schedule(runnable, 1000, TimeUnit.MILLISECONDS);
  }
  
  public void pauseTimer() {
    
    Runnable runnable = new Runnable() {
      public void run() {
        
        if (!_browserLoaded) {
          pauseTimer();
        } else {
          unpauseTimer();
        }
        
      }
    };
    
    // Pausing also hides video, so the loop stops resizing and dirtying the buffer. unpauseTimer
    // does not turn video back on; setShowVideo must do that.
    _timerPaused = true;
    _showVideo = false;
    
    //Checks again after one second whether the browser has loaded
    timerService.schedule(runnable, 1000, TimeUnit.MILLISECONDS);
    
  }
  
  public void unpauseTimer() {
    
    //Takes effect on the next tick
    _timerPaused = false;
    
  }
  
  public boolean isPaused() {
    return _timerPaused;
  }
  
  
  public void setShowVideo(boolean v) {
    _showVideo = v;
  }
  
  public boolean isShowVideo() {
    return _showVideo;
  }

  public boolean isUseMaterialTheme() {
    return _useMaterialTheme;
  }
  public void toggleMaterialTheme() {
    // The preference is read again here, so the theme follows the stored value rather than
    // flipping the current one.
    final boolean useMaterialTheme = _app.accessPreferences().accessBoolean("enableExperimentalUI");
    // The preference is compared with the last applied value. When they match, the look
    // and feel is left untouched.
    if (_useMaterialTheme == useMaterialTheme) {
      return;
    }
    _useMaterialTheme = useMaterialTheme;
    
    if ( useMaterialTheme ) {
      try {
        // UIManager.setLookAndFeel applies to components created afterwards; existing components
        // keep their UI until their delegates are updated.
        UIManager.setLookAndFeel(new MaterialLookAndFeel());
        MaterialLookAndFeel.changeTheme(new JMarsDarkTheme());
        
      } catch (UnsupportedLookAndFeelException e) {
        e.printStackTrace();
      }
      
      
    } else {
      try {
        UIManager.setLookAndFeel(new MetalLookAndFeel());
        
      } catch (UnsupportedLookAndFeelException e) {
        e.printStackTrace();
      }
      
    }
    
  }
  
  public void toggleBrowserLayers() {
    // These toggle methods only set flags. Nothing reloads until sizeTabletopContent runs, and a
    // per-layer flag is acted on only while _browserRefreshURL is also true.
    _browserRefreshURL = true;
  }
  public void toggleForceLayerRefresh() {
    _browserForcedRefresh = true;
  }
  public void toggleBrowserFloorLayer() {
    _browserRefreshFloorURL = true;
  }
  public void toggleBrowserOverlayLayer() {
    _browserRefreshOverlayURL = true;
  }
  public void toggleBrowserWeatherLayer() {
    _browserRefreshWeatherURL = true;
  }
  public void toggleMuteAllBrowserLayers() {
    // Both mute flags flip together, so their values stay equal if they start equal; the mask
    // overlay of the current map is then reset with its UIN.
    _browserContentMute = !_browserContentMute;
    _browserWeatherMute = !_browserWeatherMute;

    // force the issue
    _app.resetMaskOverlay( _app.accessMapView().accessMap().getUIN(), true );
  }
  
  public void setFloorSize( Dimension s )
  {
    _floorSize = s;
  }
  
  //------------------------------------------------
  //  Browser Content (Map Layer)
  //------------------------------------------------
  public BufferedImage getBrowserImage(Dimension newSize) {
    // A null or empty map URL hides the floor view and returns a blank transparent image
    // one-eighth the size, for example 100x75 for 800x600; both sides must therefore be at least
    // 8, or the BufferedImage constructor rejects a zero size.
    if (_app.accessMapView().accessMap().peekURL() == null || _app.accessMapView().accessMap().peekURL().isEmpty()) {
      _browserFloorView.setVisible(false);
      
    } else {
      _browserFloorView.setVisible(true);
      
      // The panel and the browser are both resized to the requested size before the bitmap is
      // copied, so the returned image matches newSize.
      _browserFloorContent.setSize(newSize);
      
      _browserFloorView.getBrowser().resize( newSize.width, newSize.height );
      
      _browserFloorImage = BitmapImage.toToolkit( _browserFloorView.getBrowser().bitmap() );
      return _browserFloorImage;
      
    }
    
    return new BufferedImage( newSize.width / 8, newSize.height / 8, BufferedImage.TYPE_INT_ARGB);
    
  }

  public MapViewHUD getHUD() {
    return this._headsUpDisplay;
  }

  public void setHUD(MapViewHUD hud) {
    this._headsUpDisplay = hud;
  }
  
  /**
   * Stores the requested size before drawing, so that drawFloorImage reads it as _floorSize. The
   * handler is built only on the first call, so it keeps the width and height it had then.
   */
  public VolatileImage getFloorImage(Graphics2D g2, Dimension newSize) {
    _floorSize = newSize;
    renderGraphicsToHandler(g2);
    
    return _browserFloorHanlder.getImage();
  }
  
  
  public void renderGraphicsToHandler(Graphics2D g2) {
    if (this._browserFloorHanlder == null) {
      this._browserFloorHanlder = new VolatileImageHandler(this, _floorSize.width, _floorSize.height, true, this::drawFloorImage);
    }
    
    this._browserFloorHanlder.draw(g2, 0, 0);
  }
    
  public void drawFloorImage(Graphics2D g2) {
    Dimension newSize = _floorSize;
    
    if (_app.accessMapView().accessMap().peekURL() == null || _app.accessMapView().accessMap().peekURL().isEmpty()) {
      _browserFloorView.setVisible(false);
    }
      
    // Pixels per cell, capped at 50.
    double ppc = (double )Math.min(_app.accessMapView().accessState().getPixelsPerCell(), 50);
    
    try {
      _quality = (int)((double)_app.accessPreferences().accessObject("videoQuality"));
      
    } catch (Exception e) {
      _quality = 2;
    }
    
    // The stored quality is overridden; the browser always renders at full quality
    _quality = 1;
    
    // With _quality at 1 this is max(1920, width), and the height keeps the aspect ratio with a
    // floor of 1920. For 1280x720: w = 1920, 1920*720/1280 = 1080, so h = 1920. A zero width
    // divides by zero here.
    int w = Math.max( 1920, newSize.width  / _quality );
    int h = Math.max( 1920, w * newSize.height / newSize.width );
    
    _browserFloorView.setSize(newSize);
    
    // The browser renders at the large size and is then smoothly scaled down to newSize, so the
    // page is drawn at a higher resolution than it is shown.
    _browserFloorView.getBrowser().resize(w, h);
    _browserFloorImage = BitmapImage.toToolkit(_browserFloorView.getBrowser().bitmap());
    
    Image tmp = _browserFloorImage.getScaledInstance(newSize.width, newSize.height, Image.SCALE_SMOOTH);
    // getScaledInstance yields a plain Image, so it is copied into an ARGB BufferedImage before
    // being drawn at the origin of the caller's graphics.
    _browserFloorImage = new BufferedImage(newSize.width, newSize.height, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g2d = _browserFloorImage.createGraphics();
    g2d.drawImage(tmp, 0, 0, null);
    g2d.dispose();
    g2.drawImage(_browserFloorImage, 0, 0, null);
  }
      
  
  public BrowserView getBrowserFloorView() {
    // Besides returning the view, this resizes both the view and its browser to the current
    // _floorSize.
    _browserFloorView.setSize(_floorSize);
    
    _browserFloorView.getBrowser().resize(_floorSize.width, _floorSize.height);
    
    return _browserFloorView;
  }
  
  
  //------------------------------------------------
  //  Weather Overlays
  //------------------------------------------------
  public BufferedImage getWeatherBrowserImage(Dimension newSize) {
    // Same pattern as the floor image, keyed on the weather URL: a blank image at one-eighth size
    // when there is none, otherwise a copy of the resized browser's bitmap.
    if (_app.accessMapView().accessMap().peekWeatherURL() == null || _app.accessMapView().accessMap().peekWeatherURL().isEmpty()) {
      _browserWeatherView.setVisible(false);
      
    } else {
      _browserWeatherView.setVisible(true);
      
      _browserWeatherContent.setSize(newSize);
      
      _browserWeatherView.getBrowser().resize( newSize.width, newSize.height );

      _browserWeatherImage = BitmapImage.toToolkit( _browserWeatherView.getBrowser().bitmap() );
      return _browserWeatherImage;
    
    }
    
    return new BufferedImage( newSize.width / 8, newSize.height / 8, BufferedImage.TYPE_INT_ARGB);
  }
  //------------------------------------------------
  
  
  
  //------------------------------------------------
  //  Browser Overlays
  //------------------------------------------------
  public BufferedImage getOverlayBrowserImage(Dimension newSize) {
    // Same pattern keyed on the overlay URL; a shown overlay view also gets its panel resized to
    // newSize first.
    if (_app.accessMapView().accessMap().peekOverlayURL() == null || _app.accessMapView().accessMap().peekOverlayURL().isEmpty()) {
      _browserOverlayView.setVisible(false);
    } else {
      _browserOverlayView.setVisible(true);
      
      _browserOverlayContent.setSize(newSize);

      _browserOverlayView.getBrowser().resize( newSize.width, newSize.height );

      _browserOverlayImage = BitmapImage.toToolkit( _browserOverlayView.getBrowser().bitmap() );
      return _browserOverlayImage;
    }
    
    return new BufferedImage( newSize.width / 8, newSize.height / 8, BufferedImage.TYPE_INT_ARGB);
}
  //------------------------------------------------
  
  public AbstractApp accessApp() {
    return _app;
  }
  
  public void addTabletopGumpActivityListener( TabletopGumpActivityListener listener ) {
    _listeners.add( listener );
  }

  
  public void notifyListenersGumpAdded( TabletopGump addedGump ) {
    // Listeners are called synchronously, in the order they were added.
    for(TabletopGumpActivityListener listener : _listeners)
      listener.recognizeGumpAdded( addedGump );
  }

  
  public void notifyListenersGumpRemoved( TabletopGump removedGump ) {
    for(TabletopGumpActivityListener listener : _listeners)
      listener.recognizeGumpRemoved( removedGump );
  }
  
  public void routeMouseEvent(MouseEvent me) {
    // Lets another component feed a mouse event through this pane's own processing, so this pane's
    // mouse listeners receive it.
    processMouseEvent(me);
  }

  
  public void removeGumpFrame( TabletopGumpFrame frame ) {
    // The frame is marked inactive and non-floating before it leaves the pane, and the repaint
    // clears its old area.
    frame.assignActive( false );
    frame.assignFloating(false);
    if ( frame != null )
      remove( frame );
    repaint();
  }  
  
  public boolean demandFrame( TabletopGumpFrame frame ) {
    return demandFrame( frame, true );
  }
  
  
  /**
   * @return TRUE if the GUMP Frame was actually demanded from a 'state of disuse', i.e. not just layered upon.
   */
  public boolean demandFrame( TabletopGumpFrame frame, boolean activate ) {
    // Outcomes by case. Action-card and decision gumps always stay on the tabletop: they are added
    // one above the highest layer if absent, or raised if not already topmost. Other frames that
    // are off the tabletop and not pop-outs are added the same way. A pop-out that is not floating
    // becomes floating and is wrapped in a dockable. A frame below the top layer is raised unless
    // it is a pop-out with a dockable. A frame already topmost only gets a repaint. Example: with
    // the HUD at 2000, a new frame goes to 2001.
    boolean fresh = false;
    int highestLayer = highestLayer();
    if (  _app.accessPreferences().accessBoolean("enableVerboseDispatchLogging") )
      logger.warn( "[demandFrame] loading gump " +  frame.accessActiveGump().accessTitle() );
    if ( frame.accessActiveGump() instanceof ActionCardGump  || frame.accessActiveGump() instanceof DecisionGump ) {
      if (  !frame.isOnTabletop() ) {
        add( frame, new Integer(highestLayer+1) );
        validate();
        fresh = true;
      } else {
        if ( getLayer( frame ) != highestLayer ) {
          setLayer ( frame, highestLayer+1 );
          conserveLayers();
          frame.accessActiveGump().activate();
        }
      }
    
    }
    else if ( !frame.isOnTabletop() && !frame.isPopout() ) {
      frame.assignFloating( false);
      add( frame, new Integer(highestLayer+1) );
      validate();
      fresh = true;
    } else if ( frame.isPopout() && !frame.isFloating() ) {
      frame.assignFloating(true);
      AbstractApp.SingleGumpDockable dockable = createFrame(frame);
      frame.assignDockable(dockable);
      validate();
      fresh = true;
    } else if ( getLayer( frame ) != highestLayer ) {
        if ( frame.isPopout() ) {
          if ( frame.accessDockable() != null) {
            validate();
            // A pop-out that already has a dockable is not moved in the pane; the call only
            // revalidates and reports the frame as freshly demanded.
            fresh  = true;
          } else {
            frame.assignFloating( false);
            setLayer ( frame, highestLayer+1 );
            conserveLayers();
            frame.accessActiveGump().activate();
          }
        } else {
          frame.assignFloating( false);
          setLayer ( frame, highestLayer+1 );
          conserveLayers();
          frame.accessActiveGump().activate();
        }
    }
    repaint();
    return fresh;
  }

 
  public static AbstractApp.SingleGumpDockable createFrame(TabletopGumpFrame gumpFrame) {
    TabletopGump gump = gumpFrame.accessActiveGump();
    AbstractApp app   = Rules.getInstance().getAbstractApp();
    AbstractApp.SingleGumpDockable dockable = null;
    
    // The lookup uses the gump title. A new panel is created only when none is found, and a gump
    // titled "All" gets a panel named "Game Log".
    dockable = (AbstractApp.SingleGumpDockable) app.accessDockabelController().getSingleDockable( gump.accessTitle() );
    
    if ( dockable == null ) {
      if ( gump.accessTitle().equals( "All" ) ) {
        dockable  = app.accessPanelFactory().createPanel( "Game Log", gump );
      } else {
        dockable = app.accessPanelFactory().createPanel(  gump.accessTitle(), gump );
      }
      app.accessDockabelController().addDockable( dockable );
    }
    
    ColorMap map = dockable.getColors();
    // The classic title and minimized colours are set only when the experimental UI preference is
    // off; otherwise the dockable keeps the colours it already has.
    if( !Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableExperimentalUI") ) {
      map.setColor("title.foreground",    D20LF.C.Tint.dark());
      map.setColor("title.background",    D20LF.C.Tint.gumpBG());
      
      map.setColor("minimized.foreground", D20LF.C.Tint.dark());
      map.setColor("minimized.background", D20LF.C.Tint.gumpBG());
    }
    
    dockable.setCloseable(true);
    dockable.setResizeLocked( false );
    dockable.setVisible( true );
    
    return dockable;
  }

  public void persistFrames() {
    // Does nothing unless the "useDockableUI" preference is on. Web extension gumps are skipped;
    // every other gump's frame is asked to persist itself.
    if ( ! _app.accessPreferences().accessBoolean("useDockableUI") ) return;

    ArrayList<TabletopGump> allGumps = _app.accessMenu().accessAllGumps();
    for(TabletopGump existingGump : allGumps) {
      
      if ( existingGump instanceof WebExtensionsGump ) continue;
      
      TabletopGumpFrame existingFrame = existingGump.accessFrame( this );
      existingFrame.persistFrame();
    }
  }

  public boolean isFrameTopmost(TabletopGumpFrame frame) {
    // True whenever the frame shares the highest layer in use, even if another child sits on the
    // same layer.
    int layer = getLayer(frame);
    return layer == highestLayer();
  }

  /**
   * <p>SEE ALSO {@link #retrieveGump(GumpRetrieverStrategy)} for more advanced capabilities!</p>
   * 
   * @param gumpClazz The type of Gump to retrieve.
   * @return NULL if nothing found. Does nothing to bring the found Gump into view (including to front)!
   */
  public TabletopGump retrieveGump(final Class<? extends TabletopGump> gumpClazz) {
    // Accepts every instance of the requested class and leaves the choice among them to the menu's
    // strategy-based lookup.
    class Fido implements GumpRetrieverStrategy {
      public boolean wantsGump(TabletopGump gump) {
        return true;
      }
      
      public Class[] allowedGumps() {
        return new Class[]{gumpClazz};
      }
    }
    
    return retrieveGump(new Fido());
  }

  /**
   * @return NULL if no matching, accepted Gump Instances found. Does nothing to bring the found Gump into view (including to front)!
   */
  public TabletopGump retrieveGump(GumpRetrieverStrategy strategy) {
    return _app.accessMenu().retrieveGump(strategy);
  }
  
  private static boolean sameGroup(String group, TabletopGump existingGump) {
    // The && stops the cast for non-groupable gumps. group must be non-null whenever any existing
    // gump is groupable, since equals is called on it.
    return (existingGump instanceof GroupableGump) && group.equals(((GroupableGump)existingGump).defineGroup());
  }
  
  public void demandGump( TabletopGump gump ) {
    demandGump(gump, true);
  }
  
  public void supplyGump( TabletopGump gump ) {
    // Differs from demandGump only in toFront, which matters only when the gump joins an existing
    // group frame as a tab.
    demandGump(gump, false);
  }
  
  /**
   * Toggle GUMP. If it is on the tabletop and topmost, close it; otherwise bring it into view.
   * @param gumpClazz The type of Gump to toggle.
   * @return FALSE if no such Gump is currently available.
   */
  public boolean toggleGump( Class<? extends TabletopGump> gumpClazz ) {
    TabletopGump gump = retrieveGump(gumpClazz);
    return toggleGump(gump);
  }
  
  public boolean toggleGump( TabletopGump gump ) {
    if ( null != gump ) {
      // A gump shown on the tabletop and topmost is closed; otherwise it is demanded, which adds
      // or raises its frame. A null gump, such as a class with no instance, produces a system
      // message and a hint and returns false.
      TabletopGumpFrame frame = gump.accessFrame( _app.accessTabletop() );
      if ( frame.isOnTabletop() && isFrameTopmost( frame ) )
        frame.selfDestruct();
      else
        demandGump(gump);
      return true;
    }else {
      _app.displaySystemMessage("The requested Window is not currently relevant.");
      _app.triggerHint( "gump_not_yet_relevant" );
      
      return false;
    }
  }
  public boolean closeGump( TabletopGump gump ) {
    if ( null != gump ) {
      // Closes through the frame's self-destruct. A null gump gets the same message, hint and
      // false result as toggleGump.
      TabletopGumpFrame frame = gump.accessFrame( _app.accessTabletop() );
      frame.selfDestruct();
    return true;
    }else {
      _app.displaySystemMessage("The requested Window is not currently relevant.");
      _app.triggerHint( "gump_not_yet_relevant" );
      
      return false;
    }
  }
  
  private void demandGump(TabletopGump gump, boolean toFront) {
    // A null gump is logged with a stack trace and otherwise ignored.
    if ( null == gump ) {
      LoggingManager.severe(TabletopAndGumpView.class, "Ignoring attempt to demand null gump", new Exception("stack trace marker"));
      return;
    }
    
    TabletopGumpFrame frame = null;
    boolean requestFocus = false;
    
    //  [Vector#1] Check Active Gumps for a Group match. If so, move frame to it as active tab
    if ( gump instanceof GroupableGump ) {
      GroupableGump groupableGump = (GroupableGump) gump;
      String group = groupableGump.defineGroup();
      
      ArrayList<TabletopGump> allGumps = _app.accessMenu().accessAllGumps();
      
      // If the gump is already listed, its own frame re-demands it and no group search follows.
      for ( TabletopGump existingGump : allGumps )
        if ( gump == existingGump ) {
          TabletopGumpFrame existingFrame = existingGump.accessFrame( this );
          existingFrame.demandGump( existingGump );
          frame = existingFrame;
          break;
        }
      
      // A do-while(false) used as a breakable block: skipped when a frame was found above,
      // otherwise the first gump in the same group takes this gump as a new tab and focus is
      // requested.
      do {
        if ( null != frame )
          break;
        
        for ( TabletopGump existingGump : allGumps )
          if ( sameGroup(group, existingGump) ) {
            TabletopGumpFrame existingFrame = existingGump.accessFrame( this );
            existingFrame.addGump( (GroupableGump) gump, toFront);
            frame = existingFrame;
            requestFocus = true;
            break;
          }
      } while ( false );
    }
    
    //  Demand fully new Frame and requested Gump into View
    if ( null == frame ) {
      // A new frame asks for focus only when the gump had no frame before accessFrame is called.
      requestFocus = !gump.isInFrame();
      frame = gump.accessFrame( this );
    }
    
    // A frame freshly brought into view, as reported by demandFrame, also earns focus.
    boolean fresh = demandFrame( frame );
    if ( ! requestFocus )
      if ( fresh )
        requestFocus = true;
    
    frame.pushGumpAwayFromSafeZones();
    
    // Listeners hear of every demand, including gumps that were already on screen and were only
    // raised.
    notifyListenersGumpAdded( gump );
    
    gump.activate();
    _activeGump = gump;
    frame.assignActive( true );
    
    if ( requestFocus ) {
      // Focus goes only to the component the gump names as primary; a null component means no
      // focus request.
      JComponent comp = gump.declarePrimaryFocus();
      if ( null != comp )
        comp.requestFocus();
    }
  }
  
  public TabletopGump accessActiveGump() {
    return this._activeGump;
  }
  
  private void conserveLayers() {
    // One slot per layer from 0 up to the highest in use, for example 2004 slots when the top
    // layer is 2003.
    TabletopGumpFrame[] gumps = new TabletopGumpFrame[ highestLayer() + 1 ];
    Component[] components = getComponents();
    
    // Visits indexes length-1 down to 0; in a JLayeredPane, index 0 is the frontmost child.
    for ( int i = components.length; i-->0; ) {
      
      // If two frames share a layer, the one at the lower component index is written last and wins
      // the slot; only that frame is renumbered.
      if ( components[i] instanceof TabletopGumpFrame )
        gumps[ getLayer( components[i] ) ] = (TabletopGumpFrame) components[i];
    }
    
    // Each frame found moves to its layer index plus one, so frames at 2001 and 2003 end at 2002
    // and 2004 and keep their order.
    for ( int i = 0; i < gumps.length; i++)
      if ( null != gumps[i] )
        setLayer( gumps[i], (i + 1) );
  }
  
  //----------------------------------------------------
  private class LayoutResizer extends ComponentAdapter {
    /**
     * Runs on every size change of this pane.
     */
    public void componentResized( ComponentEvent ce ) {
      sizeTabletopContent();
    }
  }
  //----------------------------------------------------
  
  public void sizeTabletopContent() {
    Dimension thisSize = getSize();
        
    // Children are resized only when the size has changed; Component.getSize returns a new
    // Dimension, so _lastSize keeps its own copy. The map buffer is then dirtied and refreshed.
    if( _lastSize.width != thisSize.width || _lastSize.height != thisSize.height ){

      _tabletopContent.setSize( thisSize );

      _tuioPanel.setSize( thisSize );
      
      _headsUpDisplay.setSize(thisSize);
      _headsUpDisplay.resizeAreaFixed(thisSize);
      
      _browserFloorContent.setSize( thisSize );
      //------------------------------------------------

      //------------------------------------------------
      _browserWeatherContent.setSize( thisSize );
      //------------------------------------------------

      //------------------------------------------------
      _browserOverlayContent.setSize( thisSize );
      //------------------------------------------------
      
      _lastSize = thisSize;
      
      _app.accessMapView().makeBufferDirty();
      _app.accessMapView().refresh();
      
    }
    
    // On the first call the floor bridge is initialised and a URL refresh is armed, so the floor
    // loads even if no toggle was called.
    if( !_browserLoaded ) {
      //------------------------------------------------
      _browserFloorContent.initBridge( _app, null );
      //------------------------------------------------
  
      _browserLoaded = true;
      _browserRefreshURL = true;
    }
    
    if( _browserRefreshURL ) {
      _browserRefreshURL = false;
      
      //------------------------------------------------
      try {

        
        // The floor reloads only when its flag or a forced refresh is set, and then only if the
        // browser's current URL differs or the refresh is forced. Zoom is disabled on each handled
        // refresh.
        if ( _app.accessMapView().accessMap().peekURL() != null ) {
          if ( _browserRefreshFloorURL || _browserForcedRefresh ) {
            
            //--------------------------------------------------
            String vType = "video/mp4";
            String URI = _app.accessMapView().accessMap().peekURL();
            String URL = "";

            _browserFloorContent.getBrowser().zoom().disable();
            
            //--------------------------------------------------
            if ( !_browserFloorContent.getBrowser().url().equals(URL + URI) || _browserForcedRefresh) {
              // loadUrlAndWait returns once the page has loaded, so the main frame read next holds
              // the new page.
              _browserFloorContent.getBrowser().navigation().loadUrlAndWait(URL + URI);

              // loadUrlAndWait blocks whichever thread calls this method; from the loop that is
              // the event thread, through invokeAndWait.
              Frame frame = _browserFloorContent.getBrowser().mainFrame().get();

              Element element = null;
              System.out.println("01 " + frame.html());

              // Make any video in the page loop and play automatically
              if ( frame.document().get().documentElement().isPresent() ) {
                // Each Optional.get throws if the body or a video element is missing. The outer
                // catch then re-arms _browserRefreshURL while the floor flag stays set; on the
                // retry the URL already matches, so without a forced refresh the load is skipped
                // and the flag is cleared.
                element = frame.document().get().documentElement().get().findElementByCssSelector("body").get();
                element.findElementByCssSelector("video").get().putAttribute("loop", "true");
                element.findElementByCssSelector("video").get().putAttribute("autoplay", "true");
                
              }

              if (element != null) {
                // Writes the body's own markup back into the body, so it is rebuilt from markup
                // that now carries the loop and autoplay attributes.
                _browserFloorContent.getBrowser().mainFrame().get().document().get().documentElement().get().findElementByCssSelector("body").get()
                        .innerHtml(element.innerHtml());
              }
            }

            _browserRefreshFloorURL = false;
          }
        }
        
        // The overlay waits for its page to load; its flag is cleared only if the load did not
        // throw.
        if ( _app.accessMapView().accessMap().peekOverlayURL() != null && _browserRefreshOverlayURL ) {
          
          String URI = _app.accessMapView().accessMap().peekOverlayURL();
          String URL = "";
        
          if ( !_browserOverlayContent.getBrowser().url().equals(URL + URI) || _browserForcedRefresh) {
            
            _browserOverlayContent.getBrowser().navigation().loadUrlAndWait(URL + URI);
            
          }
          _browserRefreshOverlayURL = false;
        }
        
        // The weather URL is used as-is and loaded without waiting, so this call returns before
        // that page has finished.
        if ( _app.accessMapView().accessMap().peekWeatherURL() != null && _browserRefreshWeatherURL ) {
          
          String URL = _app.accessMapView().accessMap().peekWeatherURL();
          
          if ( !_browserWeatherContent.getBrowser().url().equals(URL) || _browserForcedRefresh) {
            _browserWeatherContent.getBrowser().navigation().loadUrl(URL);
            
          }
          
          _browserRefreshWeatherURL = false;
          
        }
      } catch( Exception e ) {
        // Retry on the next call
        _browserRefreshURL = true;
      }
      
      // A forced refresh is used up after one attempt, even when the catch re-armed a retry.
      _browserForcedRefresh = false;
      //------------------------------------------------
    }
  }




  public TabletopGumpPersistModel accessFramesPersistModel() {
    return _app.accessFramesPersistModel();
  }


  public ArrayList<TabletopGumpFrame> accessActiveGumpFrames() {
    // Returns a new list of the gump frames that are children of this pane right now, in component
    // index order.
    ArrayList<TabletopGumpFrame> gumps = new ArrayList<TabletopGumpFrame>();
    
    for ( Component component : getComponents() )
      if( component instanceof TabletopGumpFrame )
      {
        TabletopGumpFrame gump = (TabletopGumpFrame) component;
        gumps.add( gump );
      }
    
    return gumps;
  }


  public void forceGumpsIntoView() {
    for ( Component component : getComponents() )
      if( component instanceof TabletopGumpFrame )
      {
        TabletopGumpFrame gump = (TabletopGumpFrame) component;
        // Asks each frame currently in the pane to move itself back into view.
        gump.forceGumpIntoView();
      }
  }
}
