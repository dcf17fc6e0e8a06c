/*
 * Forwards a player client's requests to the game master's side by naming a remote method and
 * sending its arguments over the transport link. Each method builds a RemoteStatement from three
 * parts: a method name, an array of parameter classes and an array of argument values. It then
 * passes that statement to the inherited invokeServerMethod with a timeout and two boolean flags.
 * Calls whose reply is ignored pass -1L as the timeout. Calls that read a reply pass a timeout
 * from CommonProperties or a fixed value. An InvocationTargetException carries a failure raised on
 * the far side. Each method either unwraps it and rethrows declared checked causes, or logs it and
 * returns null or false.
 */
package com.calsatro.d20.pc.transport;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Text;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.transport.DMRemote;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.res.ManifestData;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESEntity;
import com.calsatro.transport.CommonProperties;
import com.calsatro.transport.RemoteStatement;
import com.calsatro.transport.client.ClientToServerStub;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport.exceptions.TransportException;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JToggleButton;

/**
 * Client-side implementation of DMRemote in which every method is a thin wrapper over
 * invokeServerMethod. Besides the constructor, this class holds no state, so all connection state
 * lives in the ClientToServerStub superclass and the TransportClient given to it.
 */
public class DMStubOnPC extends ClientToServerStub implements DMRemote {
    /**
     * The TransportClient goes to the superclass, whose invokeServerMethod every method below uses
     * to send its RemoteStatement.
     */
    public DMStubOnPC(TransportClient tc) {
        super(tc);
    }

