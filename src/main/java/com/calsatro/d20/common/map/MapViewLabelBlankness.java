package com.calsatro.d20.common.map;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * The message shown in place of the map while no map is open.
 */
@SuppressWarnings("serial")
public class MapViewLabelBlankness extends JLabel
{
	public MapViewLabelBlankness( String text )
	{
		super( text, SwingConstants.CENTER );
		setForeground( Color.LIGHT_GRAY );
		setOpaque( false );
	}
}
