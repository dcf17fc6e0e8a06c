/*
 * Groups the DM-side state for one client: its client key, the transport server, a game-and-map
 * channel, a game-log channel, a status flag and a listener list. The constructor builds both
 * channels and hands each this box. The player stub is fetched from the transport by key on each
 * call. Idle and busy notices go to the listeners in the order they were added.
 */
package com.calsatro.d20.dm.transport.channel;

import com.calsatro.d20.common.transport.ChannelBoxListener;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.transport.PCStubOnDM;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.TransportServer;

import java.util.ArrayList;

public class ChannelBox
{
	/**
	 * What a player reports about itself: ready, updating, or waiting on the GM.
	 */
	public enum STATUS { READY, UPDATING, WAITING }

	/**
	 * Volatile so a status set on one thread is seen by readers on another; starts as READY.
	 */
	private volatile STATUS _status = STATUS.READY;

	public STATUS getStatus()
	{
		return _status;
	}

	public void setStatus(STATUS status)
	{
		_status = status;
	}

	private final ConnectionToClient.ClientKey _clientKey;
	private final TransportServer _transport;
	private final ArrayList<ChannelBoxListener> _listeners;
	private final Channel_GameAndMap _channelGameAndMap;
	private final Channel_GameLog _channelGameLog;
	
	public ChannelBox(DM dm, final ConnectionToClient.ClientKey clientKey, TransportServer transport)
	{
		_clientKey= clientKey;
		_transport= transport;
		
		// Duplicates are not rejected, so a listener added twice is notified twice.
		_listeners= new ArrayList<ChannelBoxListener>(1);
		_channelGameAndMap= new Channel_GameAndMap(dm, this);
		_channelGameLog= new Channel_GameLog(this);
	}
	
	public ConnectionToClient.ClientKey accessClientKey()
	{
		return _clientKey;
	}

	public PCStubOnDM accessStub() throws NotConnectedException
	{
		// The cast assumes the transport holds a PCStubOnDM for this key.
		return (PCStubOnDM)_transport.accessStubForClient(_clientKey);
	}
	
	public Channel_GameAndMap accessChannel_GameAndMap()
	{
		return _channelGameAndMap;
	}

	public Channel_GameLog accessChannel_GameLog()
	{
		return _channelGameLog;
	}

	public void addChannelBoxListener(ChannelBoxListener listener)
	{
		_listeners.add(listener);
	}

	public void removeChannelBoxListner(ChannelBoxListener listener)
	{
		// ArrayList.remove drops only the first matching entry.
		_listeners.remove(listener);
	}
	
	public void recognizeIdle()
	{
		for(ChannelBoxListener listener : _listeners)
			listener.recognizeIdle();
	}

	public void recognizeBusy()
	{
		for(ChannelBoxListener listener : _listeners)
			listener.recognizeBusy();
	}

}