    @Override
    public void requestBroadcast(boolean center)throws TransportException {
        try{
            // The remote name and the Class array are sent together, so the one-argument and
            // two-argument requestBroadcast overloads are told apart by the array. The primitive
            // boolean.class must match the target's parameter even though center is autoboxed into
            // the Object array.
            invokeServerMethod( new RemoteStatement( "requestBroadcast", new Class[] {
            		boolean.class }, new Object[] {center} ), -1L, true, true );
		} catch ( InvocationTargetException ite ) {
			// The InvocationTargetException wrapper itself is logged, not its cause.
			// TransportException is not caught here and reaches the caller.
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

    @Override
    public void requestBroadcast(AbstractCreatureInPlay creatureToDemand, boolean center)throws TransportException {
        try{
            // Same remote name as the one-argument overload; the leading AbstractCreatureInPlay
            // class in the array is what distinguishes the two.
            invokeServerMethod( new RemoteStatement( "requestBroadcast", new Class[] {
                    AbstractCreatureInPlay.class, boolean.class }, new Object[] {creatureToDemand, center} ), -1L, true, true );
        } catch ( InvocationTargetException ite ) {
            LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
        }
    }

    @Override
    public void requestFOWToggle(Polygon poly)throws TransportException {
        try{
            invokeServerMethod( new RemoteStatement( "requestFOWToggle", new Class[] {
                    Polygon.class }, new Object[] {poly} ), -1L, true, true );
        } catch ( InvocationTargetException ite ) {
            LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
        }
    }

    @Override
    public void playerUpdateStatus(String player, String message, ChannelBox.STATUS status)throws TransportException {
        try{
            // The STATUS enum value is sent as an argument, so its class is listed as
            // ChannelBox.STATUS.class.
            invokeServerMethod( new RemoteStatement( "playerUpdateStatus", new Class[] {
                    String.class, String.class, ChannelBox.STATUS.class }, new Object[] {player, message, status} ), -1L, true, true );
        } catch ( InvocationTargetException ite ) {
            LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
        }
    }

    @Override
    public void requestCustomTopRightControlsAsync(final String requestPlayer)throws TransportException {
        try {
            // A null or empty requestPlayer falls back to the local application's username. For
            // example, passing "" sends the result of accessUsername() instead, so the remote side
            // always receives a non-empty requester name whenever that lookup returns one.
            final String requesterName = (requestPlayer != null && !requestPlayer.isEmpty()) ? requestPlayer : Rules.getInstance().getAbstractApp().accessUsername();
            // Uses the remote name requestCustomTopRightControls with a single String parameter.
            // The zero-argument overload further down uses the same name, and only the Class array
            // separates them. With a -1L timeout the reply is not read.
            invokeServerMethod( new RemoteStatement( "requestCustomTopRightControls", new Class[] {
                    String.class }, new Object[] {requesterName} ), -1L, true, true );
        } catch ( InvocationTargetException ite ) {
            // Here only the cause is logged, unlike the earlier methods that log the wrapper.
            Throwable t = ite.getCause();
            LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
        }
    }

    @Override
    public Object[] requestCustomTopRightControls()throws TransportException {
        try {
            // The reply must be a JToggleButton array or null, since the cast is not guarded. Any
            // other reply type raises ClassCastException to the caller, while a server-side
            // failure yields null.
            return (JToggleButton[]) invokeServerMethod( new RemoteStatement( "requestCustomTopRightControls", new Class[]{}, new Object[]{} ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true );
        } catch ( InvocationTargetException ite ) {
            Throwable t = ite.getCause();
            LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
            return null;
        }
    }

    @Override
    public HandoutData requestHandout( HandoutIdentifier handoutID )throws TransportException{
        try {
            // Handouts use the download timeout rather than the default invocation timeout. A
            // failure on the far side returns null, so callers must null-check the HandoutData.
            return (HandoutData) invokeServerMethod( new RemoteStatement( "requestHandout", new Class[] {
                    HandoutIdentifier.class }, new Object[] {handoutID} ), CommonProperties.getDownloadTimeout(), true, true );
		} catch ( InvocationTargetException ite ) {
			Throwable t = ite.getCause();
			LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
        	return null;
		}
    }

    @Override
    public StoredHandoutReference requestHandoutByName( String name )throws TransportException{
        try {
            // Looks up by name and also uses the download timeout. It returns null either when the
            // far side fails or when it replies with null.
            return (StoredHandoutReference) invokeServerMethod( new RemoteStatement( "requestHandoutByName", new Class[] {
                    String.class }, new Object[] {name} ), CommonProperties.getDownloadTimeout(), true, true );
        } catch ( InvocationTargetException ite ) {
            Throwable t = ite.getCause();
            LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
            return null;
        }
    }

    @Override
    public SkillBinder requestSkillBinder()throws TransportException{
        try {
            // Empty Class and Object arrays select the no-argument remote method. A server-side
            // failure returns null.
            return (SkillBinder) invokeServerMethod( new RemoteStatement( "requestSkillBinder", new Class[]{}, new Object[]{} ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true );
        } catch ( InvocationTargetException ite ) {
            Throwable t = ite.getCause();
            LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
            return null;
        }
    }

    @Override
    public Dice.RollResult rollRequested( Dice dd, GenericCreatureModel creature, String reason )throws TransportException{
        try {
            // The three-argument remote overload carries the creature, so the far side can apply
            // that creature's context to the roll.
            Dice.RollResult result = (Dice.RollResult) invokeServerMethod( new RemoteStatement( "rollRequested", new Class[] {
            		Dice.class, GenericCreatureModel.class, String.class  }, new Object[] { dd, creature, reason} ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true );

            // The returned roll is posted to the local dice box with the same reason text before
            // it is handed back. On a server-side failure the catch returns null and nothing is
            // posted.
            result.SendToDiceBox(reason);

            return result;
		} catch ( InvocationTargetException ite ) {
			Throwable t = ite.getCause();
			LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
        	return null;
		}
    }
    @Override
    public Dice.RollResult rollRequested( Dice dd, String reason )throws TransportException{
        try {
            // Two-argument overload without a creature. Otherwise it follows the same reply, post
            // and return order as the overload above.
            Dice.RollResult result = (Dice.RollResult) invokeServerMethod( new RemoteStatement( "rollRequested", new Class[] {
                    Dice.class, String.class  }, new Object[] { dd, reason} ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true );
            result.SendToDiceBox(reason);

            return result;
        } catch ( InvocationTargetException ite ) {
            Throwable t = ite.getCause();
            LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
            return null;
        }
    }

    @Override
    public void initActionRequested( String action, long creatureUIN )throws TransportException{
		try {
			// The Class array declares primitive long.class while the value is boxed with new
			// Long. The far side is thus matched against a long parameter, and the Object array
			// can still hold the number.
			invokeServerMethod( new RemoteStatement( "initActionRequested", new Class[] {
                    String.class, long.class }, new Object[] { action, new Long(creatureUIN) } ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

    @Override
    public void startInitRequested()throws TransportException{
    	try {
			// The Java method is startInitRequested but the remote name sent is rollInitiative.
			// new Class[0] and new Object[0] mark it as taking no arguments.
			invokeServerMethod( new RemoteStatement( "rollInitiative", new Class[0], new Object[0] ), -1L, true, true );
    	} catch ( InvocationTargetException ite ){
    		LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
    	}
    }

    @Override
    public void attackRequested( DeclaredCreatureAttack dca )throws TransportException{
		try {
			// Sends the whole declared attack as a single object; nothing is returned to the
			// caller.
			invokeServerMethod( new RemoteStatement( "attackRequested", new Class[] {
                    DeclaredCreatureAttack.class	}, new Object[] { dca } ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

    @Override
    public void skillRequested( long uin, GenericSkill s)throws TransportException{
		try {
			// This overload pairs a creature UIN with a GenericSkill. The overload below sends a
			// single DeclaredCreatureSkill under the same remote name, and the Class array tells
			// them apart.
			invokeServerMethod( new RemoteStatement( "skillRequested", new Class[] {
			                                                                        long.class, GenericSkill.class	}, new Object[] { new Long(uin), s} ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

    @Override
    public void skillRequested( DeclaredCreatureSkill dcs )throws TransportException{
        try{
            invokeServerMethod( new RemoteStatement( "skillRequested", new Class[] {
                    DeclaredCreatureSkill.class	}, new Object[] { dcs } ), -1L, true, true );
        } catch ( InvocationTargetException ite ){
            LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
        }
    }

    @Override
    public void savingThrowRequested( long uin, SavingThrow st)throws TransportException{
		try {
			// Saving throw, ability roll and touch attack requests below share one shape. Each
			// sends a creature UIN boxed as Long against a long.class parameter, plus the roll
			// description, and ignores the reply.
			invokeServerMethod( new RemoteStatement( "savingThrowRequested", new Class[] {
			                                                                              long.class, SavingThrow.class	}, new Object[] { new Long(uin), st} ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

    @Override
    public void abilityRollRequested( long uin, AbilityRoll ar)throws TransportException{
		try {
			invokeServerMethod( new RemoteStatement( "abilityRollRequested", new Class[] {
			                                                                              long.class, AbilityRoll.class	}, new Object[] { new Long(uin), ar} ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

    @Override
    public void touchAttackRequested( long uin, TouchAttack s)throws TransportException{
		try {
			invokeServerMethod( new RemoteStatement( "touchAttackRequested", new Class[] {
			                                                                              long.class, TouchAttack.class	}, new Object[] { new Long(uin), s} ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

    @Override
    public void grappleRequested( long uin )throws TransportException{
		try {
			// Only the creature UIN is sent; no target or roll object travels with it.
			invokeServerMethod( new RemoteStatement( "grappleRequested", new Class[] { long.class	}, new Object[] {new Long(uin)} ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

	@Override
	public void creatureAction(Long parameter, String category)throws TransportException {
		try {
			// The reply is cast to Boolean and kept in a local that is never read, so the caller
			// learns nothing of the outcome. The cast still throws ClassCastException if the reply
			// is some other type.
			Boolean retv = (Boolean) invokeServerMethod( new RemoteStatement( "creatureAction", new Class[] {
                    Long.class, String.class	}, new Object[] {parameter, category} ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			Throwable t = ite.getCause();
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", t );
		}
	}

    @Override
    public void spellRequested(SpellBeingCast sbc)throws TransportException {
        try{
            // Unlike the other calls that ignore their reply, this one passes the default
            // invocation timeout rather than -1L.
            invokeServerMethod( new RemoteStatement( "spellRequested", new Class[] {
                    SpellBeingCast.class	}, new Object[] { sbc } ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true);
        } catch ( InvocationTargetException ite ){
            Throwable t = ite.getCause();
            LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", t );
        }
    }

	@Override
	public boolean creatureActionRequest(List uins, String action)throws TransportException {
		try {
			// The Boolean reply is unboxed into the boolean return, so the far side must reply
			// with a non-null Boolean; unboxing null throws NullPointerException.
			return (Boolean) invokeServerMethod( new RemoteStatement( "creatureActionRequest", new Class[] {
			                                                                                                List.class, String.class	}, new Object[] { uins, action } ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true );
		} catch ( InvocationTargetException ite ){
			Throwable t = ite.getCause();
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", t );
			// A server-side failure reports false, the same value as a refused action, so callers
			// cannot tell the two apart.
			return false;
		}
	}

	@Override
	public boolean makeMove(List requests) throws TransportException {
		try {
			// The move requests list is sent as is, and the Boolean reply follows the same
			// unboxing rule as creatureActionRequest.
			return (Boolean) invokeServerMethod( new RemoteStatement( "makeMove", new Class[] {List.class}, new Object[] {requests} ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true );
		} catch ( InvocationTargetException ite ){
			Throwable t = ite.getCause();
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", t );
			return false;
		}
	}

	@Override
	public void moveTransition(List info, String username)throws TransportException {
		try {
			// Sends the transition info together with the username. The reply is not read.
			invokeServerMethod( new RemoteStatement( "moveTransition", new Class[] {
			                                                                         List.class, String.class }, new Object[] { info, username} ), -1L, true, true );
		} catch ( InvocationTargetException ite ) {
			Throwable t = ite.getCause();
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", t );
		}
	}

	@Override
	public void takeItems(long mobUIN, Map<Long, Integer> idToCountToTake)throws TransportException {
		try{
			invokeServerMethod( new RemoteStatement( "takeItems", new Class[] {
			                                                                    long.class, Map.class	}, new Object[] { new Long(mobUIN), new HashMap(idToCountToTake)} ), -1L, true, true );
		} catch ( InvocationTargetException ite ){
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

    @Override
    public List<RESEntity> fetchAllEntitiesForCategory(String resCategory)throws IOException, UnknownEntityException,TransportException {
        try {
        	// Entity lists use the download timeout. The raw reply is returned through an
        	// unchecked cast to List of RESEntity, so a wrong element type only shows up when the
        	// caller reads an element.
        	Object retv = invokeServerMethod( new RemoteStatement( "fetchAllEntitiesForCategory", new Class[] {
			                                                                                                    String.class	}, new Object[] { resCategory} ), CommonProperties.getDownloadTimeout(), true, true );
        	return (List<RESEntity>) retv;
		} catch ( InvocationTargetException ite ){
			// Causes the interface declares are rethrown as they are: IOException and
			// UnknownEntityException. Any other cause is logged and turned into a null return.
			Throwable t = ite.getCause();
			if ( t instanceof IOException )
				throw (IOException)t;
			else if ( t instanceof UnknownEntityException )
				throw (UnknownEntityException)t;
			else {
				LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
				return null;
			}
		}
    }

	@Override
	public void dropItems(long creatureUIN,List<ItemTemplate> items, List<Integer> counts) {
		try {
			// The primitive creatureUIN is autoboxed into the Object array while long.class is
			// declared.
			invokeServerMethod( new RemoteStatement( "dropItems", new Class[] {
					long.class, List.class, List.class}, new Object[] { creatureUIN , items, counts} ), -1L, true, true );
		} catch (TransportException | InvocationTargetException e) {
			LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", e);
		}
	}

	@Override
    public ManifestData fetchManifest(String resCategory, String manifestChkSum, String credentialChkSum, String ownershipChkSum) throws IOException, TransportException {
        try {
            // The three checksum strings are passed through unchanged alongside the category. This
            // uses the default timeout, not the download timeout.
            return (ManifestData) invokeServerMethod( new RemoteStatement( "fetchManifest", new Class[] {
                                                                                            String.class, String.class, String.class, String.class	},
                        new Object[] { resCategory, manifestChkSum, credentialChkSum, ownershipChkSum} ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true );
        } catch ( InvocationTargetException ite ){
            Throwable t = ite.getCause();
            // Only IOException is rethrown here. Every other cause, including an
            // UnknownEntityException, is logged, and the method returns null.
            if ( t instanceof IOException )
                throw (IOException)t;
            LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);

            return null;
        }
	}

    @Override
    public byte[] fetchEntityData(String resCategory, short entityID)throws IOException, UnknownEntityException,TransportException {
        try {
            // entityID is boxed with new Short against a short.class parameter. The reply is cast
            // to byte[], and the call uses the download timeout.
            return (byte[]) invokeServerMethod( new RemoteStatement( "fetchEntityData", new Class[] {
                                                                                                                String.class, short.class	}, new Object[] { resCategory, new Short(entityID)} ), CommonProperties.getDownloadTimeout(), true, true );
		} catch ( InvocationTargetException ite ){
			Throwable t = ite.getCause();
			if ( t instanceof IOException )
				throw (IOException)t;
			else if ( t instanceof UnknownEntityException )
				throw (UnknownEntityException)t;
			else {
				LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
				return null;
			}
		}
    }

	/**
	 * Not part of DMRemote. It wraps plain text in a single text token of the given type and sends
	 * it through addDialogToGameLog, so delivery follows that method's rules.
	 */
	public void sendGameLogEntry(String msg, String type) {
		try {
			// The float is passed through to the text token as given.
			GameLogEntry entry = new GameLogEntry( new GameLogEntryToken_Text( msg, 0.75f ), type);
			addDialogToGameLog( entry );
		} catch (TransportException e) {
			// transport failures are silently ignored here
		}
	}

    @Override
    public void addDialogToGameLog(GameLogEntry entry)throws TransportException {
        try{
            // From here the calls pass false for both flags, whereas the earlier ones pass true.
            // submitCreature and the methods after it return to true.
            invokeServerMethod( new RemoteStatement( "addDialogToGameLog", new Class[] {
                    GameLogEntry.class  }, new Object[] {entry} ), -1L, false, false );
        } catch ( InvocationTargetException ite ) {
            LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
        }
    }

    @Override
    public void uploadFileToGM(String subsystem, String filename, byte[] data, String fileMD5, boolean encrypted)throws TransportException, IOException {
        try {
        	// The Class array uses data.getClass(), which is byte[].class for a byte array. A null
        	// data array therefore throws NullPointerException before the request is built.
        	invokeServerMethod( new RemoteStatement( "uploadFileToGM", new Class[] {
        	                                                                          String.class, String.class, data.getClass(), String.class, boolean.class }, new Object[] { subsystem, filename, data, fileMD5, encrypted} ), CommonProperties.getDownloadTimeout(), false, false );
		} catch (InvocationTargetException ite) {
			// IOException causes are rethrown. Any other cause is only logged, and the upload
			// returns as if it had succeeded.
			Throwable t = ite.getCause();
			if ( t instanceof IOException )
				throw (IOException)t;
			else {
				LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
			}
		}
    }

	@Override
	public short uploadResImageReturnId(String category, String filename, byte[] data, String fileMD5, boolean encrypted) {
		try {
			// The Short reply is unboxed into the short return. A null reply throws
			// NullPointerException inside the try and is handled by the catch below.
			return (Short) invokeServerMethod( new RemoteStatement( "uploadResImageReturnId", new Class[] {
			                                                        String.class, String.class, data.getClass(), String.class, boolean.class }, new Object[] { category, filename, data, fileMD5, encrypted } ), CommonProperties.getDownloadTimeout(), false, false );
		}catch ( Exception ite ){
			// Catches every Exception, including TransportException, ClassCastException and the
			// unboxing NullPointerException. Each is logged and rethrown as an unchecked
			// RuntimeException, so this method never returns a fallback id.
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
			throw new RuntimeException( "Failed to accessCampaign", ite );
		}
	}

	@Override
    public void createTemplate(MapTemplate temp, long mapUIN)throws TransportException {
		try {
			// Create, delete and update template calls send the same pair: the MapTemplate and the
			// map UIN boxed as Long against long.class.
			invokeServerMethod( new RemoteStatement( "createTemplate", new Class[] {
			                                                                         MapTemplate.class, long.class	}, new Object[] { temp, new Long(mapUIN)} ), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

	@Override
    public void deleteTemplate(MapTemplate temp, long mapUIN)throws TransportException {
		try {
			invokeServerMethod( new RemoteStatement( "deleteTemplate", new Class[] {
			                                                                         MapTemplate.class, long.class	}, new Object[] { temp, new Long(mapUIN)} ), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

	@Override
    public void updateTemplate(MapTemplate temp, long mapUIN)throws TransportException {
		try {
			invokeServerMethod( new RemoteStatement( "updateTemplate", new Class[] {
			                                                                         MapTemplate.class, long.class	}, new Object[] { temp, new Long(mapUIN)} ), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
    }

	@Override
	public void useSpecialAbility( SpecialAbilityInProgress action )throws TransportException {
		try {
			// The in-progress ability object is sent whole, and no reply is awaited.
			invokeServerMethod( new RemoteStatement( "useSpecialAbility", new Class[] {
			                                                                        SpecialAbilityInProgress.class	}, new Object[] {
					action}), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

    @Override
    public void useFeatureBehavior(FeatureBehaviorInProgress inProgress)throws TransportException {
        try {
            // The FeatureBehaviorInProgress goes as the only argument with the same flags and -1L
            // timeout as useSpecialAbility.
            invokeServerMethod( new RemoteStatement( "useFeatureBehavior", new Class[] {
                    FeatureBehaviorInProgress.class }, new Object[] {
                    inProgress}), -1L, false, false );
        } catch ( InvocationTargetException ite ) {
            LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
        }
    }

	@Override
	public void modifyMapMarker( MapMarker.MarkerKey key, MapMarker marker )throws TransportException {
		try {
			// Both the key and the marker are sent, so the far side receives the key alongside the
			// marker object.
			invokeServerMethod( new RemoteStatement( "modifyMapMarker", new Class[] {
			                                                                        MapMarker.MarkerKey.class, MapMarker.class }, new Object[] { key, marker } ), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

	@Override
	public void submitPlayerToPlayerTell(String input)throws TransportException {
		try {
			// The raw input string is sent untouched.
			invokeServerMethod( new RemoteStatement( "submitPlayerToPlayerTell", new Class[] {
			                                                                        String.class }, new Object[] {input}), -1L, false, false);
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

    public void submitPlayerBroadcastMessage( String input )throws TransportException {
        try {
            invokeServerMethod( new RemoteStatement( "submitPlayerBroadcastMessage", new Class[] {
                    String.class }, new Object[] {input}), -1L, false, false);
        } catch ( InvocationTargetException ite ) {
            LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
        }
    }

	@Override
	public void createMapPing(final Point2D.Double point, final Color color) {
		try {
			// Point2D.Double.class names the nested class, so the far side is matched on that
			// exact parameter type rather than Point2D.
			invokeServerMethod(new RemoteStatement("createMapPing", new Class[]{Point2D.Double.class, Color.class}, new Object[]{point, color}), -1L, false, false);
		} catch (Exception throwable) {
			LoggingManager.severe(DMStubOnPC.class, "Unexpected exception", throwable);
		}
	}

	@Override
	public CampaignDefinition accessCampaign()throws TransportException {
		try {
			// Uses a fixed 60*1000L timeout, 60000, instead of a CommonProperties value, and casts
			// the reply to CampaignDefinition.
			return (CampaignDefinition) invokeServerMethod( new RemoteStatement( "accessCampaign", new Class[0], new Object[0] ), 60*1000L, false, false );
		} catch ( InvocationTargetException ite ){
			// A server-side failure is rethrown as RuntimeException rather than returning null, so
			// callers get either a reply or an exception.
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
			throw new RuntimeException( "Failed to accessCampaign", ite );
		}
	}

	@Override
	public void rotateCreatures(List<Long> mobUIN, int offset)throws TransportException {
		try {
			invokeServerMethod( new RemoteStatement( "rotateCreatures", new Class[] {
			                                                              List.class, int.class	}, new Object[] { mobUIN, new Integer(offset)} ), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

	@Override
	public void setCreatureRotation(List<Long> uins, int rotation)throws TransportException {

		try {
			// Same argument shape as rotateCreatures but under the remote name
			// setCreatureRotation.
			invokeServerMethod( new RemoteStatement( "setCreatureRotation", new Class[] {
			                                                             List.class, int.class	}, new Object[] { uins, new Integer(rotation)} ), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

	@Override
	public void requestCreatureChange( CreatureTemplateChange<?> change )throws TransportException {
		try {
			// The wildcard generic type is erased, so the raw CreatureTemplateChange.class is the
			// parameter class sent.
			invokeServerMethod( new RemoteStatement( "requestCreatureChange", new Class[] {
                                                                             CreatureTemplateChange.class	}, new Object[] { change} ), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

	@Override
	public void triggerHyperlink(D20Hyperlink hyperlink)throws TransportException {

		try {
			// The hyperlink object is forwarded whole, and no result comes back.
			invokeServerMethod( new RemoteStatement( "triggerHyperlink", new Class[] {
			                                                             D20Hyperlink.class	}, new Object[] { hyperlink} ), -1L, false, false );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

	@Override
	public void submitCreature(final Long creatureUIN, final AbstractCreatureInPlay creature)throws TransportException {
		try {
			// Returns to true for both flags, and sends the UIN as a boxed Long next to the
			// creature.
			invokeServerMethod( new RemoteStatement( "submitCreature", new Class[] {
			                                                             Long.class, AbstractCreatureInPlay.class	}, new Object[] { creatureUIN, creature} ), -1L, true, true );
		} catch ( InvocationTargetException ite ) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

	@Override
	public boolean requestCreatureVisibility(Long creatureUIN, String requestingUser) throws IOException, UnknownEntityException, TransportException {
		try {
			// The boolean answer uses the default timeout, and a null reply throws
			// NullPointerException on unboxing.
			return (Boolean) invokeServerMethod( new RemoteStatement( "requestCreatureVisibility", new Class[] {
			                                                                                                       Long.class, String.class	}, new Object[] { creatureUIN, requestingUser } ), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true );
		} catch ( InvocationTargetException ite ) {
			// IOException and UnknownEntityException causes are rethrown. Anything else is logged
			// and reported as false, the same value as a denial.
			Throwable t = ite.getCause();
			if ( t instanceof IOException )
				throw (IOException)t;
			else if ( t instanceof UnknownEntityException )
				throw (UnknownEntityException)t;
			else {
				LoggingManager.severe( DMStubOnPC.class, "Threw an impossible exception", t);
				return false;
			}
		}
	}



	@Override
	public FeatureLibraryCommonData requestForCommonDataUpdate(int hash)
			throws IOException, UnknownEntityException, TransportException {
		try {
			// The int hash is autoboxed. This overload waits for and returns the
			// FeatureLibraryCommonData, or null for an undeclared server-side cause.
			return (FeatureLibraryCommonData) invokeServerMethod(new RemoteStatement("requestForCommonDataUpdate", new Class[]{int.class}, new Object[]{hash}), CommonProperties.getDefaultRemoteInvocationTimeout(), true, true);
		} catch (InvocationTargetException ite) {
			Throwable t = ite.getCause();
			if (t instanceof IOException)
				throw (IOException) t;
			else if (t instanceof UnknownEntityException)
				throw (UnknownEntityException) t;
			else {
				LoggingManager.severe(DMStubOnPC.class, "Threw an impossible exception", t);
				return null;
			}
		}
	}

	@Override
	public void requestForCommonDataUpdate(int hash, String requesterName) throws IOException, UnknownEntityException, TransportException {
		try {
			// The two-argument overload adds the requester name, passes -1L and returns nothing.
			invokeServerMethod(new RemoteStatement("requestForCommonDataUpdate", new Class[]{int.class, String.class}, new Object[]{hash, requesterName}), -1L, true, true);
		} catch (InvocationTargetException ite) {
			// server-side failures of this asynchronous request are ignored
		}
	}

	@Override
	public void requestSendAllCreatures(Long mapUIN) throws TransportException {
		try {
			// The map UIN is declared as Long.class, the boxed type, unlike the primitive
			// long.class used for UINs elsewhere.
			invokeServerMethod(new RemoteStatement("requestSendAllCreatures",  new Class[]{Long.class}, new Object[]{mapUIN}), -1L, true, true);
		} catch (InvocationTargetException ite) {
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", ite );
		}
	}

	@Override
	public void fowVisibilityToggle(List generatedPolys, String hiddenTextForPC) throws TransportException {
		try {
			// The Boolean reply is cast and stored in a local that is never read. The polygon list
			// and hidden text are sent as given.
			Boolean worked = (Boolean) invokeServerMethod(new RemoteStatement("fowVisibilityToggle", new Class[]{List.class, String.class}, new Object[]{generatedPolys, hiddenTextForPC}), -1L, true, true);
		} catch (InvocationTargetException ite) {
			// Only the cause is logged, so the method returns normally after any server-side
			// failure.
			Throwable t = ite.getCause();
			LoggingManager.severe( DMStubOnPC.class, "Unexpected exception", t );
		}
	}
}
