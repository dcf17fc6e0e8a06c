/*
 * Scrolls the map view automatically while the mouse rests near one of its edges. Each mouse move
 * is tested against four edge bands; when one is hit and no other component covers that screen
 * point, a Swing timer starts and each tick moves the map focus one unit toward that edge, while
 * paintIfNecessary draws a rotated arrow frame there. The direction, mouse location, timer and
 * animation are state shared by the mouse callbacks, the timer ticks and painting. Instances are
 * created and wired only through attach.
 */
package com.calsatro.d20.common.map;

import com.calsatro.d20.LAF;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Timer;

@SuppressWarnings("serial")
public class MouseAutoScroller 
extends MouseAdapter implements MouseMotionListener 
{
	
	/**
	 * Anything that references the MapView in any way must be retrieved within the
	 * context of the swing thread.
	 */
	private final GenericMapView _mapView;
	
	/**
	 * Steps the focus. Its delay is reset from the zoom on every handled move, and its first tick
	 * fires with no initial delay.
	 */
	private final Timer _scrollTimer;
	
	public static PassThru passThru(JComponent content)
	{
		return new PassThru(content);
	}

	/**
	 * Builds an empty PassThru and then gives it the layout.
	 */
	public static PassThru passThru(LayoutManager layout)
	{
		final PassThru passThru = MouseAutoScroller.passThru();
		passThru.setLayout(layout);
		return passThru;
	}
	
	public static PassThru passThru()
	{
		return new PassThru();
	}
	
	/**
	 * Starting period in ms; updateScrollSpeed replaces it before the timer is ever started.
	 */
	private final int _scrollUpdate = 100;
	private final int _scrollDelay = 0;
	/**
	 * Map units moved per tick; the compound assignments in scrollMap cast the float result back
	 * to int.
	 */
	private final float _scrollSpeed = 1;
	/**
	 * Holds one of the SCROLL_ constants from the last hot zone hit; it is used both as the step
	 * direction and as the icon rotation in degrees.
	 */
	private int _scrollDirection;
	private final int _animationDelay = 150;
	private final int _animationUpdate = 75;
	private Rectangle _westHotZone;
	private Rectangle _eastHotZone;
	private Rectangle _northHotZone;
	private Rectangle _southHotZone;
	/**
	 * Hot zone thickness as a fraction of the view's smaller side.
	 */
	private final double _scaleHotZone = .10;
	private boolean _hotZoneIsActive;
	/**
	 * Bearings in degrees, clockwise from north; rotateImage turns the arrow frame by these
	 * angles.
	 */
	private static final int SCROLL_WEST = 270;
	private static final int SCROLL_EAST = 90;
	private static final int SCROLL_NORTH = 0;
	private static final int SCROLL_SOUTH = 180;

	private Point _mouseLocation;

	private ScrollAnimation _scrollAnimation;

	private int _iconWidth;

	private int _iconHeight;

	private boolean _isScrolling;
	
	private MouseAutoScroller( final GenericMapView mapView )
	{
		_mapView = mapView;

		if(_mapView == null)
			LoggingManager.debug(MouseAutoScroller.class, "MapView was null.");
		
		_scrollTimer = new Timer(_scrollUpdate, new AutoScrollAction());
		_scrollTimer.setInitialDelay(_scrollDelay);
		// Icon size comes from the first animation frame. If loading throws, the failure is only
		// logged, and the sizes stay 0 and the animation stays unset.
		try {
			_iconWidth = LAF.Icons.AUTO_SCROLL[0].getWidth(_mapView);
			_iconHeight = LAF.Icons.AUTO_SCROLL[0].getHeight(_mapView);

			_scrollAnimation = new ScrollAnimation(LAF.Icons.AUTO_SCROLL, _animationUpdate, _animationDelay);
		} catch (Exception e) {
			LoggingManager.warn(MouseAutoScroller.class, "Failed to load arrows.", e);
		}
	}
	
	/**
	 * Registers for both motion and enter/exit events, so moves can start scrolling and leaving
	 * the view stops it.
	 */
	public static MouseAutoScroller attach( final GenericMapView mapView )
	{
		final MouseAutoScroller scroller = new MouseAutoScroller(mapView);
		mapView.addMouseMotionListener( scroller );
		mapView.addMouseListener( scroller );
		return scroller;
	}
	
	/**
	 * Left empty, so dragging never starts or steers autoscroll; only plain moves do.
	 */
	@Override
	public void mouseDragged( final MouseEvent e ) {
		
	}
	
	@Override
	public void mouseExited( final MouseEvent e )
	{
		// Stops, then repaints, so paintIfNecessary sees _isScrolling false and the arrow
		// disappears.
		if(_mapView._map != null)
		{
			stopScrolling();
			_mapView.forcePaint();
		}
	}
	@Override
	public void mouseMoved( final MouseEvent e )
	{
		if(_mapView._map != null)
		{
			mouseAutoScrollHandler(e);
		}
	}
	
	private class AutoScrollAction implements ActionListener 
	{
		
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			// In animation state SCROLLING each tick moves the focus; in STARTING it only repaints.
			// Any other state does nothing.
			if(_scrollAnimation.state == ScrollAnimation.SCROLLING)
				scrollMap(_scrollDirection);
			else if(_scrollAnimation.state == ScrollAnimation.STARTING)
				_mapView.forcePaint();
		}
	}
	
	/**
	 * Sets the timer delay in ms between one-unit steps, so a higher zoom scrolls fewer map units
	 * per second. Example: zoom 10 gives 120 ms; zoom 20 gives 240, doubled to 480. The delay is
	 * set only when it changes.
	 */
	private void updateScrollSpeed()
	{
		final int base = 12;
		final int zoomPivot = 16;
		final int zoom = _mapView._state.getZoom();
		int result = zoom * base;
		
		if( zoom >= zoomPivot )	result *= 2;
		
		if(_scrollTimer.getDelay() != result) _scrollTimer.setDelay(result);
	}
	
	private void mouseAutoScrollHandler(MouseEvent me) 
	{
		// The preference is read on every move. When it is off, this handler neither starts nor
		// stops scrolling.
		if(!_mapView.accessApp().accessPreferences().accessBoolean("autoscroll")) return;
		
		updateScrollSpeed();

		final Point mouseAt = me.getPoint();
		_mouseLocation = mouseAt;
		
		// Zones are rebuilt from the current size on each move, so they follow resizes.
		setupHotZones();
		
		// Zones are tested west, east, south, then north, so corner squares go to west or east.
		// Example: an 800x600 view gives 60-pixel bands, so (10,10) scrolls west, not north.
		if(_westHotZone.contains(mouseAt))
		{
			_scrollDirection = SCROLL_WEST;
			_hotZoneIsActive = true;
		} 
		else if(_eastHotZone.contains(mouseAt))
		{
			_scrollDirection = SCROLL_EAST;
			_hotZoneIsActive = true;
		}
		else if(_southHotZone.contains(mouseAt))
		{
			_scrollDirection = SCROLL_SOUTH;
			_hotZoneIsActive = true;
		}
		else if(_northHotZone.contains(mouseAt))
		{
			_scrollDirection = SCROLL_NORTH;
			_hotZoneIsActive = true;
		}
		else
		{
			_hotZoneIsActive = false;
		}
			
		if(_hotZoneIsActive)
		{
			// isAreaOpen works in screen coordinates, so the view-relative point is shifted by the
			// view's screen origin.
			final Point mouseAbsolute = new Point(_mapView.getLocationOnScreen());
			mouseAbsolute.translate(mouseAt.x, mouseAt.y);
			final boolean areaIsOpen = isAreaOpen(_mapView.accessApp().accessMapView(), mouseAbsolute);
			if(areaIsOpen) 
				startScrolling();
			else stopScrolling();
		}
		else
		{
			stopScrolling();
		}
	}
	
	private void startScrolling() 
	{
		// Guarded so that repeated moves inside a zone don't restart the timer. The animation
		// likewise starts only from STOPPED.
		if (!_scrollTimer.isRunning()) 
		{
			_isScrolling = true;
			_scrollTimer.start();
		}
		
		if (_scrollAnimation.state == ScrollAnimation.STOPPED ) 
			_scrollAnimation.start();
	}
	
	private void stopScrolling() 
	{
		_isScrolling = false;
		_scrollTimer.stop();
		_scrollAnimation.stop();
	}
	
	/**
	 * Walks the component tree depth-first. The point is blocked if any showing component
	 * containing it is neither an IsPassThru nor a JViewport. A component that isn't showing is
	 * skipped together with its children.
	 */
	private boolean isAreaOpen(Component comp, Point mouseAt) 
	{
		if(!comp.isShowing()) return true;

		final Point locationOnScreen = comp.getLocationOnScreen();
		// getBounds supplies the size. Its origin is replaced by the screen location so it
		// compares with the screen-space point.
		final Rectangle bounds = comp.getBounds();
		bounds.x = locationOnScreen.x;
		bounds.y = locationOnScreen.y;
		if(bounds.contains(mouseAt))
			if(!(comp instanceof IsPassThru) && !(comp instanceof JViewport))
				return false;
		
		if (comp instanceof Container) 
		{
			final Component[] children = ((Container)comp).getComponents();
			for (int i = 0; i < children.length; i++)
				if (!isAreaOpen(children[i], mouseAt)) return false;
		}
		return true;
	}
	
	
	private void setupHotZones()
	{
		final Dimension size = _mapView.getSize();
		// zone thickness is a proportion of the smaller dimension
		final int zoneThickness = (int) ( Math.min(size.width, size.height) * _scaleHotZone);
		
		_westHotZone = new Rectangle(0, 0, zoneThickness, size.height);
		_eastHotZone = new Rectangle((size.width - zoneThickness), 0, zoneThickness, size.height);
		_northHotZone = new Rectangle(0, 0, size.width, zoneThickness);
		_southHotZone = new Rectangle(0, (size.height - zoneThickness), size.width, zoneThickness);
	
	}
	
	/**
	 * East and west icons sit at their edge, centred on the mouse's y and clamped inside the view.
	 * North and south icons are centred on the mouse's x without clamping. Example: height 600,
	 * icon 32, west at y 10 gives 10-16=-6, clamped to 0.
	 */
	private Point getIconDrawCoordinates()
	{
		final Dimension size = _mapView.getSize();
		int x = _mouseLocation.x;
		int y = _mouseLocation.y;
		final int imgWidth = _iconWidth;
		final int imgHeight = _iconHeight;
		
		if(_scrollDirection == SCROLL_EAST)
		{
			x = (size.width - imgWidth);
			y = y - (imgHeight/2);
			y = Math.max(0, y);
			y = Math.min(size.height - imgHeight, y);
		}
		else if(_scrollDirection == SCROLL_WEST)
		{
			x = 0;
			y = y - (imgHeight/2);
			y = Math.max(0, y);
			y = Math.min(size.height - imgHeight, y);
		}
		else if(_scrollDirection == SCROLL_NORTH)
		{
			y = 0;
			x = x - (imgWidth/2);
		}
		else if(_scrollDirection == SCROLL_SOUTH)
		{
			y = (size.height - imgHeight);
			x = x - (imgWidth/2);
		}
		
		if(x < 0 || y < 0)
			LoggingManager.warn(MouseAutoScroller.class, "getIconDrawCoordinates() returned a negative value. " + x + "," + y);
		
		return new Point(x,y);
	}
	
	private void drawScrollIcon(final Graphics2D g2)
	{
		final Point mouse = getIconDrawCoordinates();

		try {
			// Draws only when the animation state is not 0. Any exception while fetching, rotating
			// or drawing the frame is logged rather than thrown out of painting.
			if(_scrollAnimation.state != 0)
			{
				Image animationImg = _scrollAnimation.getCurrentImage();
				final BufferedImage rotatedImage = rotateImage(_scrollDirection, animationImg);
				g2.drawImage(rotatedImage, mouse.x, mouse.y, _mapView);
			}
		} catch (Exception e) {
			LoggingManager.warn(MouseAutoScroller.class, "Failed to draw autoscroll icon.", e);
		}
		
	}
	
	
	private BufferedImage rotateImage(int degrees, Image origImage)
	{
		final int width = origImage.getWidth(_mapView);
		final int height = origImage.getHeight(_mapView);
		
		try 
		{
			// The frame is copied into an ARGB buffer because AffineTransformOp filters
			// BufferedImages. Rotation is about the centre.
			BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) img.getGraphics();
			g.drawImage(origImage, 0, 0, null);
			g.dispose();
			AffineTransform at = new AffineTransform();
			at.rotate(Math.toRadians(degrees), width/2, height/2);
			BufferedImageOp bio = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR );
			BufferedImage rotatedImg = bio.filter(img, null);
			return rotatedImg;
		} catch (Exception e) {
			if(origImage == null)
				LoggingManager.warn(GenericMapView.class, "Image not found.");
			else
				LoggingManager.warn(GenericMapView.class, "Failed to rotateImage. " + e.getMessage());

			// Returns null on failure; the log line separates a missing image from other errors.
			return null;
		}
	}

	private void scrollMap(int direction) 
	{
		// Focus stays within 0..width-1 and 0..height-1. A step is taken only while inside those
		// bounds, and the view repaints only when the focus moved. Example: focus.x at 0 with
		// SCROLL_WEST changes nothing.
		final Dimension mapSize = _mapView.accessMap().getSize();
		final int maxRight = mapSize.width-1;
		final int maxLeft = 0;
		final int maxTop = 0;
		final int maxBottom = mapSize.height-1;
		boolean update = false;
		// Works on a fresh Point and hands it back through setFocus.
		final Point focus = new Point(_mapView.accessState().getFocus());
		if(direction == SCROLL_WEST)
		{
			if(focus.x > maxLeft)
			{
				focus.x -= _scrollSpeed;
				update = true;
			}
		}
		else if(direction == SCROLL_EAST)
		{
			if(focus.x < maxRight)
			{
				focus.x += _scrollSpeed;
				update = true;
			}
		}
		else if(direction == SCROLL_NORTH)
		{
			if(focus.y > maxTop)
			{
				focus.y -= _scrollSpeed;
				update = true;
			}
		}
		else if(direction == SCROLL_SOUTH)
		{
			if(focus.y < maxBottom)
			{
				focus.y += _scrollSpeed;
				update = true;
			}
		}
		
		if(update) 
		{
			_mapView.accessState().setFocus(focus);
			_mapView.forcePaint();
		}
	}
	
	/**
	 * Draws the arrow only while _isScrolling is true. startScrolling sets it when it starts the
	 * timer, and stopScrolling clears it.
	 */
	public void paintIfNecessary(final Graphics2D g2)
	{
		if(_isScrolling)
			drawScrollIcon(g2);
	}
}
