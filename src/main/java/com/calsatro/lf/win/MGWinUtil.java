/*
 * Static helpers for Swing and AWT windows: sizing and placing windows against the screens,
 * binding keys to buttons or to disposal, resetting drag, tooltip and focus state, and moving
 * points between a component and its ancestors or descendants. The placement methods share
 * getMultiScreenBounds, the smallest rectangle that holds every screen; centerWindow and
 * centerWindowAbove work out a center point and pass it to centerWindowAt, which can clamp to that
 * rectangle. The key binding methods go through findContentPane and bind with
 * WHEN_IN_FOCUSED_WINDOW, so a key fires wherever focus sits inside the window.
 */
package com.calsatro.lf.win;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.lf.SwingSafe;
import com.lorbenix.common.logging.LoggingManager;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.IllegalComponentStateException;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.TransferHandler;

public class MGWinUtil
{
  public static void forceValidate(Component c)
  {
    // getRootPane gives null when c is in no root pane, and then nothing is validated. Otherwise
    // the whole window content is laid out again, not just c.
    Component root = SwingUtilities.getRootPane(c);
    if(root!=null)
      root.validate();
  }

  public static void snapToGrid(JComponent c, int gW, int gH)
  {
    Dimension size = c.getPreferredSize();
    // Both sides round up, so the preferred size only grows or stays the same.
    size.width = snap(size.width, gW);
    size.height = snap(size.height, gH);
    c.setPreferredSize(size);
  }

  /**
   * Rounds num up to the next multiple of delta: num 37 with delta 10 leaves remainder 7 and
   * returns 30 + 10 = 40. Exact multiples, and a delta of 0, return num unchanged.
   */
  private final static int
  snap(int num, int delta)
  {
    if(delta == 0)
      return num;

    int remainder = num % delta;
    if(remainder == 0)
      return num;
    else
      return (num - remainder) + delta;
  }

  public static Point getScreenCenter()
  {
    // Halves the combined width and height measured from 0,0, not from the combined origin, so the
    // point ignores any screens left of or above 0,0.
    Dimension screenSize = getMultiScreenSize();
    return new Point(screenSize.width / 2, screenSize.height / 2);
  }

  public static void centerWindow(Window window)
  {
    // Only the default screen sets the center point; clamping in centerWindowAt still uses the
    // combined bounds.
    Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    Point screenCenter = new Point(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);

    centerWindowAt(window, screenCenter, true);
  }

  /**
   * Starts from the default screen and unions each device's bounds, so gaps between screens that
   * don't touch fall inside the result. A primary at 0,0 sized 1920x1080 and a second at -1280,0
   * sized 1280x1024 give -1280,0 with size 3200x1080.
   */
  private static Rectangle getMultiScreenBounds()
  {
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gDevs = ge.getScreenDevices();
    Rectangle gcBounds = ge.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
    for(int i = 0 ; i < gDevs.length ; ++i )
    {
      GraphicsDevice gDev = gDevs[i];
      Rectangle gDevBounds = gDev.getDefaultConfiguration().getBounds();
      if( gDevBounds.x < gcBounds.x )
        gcBounds.add(gDevBounds.x, gcBounds.y);
      if( gDevBounds.y < gcBounds.y )
        gcBounds.add(gcBounds.x, gDevBounds.y);
      gcBounds = gcBounds.union(gDevBounds);
    }
    return gcBounds;
  }

  private static Dimension getMultiScreenSize()
  {
    return getMultiScreenBounds().getSize();
  }

  public static boolean isWindowOnScreen(Window win)
  {
    Rectangle bounds = win.getBounds();
    return isWindowLocationOnScreen(bounds);
  }

  /**
   * Tests against the combined bounds of all screens. A window counts as on screen if any part
   * overlaps horizontally and its top is no more than 20 px above the top. For example, with the
   * bounds at x=0, x=-300 with width 400 ends at 100, which passes.
   */
  public static boolean isWindowLocationOnScreen(Rectangle bounds)
  {
    Rectangle screen = getMultiScreenBounds();

    // The left edge may sit anywhere left of the right border, provided the right edge reaches
    // screen.x. With the screen at 0,0 sized 1920x1080, a window at y=-25 fails and one at y=-20
    // passes.
    boolean locationOnScreen = (bounds.x < screen.x + screen.width) &&
                               (bounds.y < screen.y + screen.height) &&
                               (bounds.x + bounds.width >= screen.x) &&
                               (bounds.y >= screen.y - 20);

    return locationOnScreen;
  }

