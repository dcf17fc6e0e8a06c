/*
 * A serializable name and URI pair used as a clickable trigger. It can open its URI in the desktop
 * browser itself, or build a Swing action that passes the link to the application's
 * triggerHyperlink.
 */
package com.ralvavia.common.hyperlink;

import com.evrenix.common.ReflectionOnly;
import com.calsatro.d20.common.AbstractApp;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.Serializable;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.log4j.Logger;

public final class D20Hyperlink implements Serializable
{
	private static final Logger lg = Logger.getLogger( D20Hyperlink.class );

	private String _name;
	private String _uri;
	
	@ReflectionOnly
	public D20Hyperlink()
	{
		this( "Unnamed", "" );
	}
	
	/**
	 * Stores the URI as given; only setUri trims it and turns null into an empty string.
	 */
	public D20Hyperlink( String name, String uri )
	{
		_name = name;
		_uri = uri;
	}

	public String getName()
	{
		return _name;
	}

	public void setName( String name )
	{
		_name = name;
	}

	public String getUri()
	{
		return _uri;
	}

	public void setUri( String uri )
	{
		_uri = null != uri ? uri.trim() : "";
	}
	
	public boolean hasUri()
	{
		// False for both a null and an empty URI.
		return null != _uri && !_uri.isEmpty();
	}
	
	public void browseLocal()
	{
		try
		{
			// A malformed URI or a failed browse is logged, not thrown. When the desktop is
			// unsupported, nothing happens and nothing is logged.
			final URI uri = new URI( getUri() );
			if( Desktop.isDesktopSupported() )
			{
				lg.info( "Browsing: " + uri );
				
				Desktop.getDesktop().browse( uri );
			}
		}
		catch( Exception ex )
		{
			lg.error( "Failed to browse", ex );
		}
	}

	public AbstractAction buildTriggerAction(
		final AbstractApp<?> app )
	{
		class HyperlinkAction
		extends
			AbstractAction
		{
			HyperlinkAction()
			{
				// The label and tooltip are copied when the action is built, so later calls to
				// setName or setUri do not change an action that already exists.
				super( D20Hyperlink.this.getName() );
				
				putValue( Action.SHORT_DESCRIPTION, D20Hyperlink.this.getUri() );
			}
			
			@Override
			public void actionPerformed( ActionEvent e )
			{
				app.triggerHyperlink( D20Hyperlink.this );
			}
		}
		
		return new HyperlinkAction();
	}
}
