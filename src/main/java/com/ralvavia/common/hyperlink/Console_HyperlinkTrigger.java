/*
 * Adds a console tab titled "Triggers" that shows an editable table of hyperlinks kept in
 * triggers.dat inside the campaign's game folder. The file is read once when the content is built,
 * and the whole list is written back each time the table reports a change.
 */
package com.ralvavia.common.hyperlink;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.console.Console_Abstract_Game;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

public class Console_HyperlinkTrigger extends Console_Abstract_Game
{
	private static final Logger lg = Logger.getLogger( Console_HyperlinkTrigger.class );
	
	private final AbstractApp<?> _app;

	public Console_HyperlinkTrigger(
		AbstractApp<?> app )
	{
		_app = app;
	}

	@Override
	public String getName()
	{
		return "Triggers";
	}
	
	@Override
	public void reap()
	{
		
	}
	
	protected JComponent buildContent_Initial()
	{
		final File file = new File(_app.accessCampaign().getGameFolder(),"triggers.dat");
		List<D20Hyperlink> links = new ArrayList<D20Hyperlink>();

		// If the file is missing or fails to load, the table starts with the empty list, and the
		// next change overwrites the file.
		if( file.isFile() )
		{
			try
			{
				links = (List<D20Hyperlink>) XML.fromXML( file );
			}
			catch( Exception ex )
			{
				lg.error( "Failed to load from: "+file, ex );
			}
		}
		
		final HyperlinkTableWrap tableWrap = new HyperlinkTableWrap( _app, links );
		// Fires on every invalidation the table sends, such as an edit, add or delete. It writes
		// the whole unfiltered list, so rows hidden by the filter are kept.
		tableWrap.addListener( (o) ->
		{
			try
			{
				XML.toXML( new ArrayList<>( tableWrap.peekUnfilteredItems() ), file );
				
				lg.info( "Persisted triggers" );
			}
			catch( Exception ex )
			{
				lg.error( "Failed to persist to: "+file, ex );
			}
		} );
		
		return tableWrap.wrapForSwing();
	}
}
