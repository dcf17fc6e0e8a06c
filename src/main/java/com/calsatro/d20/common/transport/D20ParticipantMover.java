/*
 * Serializable holder that carries one judge participant and a list of player participants
 * together; the list is stored and returned as the same reference it was given.
 */
package com.calsatro.d20.common.transport;

import java.io.Serializable;
import java.util.ArrayList;

public final class D20ParticipantMover implements Serializable
{
	private final D20Participant _judge;
	private final ArrayList<D20Participant> _players;
	
	public D20ParticipantMover(D20Participant judge, ArrayList<D20Participant> players){
		this._judge=judge;
		this._players=players;
	}

	public D20Participant getJudge()
	{
		return _judge;
	}

	public ArrayList<D20Participant> getPlayers()
	{
		return this._players;
	}
}
