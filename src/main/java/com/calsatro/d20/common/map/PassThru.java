package com.calsatro.d20.common.map;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A transparent panel laid over the map; it does not count as covering the map.
 */
@SuppressWarnings("serial")
public class PassThru extends JPanel implements IsPassThru
{
	public PassThru()
	{
		setOpaque( false );
	}
	
	public PassThru( JComponent content )
	{
		this();
		setLayout( new BorderLayout() );
		add( content, BorderLayout.CENTER );
	}
}
