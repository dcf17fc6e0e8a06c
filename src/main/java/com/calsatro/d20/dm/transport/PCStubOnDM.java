/*
 * Forwards calls made on the DM side to a single connected PC client. Each remote call packs a
 * method name, its parameter types and its arguments into a RemoteStatement and hands it to the
 * inherited invokeClientMethod. That call reaches the client through the server and client key
 * given at construction. Only fetchCryptPacket uses a result, waiting up to the default remote
 * invocation timeout; every other call passes -1L and discards what comes back.
 * InvocationTargetException is logged in each remote call, while TransportException reaches the
 * caller in most methods but is logged instead in those with no throws clause. updateGameAndMap
 * sends the map and then the game from a new background thread.
 */
package com.calsatro.d20.dm.transport;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.PublicCreatureInPlay;
import com.calsatro.d20.common.game.PublicGameModel;
import com.calsatro.d20.common.game.PublicItemInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.map.PublicMapModel;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.transport.D20ParticipantMover;
import com.calsatro.d20.common.transport.PCRemote;
import com.calsatro.d20.pc.PC;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.ServerToClientStub;
import com.calsatro.transport.server.TransportServer;
import com.calsatro.util.CryptPacket;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class PCStubOnDM extends ServerToClientStub implements PCRemote
{

	/**
	 * The server and client key are handed straight to ServerToClientStub; this class keeps no
	 * state of its own.
	 */
	public PCStubOnDM(TransportServer server, ConnectionToClient.ClientKey clientKey)
	{
		super(server,clientKey);
	}

	/**
	 * Always throws UnsupportedOperationException; nothing on this stub can hold a PC.
	 */
	public void attachPC(PC pc) {
		throw new UnsupportedOperationException();
	}

    @Override
    public void syncHandouts(ArrayList<HandoutIdentifier> handouts)   throws TransportException
    {
        try
        {
            // Sent with a -1L timeout and both trailing flags true, the pattern most methods here
            // share; only InvocationTargetException is caught, so a TransportException reaches the
            // caller.
            this.invokeClientMethod(
                    new RemoteStatement("syncHandouts",
                            new Class[] { ArrayList.class },
                            new Object[] { handouts }
                    ),
                    -1L,true,true);
        } catch(InvocationTargetException ite)
        {
            LoggingManager.severe(PCStubOnDM.class,"Unexpected exception invoking updateHandouts",ite);
        }
    }

    @Override
    public void updateHandouts(ArrayList<HandoutIdentifier> handouts)   throws TransportException
    {
        try
        {
            this.invokeClientMethod(
                    new RemoteStatement("updateHandouts",
                            new Class[] { ArrayList.class },
                            new Object[] { handouts }
                    ),
                    -1L,true,true);
        } catch(InvocationTargetException ite)
        {
            LoggingManager.severe(PCStubOnDM.class,"Unexpected exception invoking updateHandouts",ite);
        }
    }

	public void rollDiceToGameLog(Dice dice, String color, ArrayList<Integer> results) throws TransportException 
	{
		try 
		{
			// The dice, colour string and results list go in that order, matching the three
			// parameter types listed beside them.
			invokeClientMethod(
				new RemoteStatement("rollDiceToGameLog", 
					new Class[] { Dice.class, String.class, ArrayList.class }, 
					new Object[] { dice, color, results }),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception invoking updateHandouts",ite);
		}
	}
	
	public void updateMap(PublicMapModel map) throws TransportException
	{
		try
		{
			invokeClientMethod(
				new RemoteStatement("updateMap", 
					new Class[] { PublicMapModel.class },
					new Object[] { map } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void resetExplorationOverlay(Long mapUIN, boolean reset) throws TransportException{
		try {
			System.out.println("sending reset command " + mapUIN);
			// mapUIN is unboxed to build the new Long, so a null mapUIN throws
			// NullPointerException before anything is sent.
			invokeClientMethod(
					new RemoteStatement("resetExplorationOverlay", 
							new Class[] {Long.class, boolean.class },
							new Object[] { new Long(mapUIN), reset } ),
						-1L,true,true);
		} catch(InvocationTargetException ite) {
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
		
	}
	
	public void updateExplorationOverlay(Long mapUIN, BufferedImage explorationOverlay) throws TransportException{
		try {
			// Same unboxing as resetExplorationOverlay: a null mapUIN throws before the overlay
			// image is sent.
			invokeClientMethod(
					new RemoteStatement("updateExplorationOverlay", 
							new Class[] {Long.class, BufferedImage.class },
							new Object[] { new Long(mapUIN), explorationOverlay } ),
						-1L,true,true);
		} catch(InvocationTargetException ite) {
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}
	
	public void updatePause(Boolean paused) throws TransportException
	{
		try
		{
			invokeClientMethod(
				new RemoteStatement("updatePause", 
					new Class[] { Boolean.class },
					new Object[] { paused } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}
	
	public void notifyInitiativeChanged(AbstractCreatureInPlay creatureInPlay, List<Object> actives, boolean isInInit, int currentRound) throws TransportException
	{
		try 
		{
			// isInInit and currentRound are autoboxed into the Object array, while the Class array
			// declares them as primitive boolean and int parameters.
			invokeClientMethod(
				new RemoteStatement("notifyInitiativeChanged", 
					new Class[] { AbstractCreatureInPlay.class, List.class, boolean.class, int.class }, 
					new Object[] { creatureInPlay, actives, isInInit, currentRound }),
				-1L,true,true);
		} catch (InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void updateGame(PublicGameModel game) throws TransportException
	{
		try
		{
			invokeClientMethod(
				new RemoteStatement("updateGame", 
					new Class[] { PublicGameModel.class }, 
					new Object[] { game } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void updateMapAndGame(PublicMapModel map, PublicGameModel game) throws TransportException
	{
		try {
			// The client method takes the game first, so the arguments are swapped here and sent
			// as one updateGameAndMap statement. The overload below instead makes two separate
			// calls.
			invokeClientMethod(
					new RemoteStatement("updateGameAndMap",
							new Class[]{PublicGameModel.class, PublicMapModel.class },
							new Object[]{game, map }),
					-1L, true, true);
		}
		catch (InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	@Override
	public void updateGameAndMap(PublicGameModel game, PublicMapModel map) throws TransportException
	{
		// Local Runnable that holds its own references to the game, map and stub, so the work can
		// run after updateGameAndMap has returned.
		class UpdateGameAndMap implements Runnable
		{
			PublicGameModel game;
			PublicMapModel map;
			PCStubOnDM caller;
			public UpdateGameAndMap(PublicGameModel inGame, PublicMapModel inMap, PCStubOnDM caller)
			{
				this.game = inGame;
				this.map = inMap;
				this.caller = caller;
			}

			@Override
			public void run()
			{
				try
				{
					// The map goes before the game. A null for either one skips just that update,
					// so passing both null sends nothing.
					if (map != null)
					{
						caller.updateMap(map);
					}
					if (game != null)
					{
						caller.updateGame(game);
					}
				}
				catch (TransportException e)
				{
					// A TransportException from either call ends up here and is only printed. If
					// updateMap fails, updateGame is not attempted, and the caller of
					// updateGameAndMap never sees the failure despite its throws clause.
					e.printStackTrace();
				}
			}
		}
		// Each call starts a fresh thread, so this method returns at once; two quick calls run on
		// separate threads and nothing orders their sends relative to each other.
		UpdateGameAndMap g = new UpdateGameAndMap(game, map, this);
		Thread t = new Thread(g);
		t.start();
	}

	public void updateLibraryCommonData(FeatureLibraryCommonData commonData) 
	{
		try
		{
			// No throws clause: a TransportException is caught below and logged as a warning, so a
			// failed send only shows in the log.
			invokeClientMethod(
				new RemoteStatement("updateLibraryCommonData", 
					new Class[] { FeatureLibraryCommonData.class }, 
					new Object[] { commonData } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		} catch (TransportException te)
		{
			LoggingManager.warn(PCStubOnDM.class,"Failed to send common library data",te);
		}
	}

	public void updateItem(PublicItemInPlay item) throws TransportException
	{
		try
		{
			// Follows the common pattern: -1L timeout, both flags true, with TransportException
			// left to the caller.
			invokeClientMethod(
				new RemoteStatement("updateItem", 
					new Class[] { PublicItemInPlay.class }, 
					new Object[] { item } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	/**
	 * Both IDs are declared as primitives (Long.TYPE), as the client method takes them.
	 */
	public void deleteCreature(long UIN, long mapUIN) throws TransportException
	{
		try
		{
			invokeClientMethod(
				new RemoteStatement("deleteCreature", 
					new Class[] { Long.TYPE, Long.TYPE }, 
					new Object[] { new Long(UIN), new Long(mapUIN) } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void sendTeams(D20LF.Team[] teams) throws TransportException
	{
		try
		{
			// Passes false for both trailing flags, as do sendParticipants, triggerHyperlink,
			// createMapPing and discreteMessage, where most other methods pass true.
			invokeClientMethod(
				new RemoteStatement("sendTeams", 
					new Class[] { D20LF.Team[].class }, 
					new Object[] { teams } ),
				-1L,false,false);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void updateCreature(PublicCreatureInPlay creature) throws TransportException
	{
		try
		{
			invokeClientMethod(
				new RemoteStatement("updateCreature", 
					new Class[] { PublicCreatureInPlay.class }, 
					new Object[] { creature } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void refocusMap(Point focus, int zoomLevel, long mapUIN) throws TransportException
	{
		try
		{
			// Focus, zoom level and map id are sent in that order. zoomLevel and mapUIN are
			// declared as int and long through Integer.TYPE and Long.TYPE and boxed to travel in
			// the Object array.
			invokeClientMethod(
				new RemoteStatement("refocusMap", 
					new Class[] { Point.class, Integer.TYPE, Long.TYPE }, 
					new Object[] { focus, new Integer(zoomLevel), new Long(mapUIN) } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void playSound(byte soundID)
	{
		try
		{
			// The byte is boxed but declared as Byte.TYPE. With no throws clause, a
			// TransportException is caught and logged as a warning rather than propagated.
			invokeClientMethod(
				new RemoteStatement("playSound", 
					new Class[] { Byte.TYPE }, 
					new Object[] { new Byte(soundID) } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		} catch(TransportException te)
		{
			LoggingManager.warn(PCStubOnDM.class,"Failed to playSound",te);
		}
	}

	public void playMapAnimation(MapAnimation_Abstract animation, int duration) throws TransportException 
	{
		try
		{
			// The duration is declared as a primitive int and boxed for the call.
			invokeClientMethod(
				new RemoteStatement("playMapAnimation", 
					new Class[] { MapAnimation_Abstract.class, Integer.TYPE }, 
					new Object[] { animation, new Integer(duration) } ),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void sendGameLogEntry(GameLogEntry entry) throws TransportException 
	{
		try 
		{
			invokeClientMethod(
				new RemoteStatement("sendGameLogEntry", 
					new Class[] { GameLogEntry.class }, 
					new Object[] { entry }),
				-1L,true,true);
		} catch (InvocationTargetException ite) 
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	public void sendParticipants(D20ParticipantMover mover) 
	{
		try 
		{
			// Both failure kinds are logged as severe and swallowed, so callers of
			// sendParticipants get no sign that the send failed.
			invokeClientMethod(
				new RemoteStatement("sendParticipants", 
					new Class[] { D20ParticipantMover.class }, 
					new Object[] { mover }),
				-1L,false,false);
		} catch (InvocationTargetException ite) 
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
		catch (TransportException te)
		{
			LoggingManager.severe(PCStubOnDM.class, "Transport exception", te);
		}
	}
	
	@Override
	public void triggerHyperlink(D20Hyperlink link)
	{
		try 
		{
			// As in sendParticipants, transport and invocation failures are both logged and not
			// rethrown.
			invokeClientMethod(
				new RemoteStatement("triggerHyperlink", 
					new Class[] { D20Hyperlink.class }, 
					new Object[] { link }),
				-1L,false,false);
		} catch (InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
		catch (TransportException te)
		{
			LoggingManager.severe(PCStubOnDM.class, "Transport exception", te);
		}
	}
	
	@Override
	public void createMapPing(Point2D.Double pos, Color color) 
	{
		try
		{
			// Catching Exception here also swallows TransportException and any runtime exception
			// from the call, logging all of them the same way.
			invokeClientMethod(
				new RemoteStatement("createMapPing", 
					new Class[] { Point2D.Double.class, Color.class }, 
					new Object[] { pos, color }),
				-1L,false,false);
		} catch (Exception e) 
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",e);
		}
	}
	
	@Override
	public void discreteMessage(String message) throws TransportException
	{
		try
		{
			// Unlike the other calls that pass false flags, this one leaves TransportException to
			// reach the caller.
			invokeClientMethod(
				new RemoteStatement("discreteMessage", 
					new Class[] { String.class }, 
					new Object[] { message }),
				-1L,false,false);
		} catch (InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	@Override
	public CryptPacket fetchCryptPacket() throws TransportException {
		try
		{
		// The only call here that passes a real timeout, CommonProperties' default remote
		// invocation timeout. It is also the only one that uses the returned value, casting it to
		// CryptPacket.
		return (CryptPacket) invokeClientMethod(
				new RemoteStatement("fetchCryptPacket", 
					new Class[] {}, 
					new Object[] {}),
				CommonProperties.getDefaultRemoteInvocationTimeout(),true, true);
		} 
		catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
			// Callers get null when the client method threw, so a null result has to be handled
			// alongside a thrown TransportException.
			return null;
		}
	}

	@Override
	public void creatureAction(Long uin, String action)	throws TransportException {
		try
		{
			// uin is unboxed into a new Long, so a null uin throws NullPointerException before
			// sending; it is declared as Long.class rather than a primitive.
			invokeClientMethod(
				new RemoteStatement("creatureAction", 
					new Class[] { Long.class,String.class }, 
					new Object[] { new Long(uin), action }),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	@Override
	public void moveTransition(List requests, String source) throws TransportException {
		try
		{
			// requests is a raw List passed through as is, declared to the client as List.class
			// along with the source string.
			invokeClientMethod(
				new RemoteStatement("moveTransition", 
					new Class[] { List.class,String.class }, 
					new Object[] { requests, source }),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

	@Override
	public void clearMovement(long uin) throws TransportException {
		try
		{
			// Declared as a primitive long via Long.TYPE, unlike creatureAction, which declares
			// its id as Long.class.
			invokeClientMethod(
				new RemoteStatement("clearMovement", 
					new Class[] { Long.TYPE }, 
					new Object[] { new Long(uin) }),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}
	
	@Override
	public void fowVisibilityToggle(List polygons, String source) throws TransportException
	{
		try
		{
			// Same shape as moveTransition: a raw list of polygons plus a source string, with
			// TransportException left to the caller.
			invokeClientMethod(
				new RemoteStatement("fowVisibilityToggle", 
					new Class[] { List.class,String.class }, 
					new Object[] { polygons, source }),
				-1L,true,true);
		} catch(InvocationTargetException ite)
		{
			LoggingManager.severe(PCStubOnDM.class,"Unexpected exception",ite);
		}
	}

}