  /**
   * Puts the window's center on at; with keepOnScreen it then moves the window into the combined
   * screen bounds.
   */
  public static void centerWindowAt(Window window, Point at, boolean keepOnScreen)
  {
    Rectangle gcBounds = getMultiScreenBounds();
    Dimension windowSize = window.getSize();
    Point loc = new Point(at.x - windowSize.width / 2, at.y - windowSize.height / 2);
    if(keepOnScreen)
    {
      // The fit test uses the default screen's size from Toolkit. A window larger than that in
      // either direction goes to 0,0 instead of being clamped.
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      if(windowSize.width <= screenSize.width && windowSize.height <= screenSize.height)
      {
        if(loc.x < gcBounds.x)
          loc.x = gcBounds.x;
        if(loc.y < gcBounds.y)
          loc.y = gcBounds.y;
        // Left and top are clamped before right and bottom. With bounds at x=0 and width 1920, an
        // 800 wide window at loc.x 1500 overflows by 380 and moves to 1120. The window fits the
        // default screen, which the combined bounds contain, so this shift can't push it past the
        // left edge.
        if(loc.x + windowSize.width > gcBounds.x + gcBounds.width)
          loc.x -= loc.x + windowSize.width - (gcBounds.x + gcBounds.width);
        if(loc.y + windowSize.height > gcBounds.y + gcBounds.height)
          loc.y -= loc.y + windowSize.height - (gcBounds.y + gcBounds.height);
      }
      else
        loc =  new Point(0, 0);
    }
    window.setLocation(loc);
  }

  /**
   * Centers window over reference; falls back to centering on the screen when the
   * reference's window is not showing or not on screen.
   * keepOnScreen controls whether the resulting location is clamped to the screen bounds.
   */
  public static void centerWindowAbove(Window window, Component reference, boolean keepOnScreen)
  {
    if(null == reference)
      throw new NullPointerException("Null reference not allowed");

    // A Window reference is used as is; any other component uses its enclosing window, which is
    // null if it is in no window.
    Window refWindow = (reference instanceof Window ? (Window) reference :
                               SwingUtilities.getWindowAncestor(reference));

    // The isShowing check has to pass first, because getLocationOnScreen below throws
    // IllegalComponentStateException for a component that isn't showing.
    if(null == refWindow || false == reference.isShowing() || false == isWindowOnScreen(refWindow))
    {
      centerWindow(window);
      return;
    }

    Point target = reference.getLocationOnScreen();
    Dimension size = reference.getSize();

    // Moves from the reference's top left corner to its middle: at 100,200 with size 300x100 the
    // target becomes 250,250.
    target.x += size.width / 2;
    target.y += size.height / 2;
    centerWindowAt(window, target, keepOnScreen);
  }

  public static Point getCenterOfWindow(Window win)
  {
    // For a top-level window getLocation is already in screen coordinates, so the result is the
    // on-screen center.
    Point loc = win.getLocation();
    Dimension size = win.getSize();

    return new Point(loc.x + size.width / 2, loc.y + size.height / 2);
  }

  public static void scaleWindowToScreen(Window window, int percent)
  {
    window.setSize(getScreenSize(percent));
  }

  /**
   * Scales the default screen and truncates: 50 percent of 1920x1080 gives 960x540. A value over
   * 100 gives a size larger than the screen.
   */
  public static Dimension getScreenSize(int percent)
  {
    Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
    return new Dimension((int) (screenDim.getWidth() * percent * 0.01), (int) (screenDim.getHeight() * percent * 0.01));
  }

  public static void scaleWindowToWindow(Window target, Window source, int percent)
  {
    target.setSize(getRelativeSize(source, percent));
  }

  /**
   * Reads the source's current size, so an unsized component gives 0x0 for any percent.
   */
  public static Dimension getRelativeSize(Component source, int percent)
  {
    int width = (int) (source.getWidth() * (percent * 0.01));
    int height = (int) ((source.getHeight()) * (percent * 0.01));
    return new Dimension(width, height);
  }

  /**
   * Centers target on the screen device that holds source's graphics configuration, not on source
   * itself.
   */
  public static void positionWindowOnWindow(Window target, Window source)
  {
    GraphicsConfiguration gc = source.getGraphicsConfiguration();
    Rectangle rect = gc.getBounds();

    Point newLocation = new Point(rect.x + rect.width / 2 - target.getWidth() / 2,
                                      rect.y + rect.height / 2 - target.getHeight() / 2);

    target.setLocation(newLocation);
  }

  /**
   * A window is considered missing if it's not on the screen.
   */
  public static boolean isWindowMissing(Window win)
  {
    return !isWindowLocationOnScreen(win.getBounds());
  }

  /**
   * Searches only the windows directly owned by parent, not their own owned windows, and returns
   * parent when none of them is active.
   */
  public static Window getActiveWindow(Window parent)
  {
    if(parent.isActive())
      return parent;

    Window[] windows = parent.getOwnedWindows();
    for(int i = 0; i < windows.length; i++)
    {
      if(windows[i].isActive())
        return windows[i];
    }

    return parent;
  }

