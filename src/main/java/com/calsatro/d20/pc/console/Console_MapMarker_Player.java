/*
 * Player-side map-marker console in which both marker ownership and the fixed marker type come
 * from the logged-in username. Its inner instrument commits the current marker when the left mouse
 * button is released. Committing sends the marker, keyed by its own key, to the judge through the
 * PC and shows a system message; no marker is changed locally here.
 */
package com.calsatro.d20.pc.console;

import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.console.Console_MapMarker_Abstract;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.instrument.MapInstrument_MapMarker;
import com.calsatro.d20.pc.PC;

import java.awt.event.MouseEvent;

public class Console_MapMarker_Player extends Console_MapMarker_Abstract<PC>
{

	public Console_MapMarker_Player(PC app)
	{
		super(app);
	}

	@Override
	public boolean isMarkerOwned(MapMarker marker)
	{
		return marker.ownedBy(accessApp().accessUsername());
	}

	@Override
	protected String accessFixedType()
	{
		// For username u1 the fixed type is "Player:u1".
		return "Player:"+accessApp().accessUsername();
	}

	@Override
	protected MapInstrument_MapMarker<PC> buildInstrument(PC app)
	{
		return new InstrumentPlayer(app);
	}

	private class InstrumentPlayer extends MapInstrument_MapMarker<PC>
	{
		private InstrumentPlayer(AbstractApp<?> app)
		{
			super(app, Console_MapMarker_Player.this);
		}

		@Override
		protected void leftReleasedLogicImpl(MouseEvent me)
		{
			Console_MapMarker_Player.this.commit(accessMarker());
		}
	}

	@Override
	public void commit(MapMarker m)
	{
		// A null marker sends nothing and shows no message.
		if(null != m)
		{
			PC pc = accessApp();
			pc.modifyMapMarker(m.buildKey(), m);
			pc.displaySystemMessage("Edit Marker command sent to Judge.");
		}
	}
}
