package com.calsatro.d20.common.map.instrument;

import com.calsatro.d20.common.map.GenericMapView;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A tool that receives the map view's mouse and key input while it is the current instrument, and
 * draws its own overlay on the map.
 */
public abstract class MapInstrument_Abstract
{
	public abstract String getName();
	
	public abstract void leftPressed( MouseEvent me );
	
	public abstract void leftReleased( MouseEvent me );
	
	public abstract void rightPressed( MouseEvent me );
	
	public abstract void rightReleased( MouseEvent me );
	
	public abstract void mouseMoved( MouseEvent me );
	
	public abstract void mouseDragged( MouseEvent me );
	
	/**
	 * The wheel zooms the map before the instrument sees the event. Nothing more happens here.
	 */
	public void mouseWheelMoved( MouseWheelEvent mwe )
	{
	}
	
	/**
	 * @return true when the instrument consumed the keystroke. None is consumed here.
	 */
	public boolean interceptKeystroke( KeyEvent ke )
	{
		return false;
	}
	
	public abstract void draw( Graphics2D g2, GenericMapView mapView );
	
	/**
	 * @return true when the instrument may be replaced by the default one.
	 */
	public abstract boolean cancel();
}