  /**
   * Returns the content pane only when the window is a JDialog, JFrame or JWindow and its pane is
   * a JComponent. Other windows log a warning and give null, and callers then bind nothing.
   */
  private static JComponent findContentPane(Window window) {
    JComponent area = null;
    if(window instanceof JDialog)
    {
      Container content = ((JDialog)window).getContentPane();
      if(content instanceof JComponent)
        area = (JComponent)content;
    }
    else if (window instanceof JFrame)
    {
      Container content = ((JFrame)window).getContentPane();
      if(content instanceof JComponent)
        area = (JComponent)content;
    }
    else if (window instanceof JWindow)
    {
      Container content = ((JWindow)window).getContentPane();
      if(content instanceof JComponent)
        area = (JComponent)content;
    }
    else
      LoggingManager.warn(MGWinUtil.class,"setEscapeButton() not supported for window class: "+ window.getClass().getName());
    return area;
  }

  /**
   * Binding a stroke that the content pane already has replaces the earlier binding, so each
   * window holds one button per stroke.
   */
  public static void registerButton(Window window, final AbstractButton button, KeyStroke stroke)
  {
    if( null == window )
    {
      // The new Exception is only there so the log holds a stack trace that shows the caller.
      LoggingManager.severe(MGWinUtil.class,"can't register null window",new Exception("marker"));
      return;
    }
    JComponent area = findContentPane(window);

    if( area!=null )
    {
      // register the keystroke to click the button
      area.registerKeyboardAction
      (
        new ActionListener()
        {
          public void actionPerformed( ActionEvent ae )
          {
            button.doClick();
          }
        },
        stroke,
        JComponent.WHEN_IN_FOCUSED_WINDOW
      );
    }
  }

  /**
   * Removes whatever binding the stroke has on the content pane, including one made by
   * disposeOnEscape.
   */
  public static void unregisterButton(Window window, KeyStroke stroke)
  {
    if( null == window )
    {
      LoggingManager.severe(MGWinUtil.class,"can't unregister null window",new Exception("marker"));
      return;
    }
    JComponent area = findContentPane(window);
    if( area!=null )
      area.unregisterKeyboardAction(stroke);
  }

  public static void setEscapeButton(Window window, AbstractButton escapeButton)
  {
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
    // Passing null clears the Escape binding, so this one call both sets and removes the escape
    // button.
    if(null != escapeButton)
      registerButton(window,escapeButton,keyStroke);
    else
      unregisterButton(window,keyStroke);
  }

  public static void setEnterButton(Window window, AbstractButton actionButton)
  {
    KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    // Works like setEscapeButton for the Enter key: null removes the binding.
    if(null != actionButton)
      registerButton(window,actionButton,keyStroke);
    else
      unregisterButton(window,keyStroke);
  }

  /**
   * Uses the same Escape stroke as setEscapeButton on the same content pane, so whichever of the
   * two runs last decides what Escape does.
   */
  public static void disposeOnEscape(final Window window)
  {
    if(null != window)
    {
      JComponent area = findContentPane(window);

      if( area!=null )
      {
        // register escape key
        area.registerKeyboardAction
        (
          new ActionListener()
          {
            public void actionPerformed( ActionEvent ae )
            {
              window.dispose();
            }
          },
          KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
          JComponent.WHEN_IN_FOCUSED_WINDOW
        );
      }
    }
    else
      LoggingManager.warn(MGWinUtil.class,"can't dispose null window");
  }

  /**
   * Sizes are fractions of the default screen, truncated: a ratio of 0.5 on a 1920 wide screen
   * gives 960.
   */
  public static class Screen
  {
    public static int getRatioFromWidth(double ratio) {
      int width = Toolkit.getDefaultToolkit().getScreenSize().width;
      return (int)(width*ratio);
    }

    public static int getRatioFromHeight(double ratio) {
      int height = Toolkit.getDefaultToolkit().getScreenSize().height;
      return (int)(height*ratio);
    }

    public static Dimension getRatio(double ratioW, double ratioH) {
      return new Dimension(getRatioFromWidth(ratioW),getRatioFromHeight(ratioH));
    }

    public static Dimension getRatio(double ratio) { return getRatio(ratio, ratio); }
  }

  /**
   * Makes parent not focusable, and then iterates over all children of
   * parent and ensures they are not focusable.  Recurses down over the entire component hierarchy.
   */
  public static void preventFocusable(Container parent)
  {
    parent.setFocusable(false);

    // Each child Container is also handled by the recursive call, which walks its own children in
    // turn.
    for (Component c : parent.getComponents())
    {
      c.setFocusable(false);

      if (c instanceof Container)
        preventFocusable((Container) c);
    }
  }



  /**
   * Runs a throwaway drag enter and drop on a temporary panel, passes the shared ToolTipManager a
   * mouse event, then hands two tasks to SwingSafe.runLater: one sends component a FOCUS_LOST
   * event and the other clears the global focus cycle root.
   */
  public static void cleanupSwingState(final Component component) {
    JPanel tempPanel = new JPanel();

    // setTransferHandler installs a DropTarget on the panel; without it getDropTarget would return
    // null and the events below could not be built.
    tempPanel.setTransferHandler(new MockTransferHandler());
    DropTarget dt = tempPanel.getDropTarget();
    // Drop action 0 and source actions 1, which is DnDConstants.ACTION_COPY, at the panel's
    // origin.
    DropTargetDragEvent dragEvent = new DropTargetDragEvent(dt.getDropTargetContext(), new Point(0, 0), 0, 1);
    dt.dragEnter(dragEvent);
    DropTargetDropEvent dropEvent = new DropTargetDropEvent(dt.getDropTargetContext(), new Point(0, 0), 0, 1);
    dt.drop(dropEvent);

    ToolTipManager.sharedInstance().mouseMoved(new MouseEvent(tempPanel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), MouseEvent.BUTTON1_MASK, 0, 0, 1, false));

    SwingSafe.runLater(new SafeRunnable("WinUtil.cleanupSwingState.swing1") {
      protected void safeRun() {
        FocusEvent fe = new FocusEvent(component, FocusEvent.FOCUS_LOST, false);
        component.dispatchEvent(fe);
      }
    });

    SwingSafe.runLater(new SafeRunnable("WinUtil.cleanupSwingState.swing2") {
      protected void safeRun() {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().setGlobalCurrentFocusCycleRoot(null);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().setGlobalCurrentFocusCycleRoot(null);
      }
    });
  }

  /**
   * Rejects every import, so the drop on the temporary panel brings in no data.
   */
  private static class MockTransferHandler extends TransferHandler {
    @Override
    public boolean canImport(TransferSupport support) {
      return false;
    }
  }

  /**
   * Walks up from c and adds each component's offset until it reaches ancestor, a Window or
   * Applet, or a null parent. A Window or Applet adds its screen location when showing, so the
   * result is in screen coordinates if ancestor was not met first. With p=5,5 and c at 10,20
   * inside ancestor, the result is 15,25.
   */
  public static Point convertPointToAncestor(Point p, Component c, Component ancestor) {
    Point pt = new Point(p);

    int x;
    int y;

    for(;;) {
      if (c == ancestor) {
        break;
      }


      if (c instanceof JComponent) {
        x = ((JComponent) c).getX();
        y = ((JComponent) c).getY();

      } else if (c instanceof Applet || c instanceof Window) {
        // getLocationOnScreen throws IllegalComponentStateException when the component isn't
        // showing, and the code then falls back to its location inside its parent.
        try {
          Point pp = c.getLocationOnScreen();
          x = pp.x;
          y = pp.y;
        } catch (IllegalComponentStateException icse) {
          x = c.getX();
          y = c.getY();
        }
      } else {
        x = c.getX();
        y = c.getY();
      }

      pt.x += x;
      pt.y += y;

      if (c instanceof Window || c instanceof Applet) {
        break;
      }

      c = c.getParent();


      if(c==null)
        break;


    }



    return pt;
  }

  /**
   * The reverse of convertPointToAncestor: it walks up from descendent to c and subtracts each
   * offset on the way. With p=15,25 in c and descendent at 10,20 directly inside c, the result is
   * 5,5. The descendent parameter is reassigned to each parent as the loop climbs.
   */
  public static Point convertPointToDescendent(Point p, Component c, Component descendent) {
    Point pt = new Point(p);

    int x;
    int y;

    for(;;) {
      if (c == descendent) {
        break;
      }


      if (descendent instanceof JComponent) {
        x = ((JComponent) descendent).getX();
        y = ((JComponent) descendent).getY();

      } else if (descendent instanceof Applet || descendent instanceof Window) {
        try {
          Point pp = descendent.getLocationOnScreen();
          x = pp.x;
          y = pp.y;
        } catch (IllegalComponentStateException icse) {
          x = descendent.getX();
          y = descendent.getY();
        }
      } else {
        x = descendent.getX();
        y = descendent.getY();
      }

      pt.x -= x;
      pt.y -= y;

      if (descendent instanceof Window || descendent instanceof Applet) {
        break;
      }

      descendent = descendent.getParent();


      if(descendent==null)
        break;


    }



    return pt;
  }
}
