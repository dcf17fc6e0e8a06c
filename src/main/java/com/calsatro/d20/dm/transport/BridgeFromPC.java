/*
 * Receives the calls that player clients make on the GM side and turns each one into a change to
 * the GM's game, a decision for the GM, or a reply. Most handlers pass their work to
 * D20LF.swingSafe or SwingUtilities.invokeLater. Several of them first read the calling client or
 * its username on the calling thread. Handlers then look creatures up again by UIN in the game, so
 * that the game's own objects change rather than the copies the client sent. Requests that need
 * approval become decisions passed to demandDecision, and accepted changes go back out through
 * accessChannels. Movement requests share _requestsQueue: makeMove and moveTransition add to it,
 * and MakeMoveLogic applies only the requests it can still remove from it.
 */
package com.calsatro.d20.dm.transport;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.feature.library.ui.decision.DecisionVC_ApproveItemsDrop;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.common.util.GlavBall;
import com.calsatro.d20.common.CampaignDefinition;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.console.creature.DecisionVC_UseSpecialAbility;
import com.calsatro.d20.common.creature.GenericCreatureModel;
import com.calsatro.d20.common.creature.SpecialAbilityInProgress;
import com.calsatro.d20.common.creature.attack.DeclaredCreatureAttack;
import com.calsatro.d20.common.creature.change.CreatureTemplateChange;
import com.calsatro.d20.common.creature.skill.DeclaredCreatureSkill;
import com.calsatro.d20.common.creature.skill.SkillOptionsMemory;
import com.calsatro.d20.common.dice.AbilityRoll;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.SavingThrow;
import com.calsatro.d20.common.dice.TouchAttack;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.skill.GenericSkill;
import com.calsatro.d20.common.game.skill.SkillBinder;
import com.calsatro.d20.common.game.spell.SpellBeingCast;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.Polygon;
import com.calsatro.d20.common.handout.HandoutData;
import com.calsatro.d20.common.handout.HandoutIdentifier;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.common.map.GenericMapView;
import com.calsatro.d20.common.map.MapMarker;
import com.calsatro.d20.common.map.animation.MapAnimation_Focus;
import com.calsatro.d20.common.map.movement.MapObjectMovementModel;
import com.calsatro.d20.common.map.template.MapTemplate;
import com.calsatro.d20.common.rest.util.CreatureChangesStorage;
import com.calsatro.d20.common.target.Target_Abstract;
import com.calsatro.d20.common.transport.DMRemote;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.common.transport.MakeMoveRequest;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.Console_AbstractLibrary;
import com.calsatro.d20.dm.decision.DecisionVC_ApproveTemplate;
import com.calsatro.d20.dm.decision.DecisionVC_BroadcastToPlayer;
import com.calsatro.d20.dm.decision.DecisionVC_ConfirmCreatureChange;
import com.calsatro.d20.dm.decision.DecisionVC_ReviewUpdatedCreature;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.event.SendCommonFeatureLibraryTask;
import com.calsatro.d20.dm.game.event.SendCustomTopRightControlsTask;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.instrument.MapInstrument_Default_DM;
import com.calsatro.d20.dm.map.instrument.fow.MapInstrument_FogOfWar;
import com.calsatro.d20.dm.portable.DecisionVC_AcceptUploadedCreature;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.res.ManifestData;
import com.calsatro.res.UnknownEntityException;
import com.calsatro.res.server.RESEntity;
import com.calsatro.res.server.RESServer;
import com.calsatro.res.server.ResWiring;
import com.calsatro.transport.exceptions.TransportException;
import com.calsatro.transport.server.ClientToServerBridge;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.util.CryptPacket;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.control.exception.UserVisibleException;
import com.lorbenix.common.exception.XMLException;
import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.common.threading.SafeThread;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class BridgeFromPC extends ClientToServerBridge implements DMRemote {
    private static final Logger lg = Logger.getLogger(BridgeFromPC.class);
    private final DM _dm;
    private final RESServer _res;

    /**
     * Holds the MakeMoveRequest objects that are waiting to be applied. Every read and write
     * synchronizes on the list itself, because the remote callers add to it and MakeMoveLogic,
     * running later, removes from it and clears it.
     */
    private List _requestsQueue;

    public BridgeFromPC(DM dm) {
        _dm = dm;
        // The resource server is fetched once here and used by the fetch methods; the upload
        // handlers call _dm.accessRES() again instead.
        _res = dm.accessRES();
        _requestsQueue = new ArrayList();
    }
    
    @Override
    public void requestBroadcast(boolean center) throws TransportException {        
        // A broadcast is not carried out on the player's word; the GM gets a
        // DecisionVC_BroadcastToPlayer and chooses what to do with it.
        _dm.demandDecision(new DecisionVC_BroadcastToPlayer(_dm, center), 1500);
    }

    @Override
    public void requestBroadcast(AbstractCreatureInPlay creatureToDemand, boolean center) throws TransportException {        
        // Same as the call above, except the decision is built around the creature the player
        // named.
        _dm.demandDecision(new DecisionVC_BroadcastToPlayer(_dm, creatureToDemand, center), 1500);
    }

    @Override
    public void requestFOWToggle(Polygon poly) throws TransportException {
        // When the allowPlayersToOpenDoors preference is off, the request is dropped without any
        // reply or log.
        if (_dm.accessPreferences().accessBoolean("allowPlayersToOpenDoors")) {
            MapInstrument_FogOfWar fowInstrument = _dm.peekFowInstrument();
            // The polygon comes from the client, so it is matched to the map's own fog polygons by
            // transformed bounds plus a name compared ignoring case, not by identity. The loop
            // does not stop at the first match, so every map polygon that matches is considered.
            for (int i = 0; i < _dm.accessMapView().accessMap().getFOWPolygons().size(); i++) {
                if (_dm.accessMapView().accessMap().getFOWPolygons().get(i).getBoundsTransformed().equals(poly.getBoundsTransformed()) && _dm.accessMapView().accessMap().getFOWPolygons().get(i).getName().equalsIgnoreCase(poly.getName())) {
                    // The fog-of-war activity monitor decides whether this polygon may be toggled;
                    // only a hit changes anything.
                    final boolean hit = fowInstrument.activityMonitor.considerDoor((DMMapModel) _dm.accessMapView().accessMap(), _dm.accessMapView().accessMap().getFOWPolygons().get(i));
                    if (hit) {
                        // Visibility is flipped rather than set, so two identical requests in a
                        // row leave the door as it was.
                        _dm.accessMapView().accessMap().getFOWPolygons().get(i).setVisible(!_dm.accessMapView().accessMap().getFOWPolygons().get(i).isVisible());
                        _dm.accessMapView().makeBufferDirty();
                        _dm.accessMapView().refresh();
                        // Only the one changed polygon is broadcast, with the GM's username as the
                        // source of the change.
                        _dm.accessChannels().broadcastFOWVisibilityChanged(Collections.singletonList(_dm.accessMapView().accessMap().getFOWPolygons().get(i)), _dm.accessUsername());
                    }
                }
            }
        }
    }

    @Override
    public void playerUpdateStatus(String username, String message, ChannelBox.STATUS status) throws TransportException {
        // Status updates have no effect on the game; they are only logged, and only when
        // enableVerboseDispatchLogging is on.
        if (!_dm.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
        } else {
            lg.warn("[BridgeFromPC] " + username + " called playerUpdateStatus with Message " + message + " Status: " + status);
        }
    }
    
    @Override
    public Object[] requestCustomTopRightControls() {
        // Synchronous variant: the controls go back as the return value of the remote call.
        return _dm.getCustomCommonTopRightControls();
    }
    
    @Override
    public void requestCustomTopRightControlsAsync(String client) {
        // Asynchronous variant: nothing is returned, and delivery to the named client is left to
        // the task object built here.
        new SendCustomTopRightControlsTask(_dm, client);
    }

    @Override
    public HandoutData requestHandout(HandoutIdentifier handoutId) throws UserVisibleException {
        return _dm.provideHandoutData(handoutId);
    }
    
    @Override
    public StoredHandoutReference requestHandoutByName(String handoutName) throws TransportException, UserVisibleException {
        return _dm.provideHandoutDataByName(handoutName);
    }

    @Override
    public SkillBinder requestSkillBinder() throws TransportException {
        // No skill binder is served through this bridge; callers get null.
        return null;
    }

    @Override
    public Dice.RollResult rollRequested(Dice dice, GenericCreatureModel creature, String color) {
        // The dice are rebuilt and rolled on the GM side, so the result that is logged and
        // returned is the GM's roll. The AD flag is copied explicitly after the copy constructor.
        final Dice dmDice = new Dice(dice);
        dmDice.setAD(dice.isAD());

        getInvokingClient();

        final Dice.RollResult roll = dmDice.roll();

        // The log entry is attributed to the creature. The cast assumes every creature passed in
        // is an AbstractCreatureInPlay.
        _dm.addToGameLog(GameLogTokenFactory.buildDice(GameLogTokenFactory.buildCtr((AbstractCreatureInPlay) creature), roll, color, true));
        _dm.playSoundOnGMandPCs(D20Sound.ID.DICE.getId());
        return roll;
    }

    @Override
    public Dice.RollResult rollRequested(Dice dice, String color) {
        final Dice dmDice = new Dice(dice);
        dmDice.setAD(dice.isAD());

        // In this variant no creature is given, so the calling client's key is used to attribute
        // the roll to the player.
        final ConnectionToClient.ClientKey clientKey = getInvokingClient();

        final Dice.RollResult roll = dmDice.roll();
        _dm.addToGameLog(GameLogTokenFactory.buildDice(GameLogTokenFactory.buildPlayer(clientKey), roll, color, true));

        _dm.playSoundOnGMandPCs(D20Sound.ID.DICE.getId());
        return roll;
    }

    @Override
    public void initActionRequested(String action, final long mobUIN) {
        ConnectionToClient.ClientKey clientKey = getInvokingClient();

        // The username is resolved here on the remote thread, before the check is queued for
        // later.
        final String requestingPlayer = DM.resolveUsername(clientKey);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The check runs against the creature that is current in initiative at the moment
                // it executes. For example, if creature 42 is up and owned by "alice", a request
                // from "bob" for 42 is logged and ignored, a request from "alice" is passed on,
                // and a request for 41 is ignored as not up in init.
                final CreatureInPlay active = (CreatureInPlay) _dm.accessGameNative().accessCurrentCreature();
                if (null != active && active.getUIN() == mobUIN) {
                    final String owner = active.getOwner();
                    if ("Publicly Owned".equals(owner) || requestingPlayer.equals(owner)) {
                        _dm.initActionRequested(action, mobUIN);
                    } else {
                        lg.warn("Ignoring attempt by " + requestingPlayer + " in initActionRequested to control creature they don't control");
                    }
                } else {
                    lg.warn("Ignoring attempt by " + requestingPlayer + " in initActionRequested to control creature not up in init");
                }
            }
        });        
    }

    @Override
    public void startInitRequested() throws TransportException {
    }

    @Override
    public void attackRequested(DeclaredCreatureAttack attack) {
        // The attack is checked and applied later by AttackRequestedLogic; this method returns
        // before that happens.
        D20LF.swingSafe(new AttackRequestedLogic(attack), false);
    }

    /**
     * Checks that the attack's target is valid, swaps in the game's own attacker, marks the attack
     * as coming from a player and hands it to recognizeAttack. An attack whose target fails
     * verification, or whose attacker UIN is unknown, is logged and dropped.
     */
    private class AttackRequestedLogic extends SafeRunnable {
        private final DeclaredCreatureAttack _attack;

        private AttackRequestedLogic(DeclaredCreatureAttack attack) {
            super(AttackRequestedLogic.class.getName());

            _attack = attack;
        }

        @Override
        protected void safeRun() {
            final Target_Abstract target = _attack.getTarget();
            // The target must be initialized against this DM before verify can check it. A
            // UserVisibleException from verify ends the run without applying anything.
            target.initializeTransient(_dm);
            try {
                target.verify(_dm);
            } catch (UserVisibleException uve) {
                BridgeFromPC.lg.warn("Ignoring attack: " + uve.getMessage());
                return;
            }

            final long attackerUIN = _attack.getAttacker().getUIN();
            // The attacker object sent by the client is looked up by UIN and replaced by the
            // game's creature, so recognizeAttack works on the live creature.
            AbstractCreatureInPlay attacker = (AbstractCreatureInPlay) _dm.accessGame().accessCreatureByUIN(attackerUIN);
            if (null == attacker) {
                BridgeFromPC.lg.warn("Ignoring attack: attacker " + attackerUIN + " does not exist");
            } else {
                _attack.setAttacker(attacker);
                _attack.markPlayer();

                _dm.recognizeAttack(_attack);
            }
        }
    }

    /**
     * Shared lookup for the handlers below. The result is cast to CreatureInPlay, and callers
     * treat null as an unknown UIN.
     */
    private CreatureInPlay resolveCreature(long mobUIN) {
        return (CreatureInPlay) _dm.accessGameNative().accessCreatureByUIN(mobUIN);
    }

    @Override
    public void skillRequested(final long mobUIN, final GenericSkill skill) {
        // A bare skill is wrapped in a DeclaredCreatureSkill, with 0, a new SkillOptionsMemory and
        // the creature from _dm.accessCreature(mobUIN) as the actor, then takes the same path as a
        // declared skill.
        D20LF.swingSafe(new DeclaredSkillRequestedLogic(new DeclaredCreatureSkill(skill, 0, _dm.accessCreature(mobUIN), new SkillOptionsMemory())), false);
    }

    @Override
    public void skillRequested(DeclaredCreatureSkill declared) {
        D20LF.swingSafe(new DeclaredSkillRequestedLogic(declared), false);
    }

    /**
     * Same flow as AttackRequestedLogic, but a target is optional: verification only runs when the
     * skill has one, and the result goes to recognizeAction.
     */
    private class DeclaredSkillRequestedLogic extends SafeRunnable {
        private final DeclaredCreatureSkill _skill;

        private DeclaredSkillRequestedLogic(final DeclaredCreatureSkill skill) {
            super(SkillRequestedLogic.class.getName());

           _skill = skill;
        }

        @Override
        protected void safeRun() {
            final Target_Abstract target = _skill.getTarget();
            if (target != null) {
                target.initializeTransient(_dm);
                try {
                    target.verify(_dm);
                } catch (UserVisibleException uve) {
                    BridgeFromPC.lg.warn("Ignoring attack: " + uve.getMessage());
                    return;
                }
            }

            final long actorUIN = _skill.getActor().getUIN();
            AbstractCreatureInPlay actor = (AbstractCreatureInPlay) _dm.accessGame().accessCreatureByUIN(actorUIN);
            if (null == actor) {
                BridgeFromPC.lg.warn("Ignoring attack: attacker " + actorUIN + " does not exist");
            } else {
                // The client's actor is replaced by the game's creature of the same UIN before
                // markPlayer and recognizeAction.
                _skill.setActor(actor);
                _skill.markPlayer();

                _dm.recognizeAction(_skill);
            }
        }
    }


    /**
     * Resolves the creature by UIN and passes it with the skill to recognizeSkillRoll; an unknown
     * UIN is logged as an error and nothing else happens.
     */
    private class SkillRequestedLogic extends SafeRunnable {
        private final long _mobUIN;
        private final GenericSkill _skill;

        private SkillRequestedLogic(long mobUIN, GenericSkill skill) {
            super(SkillRequestedLogic.class.getName());

            _mobUIN = mobUIN;
            _skill = skill;
        }

        @Override
        protected void safeRun() {
            CreatureInPlay mob = resolveCreature(_mobUIN);
            if (mob != null) {
                _dm.recognizeSkillRoll(mob, _skill);
            } else {
                BridgeFromPC.lg.error("skillRequested(): Creature does not exist for id: " + _mobUIN);
            }
        }

    }

    @Override
    public void savingThrowRequested(long mobUIN, SavingThrow save) {
        // Follows the same pattern as the other roll handlers: queue a runnable, resolve the
        // creature by UIN when it runs, then call the matching recognize method on the DM.
        D20LF.swingSafe(new SavingThrowRequestedLogic(mobUIN, save), false);
    }

    private class SavingThrowRequestedLogic extends SafeRunnable {
        private final long _mobUIN;
        private final SavingThrow _save;

        private SavingThrowRequestedLogic(long mobUIN, SavingThrow save) {
            super(SavingThrowRequestedLogic.class.getName());

            _mobUIN = mobUIN;
            _save = save;
        }

        @Override
        protected void safeRun() {
            // The creature is resolved when the runnable runs, not when the request arrives, so a
            // creature removed in between is reported as missing.
            CreatureInPlay mob = resolveCreature(_mobUIN);
            if (mob != null) {
                _dm.recognizeSave(mob, _save,true);
            } else {
                BridgeFromPC.lg.error("savingThrowRequested(): Creature does not exist for id: " + _mobUIN);
            }
        }

    }

    @Override
    public void abilityRollRequested(long mobUIN, AbilityRoll roll) {
        // Ability rolls follow the same resolve-then-recognize path as saving throws.
        D20LF.swingSafe(new AbilityRollRequestedLogic(mobUIN, roll), false);
    }

    private class AbilityRollRequestedLogic extends SafeRunnable {
        private final long _mobUIN;
        private final AbilityRoll _roll;

        private AbilityRollRequestedLogic(long mobUIN, AbilityRoll roll) {
            super(AbilityRollRequestedLogic.class.getName());

            _mobUIN = mobUIN;
            _roll = roll;
        }

        @Override
        protected void safeRun() {
            CreatureInPlay mob = resolveCreature(_mobUIN);
            if (mob != null) {
                _dm.recognizeAbilityRoll(mob, _roll,true);
            } else {
                BridgeFromPC.lg.error("abilityRollRequested(): Creature does not exist for id: " + _mobUIN);
            }
        }

    }
    @Override
    public void touchAttackRequested(long mobUIN, TouchAttack touchAttack) throws TransportException {
        // Touch attacks follow the same path; only the recognize method differs.
        D20LF.swingSafe(new TouchAttackRequestedLogic(mobUIN, touchAttack), false);
    }

    private class TouchAttackRequestedLogic extends SafeRunnable {
        private final long _mobUIN;
        private final TouchAttack _touchAttack;

        private TouchAttackRequestedLogic(long mobUIN, TouchAttack touchAttack) {
            super(TouchAttackRequestedLogic.class.getName());

            _mobUIN = mobUIN;
            _touchAttack = touchAttack;
        }

        @Override
        protected void safeRun() {
            CreatureInPlay mob = resolveCreature(_mobUIN);
            if (mob != null) {
                _dm.recognizeTouchAttack(mob, _touchAttack,true);
            } else {
                BridgeFromPC.lg.error("touchAttackRequested(): Creature does not exist for id: " + _mobUIN);
            }
        }

    }
    @Override
    public void grappleRequested(long mobUIN) {
        // A grapple carries only the UIN, so the runnable has nothing to check beyond whether the
        // creature exists.
        D20LF.swingSafe(new GrappleRequestedLogic(mobUIN), false);
    }

    private class GrappleRequestedLogic extends SafeRunnable {
        private final long _mobUIN;

        private GrappleRequestedLogic(long mobUIN) {
            super(GrappleRequestedLogic.class.getName());

            _mobUIN = mobUIN;
        }

        @Override
        protected void safeRun() {
            CreatureInPlay mob = resolveCreature(_mobUIN);
            if (mob != null) {
                _dm.recognizeGrapple(mob, true);
            } else {
                BridgeFromPC.lg.error("grappleRequested(): Creature does not exist for id: " + _mobUIN);
            }
        }


    }


    @Override
    public void spellRequested(SpellBeingCast spell) {
        // A spell is never cast directly from a player's request; it is turned into a decision for
        // the GM.
        D20LF.swingSafe(new SpellRequestedLogic(spell), false);
    }

    private class SpellRequestedLogic extends SafeRunnable {
        private final SpellBeingCast _spell;

        private SpellRequestedLogic(SpellBeingCast spell) {
            super(SpellRequestedLogic.class.getName());

            _spell = spell;
        }

        @Override
        protected void safeRun() {
            // buildSpellCast builds the same special-ability decision type that useSpecialAbility
            // uses, here set up for the spell being cast.
            final DecisionVC_UseSpecialAbility caster = DecisionVC_UseSpecialAbility.buildSpellCast(_dm, _spell);
            _dm.demandDecision(caster);
        }
    }

    @Override
    public boolean creatureActionRequest(List<AbstractCreatureInPlay> creatures, final String action) {

        D20LF.swingSafe(new CreatureRequestLogic(creatures, action), false);
        // Returns true as soon as the work is queued, whatever the later ownership checks decide.
        return true;
    }

    private class CreatureRequestLogic extends SafeRunnable {
        private List<AbstractCreatureInPlay> _creatures;
        private String _action;
        private final String _requester;

        private CreatureRequestLogic(List<AbstractCreatureInPlay> creatures, String action) {
            super(CreatureRequestLogic.class.getName());

            _creatures = creatures;
            _action = action;
            // The constructor runs on the remote calling thread, so the requester is captured here
            // while getInvokingClient still refers to this call.
            _requester = DM.resolveUsername(BridgeFromPC.this.getInvokingClient());
        }

        @Override
        protected void safeRun() {
            // "endMove" is accepted and does nothing, and any action other than the two visibility
            // actions is ignored as well.
            if (_action.equals("endMove")) {
                // endMove is not handled here
            } else if (_action.equals("makeVisible")) {
                _creatures.forEach(c -> applyVisibility(c, true));
            } else if (_action.equals("makeNotVisible")) {
                _creatures.forEach(c -> applyVisibility(c, false));
            }
        }

        /**
         * Each creature is looked up again by UIN, so the game's creature is changed, not the copy
         * in the request. Unknown creatures, and creatures that are neither owned by the requester
         * nor public, are logged and skipped, while the rest of the list is still processed.
         */
        private void applyVisibility(AbstractCreatureInPlay requested, boolean visible) {
            final CreatureInPlay creature = resolveCreature(requested.getUIN());
            if (null == creature || !creature.isOwnedByOrPublic(_requester)) {
                lg.warn("Ignoring visibility request by " + _requester + " for creature " + requested.getUIN());
                return;
            }
            creature.setVisible(visible);
            // After the visibility flag changes, the updated creature is sent out so that clients
            // see it.
            _dm.accessChannels().sendCreature(creature);
        }
    }

    @Override
    public void fowVisibilityToggle(List polygons, String source) {
        D20LF.swingSafe(new FOWVisibilityToggleLogic(polygons, source), false);
    }

    private class FOWVisibilityToggleLogic extends SafeRunnable {
        private List _polygons;
        private String _source;

        private FOWVisibilityToggleLogic(List polygons, String source) {
            super(CreatureRequestLogic.class.getName());

            _polygons = polygons;
            _source = source;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void safeRun() {
            Iterator<Polygon> poly = _polygons.iterator();
            while (poly.hasNext()) {
                Polygon p = poly.next();
                System.out.println("poly: " + p.getName());
            }

        }
    }

    /**
     * Called from the PC. Queues the requested moves that are not already queued and processes them on the
     * Swing thread.
     *
     * @param requests the requests for the move.
     * @return always true.
     */
    @Override
    public boolean makeMove(final List<MakeMoveRequest> requests) {
        // found is reset for each request, so after the loop it reflects only the last request,
        // while added records whether any request was new.
        boolean found = false;
        boolean added = false;
        if (requests != null) {
            synchronized (_requestsQueue) {
                for (MakeMoveRequest request : requests) {
                    found = false;
                    // Duplicates are detected by comparing getID with every queued request, not by
                    // equals.
                    for(MakeMoveRequest queued : (ArrayList<MakeMoveRequest>)_requestsQueue) {
                        if (queued.getID() == request.getID()) {
                            found = true;
                        }
                    }
                    if (!found) {
                        _requestsQueue.add(request);
                        added = true;
                    } else
                        System.out.println("[makeMove] found request " + request.getID() + " already in queue.");
                }
            }
        }

        // Worked cases: for requests A (new) and B (queued), found is true and added is true, so a
        // run is scheduled; for B alone, found is true and added is false, so nothing is
        // scheduled. When requests is null, found stays false and MakeMoveLogic runs with null,
        // which cancels the current creature's move and clears the queue.
        if (!found || added)
            D20LF.swingSafe(new MakeMoveLogic(requests), true);

        return true;
    }

    @Override
    public void creatureAction(Long uin, String action) throws TransportException {
    }

    /**
     * Unlike makeMove, duplicates here are found with contains, which uses the request's equals,
     * and elements that are not MakeMoveRequest are neither queued nor flagged. Once found is true
     * it stays true.
     */
    @Override
    public void moveTransition(List requests, String source) {
        boolean found = false;
        synchronized (_requestsQueue) {
            for (Object request : requests)
            {
                if (request instanceof MakeMoveRequest) {
                    if (_requestsQueue.contains((MakeMoveRequest)request)) {
                        found = true;
                    }
                    else {
                        _requestsQueue.add((MakeMoveRequest)request);
                    }
                }
            }
        }

        // A run is scheduled when none of the requests was already queued, or whenever a source is
        // named. For example, an empty source with one request already queued schedules nothing,
        // while a source of "bob" always schedules a run with "bob" as the mover.
        if (!found || !source.isEmpty()) {
            D20LF.swingSafe(new MakeMoveLogic(requests, source, false), true);
        }
    }

    /**
     * Applies queued move requests: it places each creature, attaches its movement and sends the
     * result out. It also runs the effects that depend on movement and the fog checks, then
     * refreshes the GM map view. A null request list means that the current creature's movement is
     * cancelled instead.
     */
    private class MakeMoveLogic extends SafeRunnable {
        private final List<MakeMoveRequest> _requests;
        private final boolean _broadcast;
        /**
         * The name of the user who moved. When it is empty, it is filled in from the first request
         * that carries a username.
         */
        private final String _mover;

        private MakeMoveLogic(List<MakeMoveRequest> requests, String mover, boolean broadcast) {
            super(MakeMoveLogic.class.getName());

            _requests = requests;
            _broadcast = broadcast;
            _mover = mover;
        }

        /**
         * Used by makeMove, where the caller gives no mover, so the mover is learned from the
         * requests themselves.
         */
        private MakeMoveLogic(List<MakeMoveRequest> requests) {
            super(MakeMoveLogic.class.getName());

            _requests = requests;
            _broadcast = true;
            _mover = "";
        }

        @Override
        protected void safeRun() {
            // The current initiative creature is read before the loop. It is used after the loop
            // for the effects that run during initiative.
            CreatureInPlay current = (CreatureInPlay) _dm.accessGame().accessCurrentCreature();

            // The null case cancels the current creature's move and clears every queued request,
            // not just that creature's.
            if (_requests == null) {

                current = (CreatureInPlay) _dm.accessGame().accessCurrentCreature();
                if (current != null && current.getMovement() != null) {
                    MapInstrument_Default_DM.cancelMove(_dm, current);
                    synchronized (_requestsQueue) {
                        _requestsQueue.clear();
                    }
                }
            } else {
                final Set<Long> creaturesThatJustMoved = new HashSet<>();
                boolean didMovementOccur = false;
                final boolean inInit = _dm.accessGame().isInInit();
                GameModel game = _dm.accessGameNative();
                DMMapModel currentMap = game.getMapMemory().accessCurrentMap();
                CreatureInPlay creature;
                MapInstrument_FogOfWar fowInstrument = _dm.peekFowInstrument();
                boolean prompt = false;
                String mover = _mover;
                int totalDistance = 0;
                ArrayList<MakeMoveRequest> requestsToRemove = new ArrayList<>();
                for (MakeMoveRequest request : _requests) {
                    boolean queued;
                    synchronized (_requestsQueue) {
                        // Removing the request from the queue is how a request is claimed. A
                        // request that another run has already removed, or that was never queued,
                        // is skipped, so overlapping runs do not apply it twice.
                        queued = _requestsQueue.remove(request);
                    }
                    if (!queued)
                        continue;
                    // The first request with a non-empty username sets the mover for the rest of
                    // this batch.
                    if(mover.isEmpty() && !request.getUsername().isEmpty()) {
                        mover = request.getUsername();
                    }
                    creature = (CreatureInPlay) game.accessCreatureByUIN(request.getUIN());
                    if (creature != null) {
                        Point destination = request.getDestination();
                        // The location is set from the request's destination before the movement
                        // is attached.
                        creature.setLocation(destination);
                        MapObjectMovementModel movement = request.getMovement();
                        // If the movement cannot be attached, the creature is left with no
                        // movement, but the request is still processed below.
                        try {
                            movement.assignMOB(creature);
                            creature.setMovement(movement);
                        } catch (Exception e) {
                            lg.warn("[BridgeFromPC:moveTransition] movement came back null from request");
                            creature.setMovement(null);
                        }
                        // Only creatures on the map that is currently shown are brought to the
                        // front.
                        if (null != currentMap && currentMap.getUIN().equals(creature.getMapUIN())) {
                            currentMap.creatureToFront(creature);
                        }
                        int distance = 0;
                        try {
                            // The distance depends on the setting for counting diagonals as extra.
                            // Any failure leaves the distance at 0, which the no-move test below
                            // then treats as no movement.
                            distance = movement.resolveDistance(_dm.accessCountDiagonalAsExtra());
                        } catch (Exception e) {
                            //do nothing
                        }

                        try {
                                // Outside initiative, template-bound effects are handled for each
                                // creature that really moved. During initiative they are handled
                                // once after the loop, for the current creature only.
                                if (!inInit && (distance > 0 || movement.accessReturnPath().size() > 1)) {
                                    _dm.accessAppliedFeatureBehaviorManager().handleTemplateBoundEffects(creature);
                                }
                        } catch (Exception e) {
                            lg.warn("[BridgeFromPC] null pointer exception caught -- " + e.getMessage());
                        }
                        try {
                            // A request with zero distance and a return path of at most one point
                            // is treated as no move. It is collected into requestsToRemove and
                            // takes none of the steps below.
                            if (distance <= 0 && movement.accessReturnPath().size() <= 1) {
                                // did not really move, consider it a processed request
                                requestsToRemove.add(request);
                            }
                            else {
                                didMovementOccur = true;
                                totalDistance = distance;

                                creaturesThatJustMoved.add(creature.peekUIN());
                                // Fog results are OR-ed across the batch, so the activity monitor
                                // prompts at most once, after the loop.
                                prompt |= fowInstrument.activityMonitor.consider(creature, currentMap);
                                // The update is sent tagged with the mover only when the mover is
                                // not the GM. Outside initiative, a clear-movement request from
                                // "GM" follows it.
                                if (!mover.equalsIgnoreCase(_dm.accessUsername())) {
                                    if (_dm.accessPreferences().accessBoolean("enableVerboseDispatchLogging")) {
                                        lg.warn("[BridgeFromPC] updating creature " + creature.getName() + " for mover " + mover);
                                    }
                                    _dm.accessChannels().sendCreature(creature, mover);
                                    if (!_dm.accessGame().isInInit())
                                        _dm.accessChannels().sendClearMovementRequest(creature.getUIN(), "GM");
                                }
                            }
                        } catch (Exception e) {
                            lg.warn("[BridgeFromPC] failed to process movement for creature " + creature.getName(), e);
                        }

                        // The movement sound plays for each processed request whose movement has
                        // stopped moving, whether or not it covered any distance.
                        if (movement != null && !movement.isMoving()) {
                            _dm.playSoundOnGMandPCs(D20Sound.ID.MOVEMENT.getId());
                        }

                    } else {
                        // A request naming an unknown creature does not throw; the whole game is
                        // broadcast again instead.
                        lg.error("Illegal PC access to unknown creature: " + request.getUIN());
                        _dm.broadcastGame();
                    }
                }
                int distance = 0;
                if (current != null && current.getMovement() != null) {
                    distance = current.getMovement().resolveDistance(_dm.accessCountDiagonalAsExtra());
                }

                // The prompt is shown once for the whole batch, after every creature has been
                // placed.
                if (prompt) {
                    fowInstrument.activityMonitor.prompt();
                }
                if (inInit && didMovementOccur) {
                    _dm.accessAppliedFeatureBehaviorManager().handleTemplateBoundEffects(current);
                }
                List requests = new ArrayList(_requests);
                requests.removeAll(requestsToRemove);
            }
            // The map view is refreshed both after a cancel and after a batch of moves.
            GenericMapView genericMapView = _dm.accessMapView();
            genericMapView.makeBufferDirty();
            genericMapView.refreshInstrumentDropBar();
            genericMapView.repaintFloor();
        }
    }

    @Override
    public void takeItems(final long creatureUIN, Map<Long, Integer> pickedCount) throws TransportException{
        // The request is handed to TakeItemsLogic and applied later; the remote call returns at
        // once.
        D20LF.swingSafe(new TakeItemsLogic(creatureUIN, pickedCount), false);
    }

    private class TakeItemsLogic extends SafeRunnable {
        private final long _creatureUIN;
        private final Map<Long, Integer> _picked;

        private TakeItemsLogic(long creatureUIN, Map picked) {
            super(TakeItemsLogic.class.getName());

            _creatureUIN = creatureUIN;
            _picked = picked;
        }
        
        @Override
        protected void safeRun() {
            // The request is dropped in silence when the creature is unknown, when it is not on
            // the map currently shown, or when nothing was picked.
            final CreatureInPlay creature = (CreatureInPlay) _dm.accessGameNative().accessCreatureByUIN(_creatureUIN);
            if (creature == null)
                return;
            final DMMapModel map = (DMMapModel) _dm.accessMapView().accessMap();
            if (!(map.getUIN().equals(creature.getMapUIN())))
                return;

            if (_picked == null || _picked.isEmpty())
                return;

            // The picked map, from a Long key to a count, is passed on unchanged to the DM, which
            // works out what the creature takes.
            _dm.declareItemForCreatureToTake(creature, _picked);
        }
    }

    @Override
    public ManifestData fetchManifest(String category, String manifestChkSum, String credentialChkSum, String ownershipChkSum) throws IOException {
        // The three checksums are passed through unchanged; what comes back is decided by the
        // resource server.
        return _res.fetchManifest(category, manifestChkSum, credentialChkSum, ownershipChkSum);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<RESEntity> fetchAllEntitiesForCategory(String category) throws IOException, UnknownEntityException, TransportException {
        // The category is rescanned first so that files written since the last scan, such as
        // uploads, are listed. The listing is copied into a new list before it is returned.
        _res.scanForChanges(category);
        return new ArrayList(_res.getListing(category));
    }

    @Override
    public void dropItems(final long uin, List<ItemTemplate> itemsDropped, List<Integer> counts) {
        // Dropped items are not removed directly; the GM approves the drop through a decision.
        DecisionVC_ApproveItemsDrop dc = new DecisionVC_ApproveItemsDrop(_dm, uin, itemsDropped, counts);
        _dm.demandDecision(dc);
    }

    @Override
    public byte[] fetchEntityData(String category, short ID) throws IOException, UnknownEntityException {
        return _res.fetchEntityData(category, ID);
    }
    
    @Override
    public void addDialogToGameLog(GameLogEntry entry) throws TransportException {		
		// The entry from the client is added to the game log as it was sent.
		_dm.addToGameLog(entry);
	}
    
    /**
     * Builds the destination for an upload as uploads/<player username>/<bare file name> under the
     * campaign root, checking each directory level with validateDirectory. For example,
     * "x/y/orc.zip" from player "bob" becomes <campaign root>/uploads/bob/orc.zip.
     */
    private File locateUploadFile(String filename) throws IOException{
        final ConnectionToClient.ClientKey clientKey = getInvokingClient();

        File root=new File(_dm.accessCampaign().getRoot(), "uploads");
        FileLibrary.validateDirectory(root);
        
        // The username comes from the calling client's LogonID, so each player's uploads go to a
        // separate directory.
        String pcUsername = ((LogonID) clientKey.getClientID()).getUsername();
        File userRootDir=new File(root, pcUsername);
        FileLibrary.validateDirectory(userRootDir);
        
        // only the bare file name is used so uploads stay inside the user's directory
        File destFile=new File(userRootDir, new File(filename).getName());
        return destFile;
    }
    
    @Override
    public void uploadFileToGM(String subsystem, final String filename, byte[] rawFileData, String fileMD5, boolean encrypted) throws IOException{
        File destFile=locateUploadFile(filename);
        // The file is written before its hash is checked, so on a mismatch the file is already on
        // disk and the IOException only reports the failure to the client.
        FileLibrary.writeDataToFile(rawFileData, destFile);
        
        // validate the hash
        String destMD5=FileLibrary.md5File(destFile);
        if(!destMD5.equals(fileMD5))
            throw new IOException("MD5 mismatch on GM for file: "+destFile.getAbsolutePath());
        
        final ConnectionToClient.ClientKey clientKey = getInvokingClient();

        DM.resolveUsername(clientKey);


        // The import runs on its own thread, so the remote call returns once the file is stored
        // and its hash checked. The file, subsystem and client key are captured for that thread.
        SafeThread thread=new SafeThread("FileUploadHandler"){
            @Override
            protected final void safeRun() {
                lg.info("Received file: " + destFile.getAbsolutePath());
                // Only the "d20_ctr" subsystem is handled; any other value is logged as an error
                // after the file has been saved.
                if ("d20_ctr".equals(subsystem)) {
                    File file = destFile;

                    //detect and handle legacy procedure, where creature should be converted into ball
                    if (Console_AbstractLibrary.isLegacy(destFile)) {
                        try {
                            file = Console_AbstractLibrary.convertZipToGlavBall(destFile);
                        } catch (Exception e) {
                            lg.warn("Failed to convert legacy Creature", e);
                        }
                    }
                    try {
                        byte[] data = FileLibrary.getBytesFromSmallFile(file);
                        GlavBall glavball = new GlavBall(data);
                        RESServer res = _dm.accessRES();
                        // The crypt packet is looked up by the uploading player's username before
                        // the creature's entities are imported.
                        CryptPacket packet = res.findCryptPacket(DM.resolveUsername(clientKey));
                        ResWiring wiring = res.importCategoryEntities(glavball, packet, false);


                        // The import result is not placed in the game directly; the GM accepts or
                        // rejects the uploaded creature through a decision.
                        _dm.demandDecision(new DecisionVC_AcceptUploadedCreature(_dm, wiring, glavball, clientKey));
                    } catch (IOException ioe) {
                        lg.warn("Failed to accept creature", ioe);
                    } catch (XMLException xmle) {
                        // An XMLException is reported to the GM as an out-of-date creature; an
                        // IOException is only logged.
                        _dm.displaySystemMessage("Failed to accept out of date creature.");
                        lg.warn("Failed to accept creature", xmle);
                    }
                } else {
                    lg.error("Unknown upload subsystem: " + subsystem);
                }
            }
        };
        thread.start();
    }

    @Override
    public short uploadResImageReturnId(String category, String filename, byte[] rawFileData, String fileMD5, boolean encrypted)
    {
        // Only these five categories accept uploads. Callers get 0 both for any other category and
        // for any failure inside the try, including a hash mismatch.
        if ("STATUS".equals(category) || "MARKERS".equals(category) || "LIGHTS".equals(category) || "CTR".equals(category) || "ITEM".equals(category)) {
            try {
                File cat = _dm.accessRES().getCategory(category).getRootDir();
                // only the bare file name is used so uploads stay inside the category directory
                File destFile = new File(cat, new File(filename).getName());
                FileLibrary.writeDataToFile(rawFileData, destFile);

                // validate the hash
                String destMD5 = FileLibrary.md5File(destFile);
                if (!destMD5.equals(fileMD5))
                    throw new IOException("MD5 mismatch on GM for file: " + destFile.getAbsolutePath());

                final ConnectionToClient.ClientKey clientKey = getInvokingClient();
                DM.resolveUsername(clientKey);
                lg.info("Received file: " + destFile.getAbsolutePath());
                // The category is rescanned so the new file is known before getID looks up its id.
                _dm.accessRES().scanForChanges(category);
                short id = _dm.accessRES().getID(category, filename);
                return id;
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public void createTemplate(MapTemplate template, long mapUIN){
        DMMapModel map = (DMMapModel) _dm.accessMapView().accessMap();

        // A template is only accepted for the map the GM is showing right now; a request for any
        // other map UIN is logged and dropped.
        if (map != null && map.getUIN() == mapUIN) {
            final ConnectionToClient.ClientKey clientKey = getInvokingClient();
            final String playerUsername = DM.resolveUsername(clientKey);
            // The player's template is not applied directly; the GM approves it. The last argument
            // is false here and in updateTemplate, and true in deleteTemplate.
            DecisionVC_ApproveTemplate dc = new DecisionVC_ApproveTemplate(_dm, template, map, playerUsername, false);
            _dm.demandDecision(dc);
        } else {
            lg.warn("Ignoring invalid attempt to add template to map");
        }
    }

   @Override
   public void deleteTemplate(MapTemplate template, long mapUIN) throws TransportException {
       DMMapModel map = (DMMapModel) _dm.accessMapView().accessMap();

       if (map != null && map.getUIN() == mapUIN) {
           final ConnectionToClient.ClientKey clientKey = getInvokingClient();
           final String playerUsername = DM.resolveUsername(clientKey);
           // Deletion goes through the same approval decision as creation, with the last argument
           // set to true.
           DecisionVC_ApproveTemplate dc = new DecisionVC_ApproveTemplate(_dm, template, map, playerUsername, true);
           _dm.demandDecision(dc);
       } else {
           lg.warn("Ignoring invalid attempt to add template to map");
       }
   }

    @Override
    public void updateTemplate(MapTemplate template, long mapUIN){
        DMMapModel map = (DMMapModel) _dm.accessMapView().accessMap();

        if (map != null && map.getUIN() == mapUIN) {
            final ConnectionToClient.ClientKey clientKey = getInvokingClient();
            final String playerUsername = DM.resolveUsername(clientKey);
            // An update builds exactly the same decision as a create.
            DecisionVC_ApproveTemplate dc = new DecisionVC_ApproveTemplate(_dm, template, map, playerUsername, false);
            _dm.demandDecision(dc);
        } else {
            lg.warn("Ignoring invalid attempt to add template to map");
        }
    }

    @Override
    public void useSpecialAbility(SpecialAbilityInProgress inProgress) {
        // A special ability from a player becomes a decision for the GM instead of being applied.
        final DecisionVC_UseSpecialAbility vc = new DecisionVC_UseSpecialAbility(_dm, inProgress);
        _dm.demandDecision(vc);
    }

    @Override
    public void useFeatureBehavior(final FeatureBehaviorInProgress inProgress) throws TransportException {
        // Feature behaviors go to the feature behavior manager, which raises its own decision to
        // apply the feature.
        _dm.accessFeatureBehaviorManager().demandApplyFeatureDecision(inProgress,true);
    }

    @Override
    public void modifyMapMarker(final MapMarker.MarkerKey key, final MapMarker marker) {
        final ConnectionToClient.ClientKey clientKey = getInvokingClient();
        final String playerName=DM.resolveUsername(clientKey);
        // Owning either the marker or the key is enough. For example, when the marker is null, the
        // key's owner alone decides.
        boolean ownedBy = false;
        if (marker != null && marker.ownedBy(playerName))
            ownedBy = true;
        else
            if (key != null && key.ownedBy(playerName))
                ownedBy = true;

        if (ownedBy) {
            // The change itself is made later. Errors are shown to the GM as system messages and
            // are not sent back to the player.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        _dm.modifyMapMarker(key, marker);
                        _dm.displaySystemMessage(playerName + " has modified a marker.");

                    } catch (UserVisibleException uve) {
                        _dm.displaySystemMessage(uve.getMessage());
                    }
                }
            });
        }else{
            // When ownership fails, only the GM is told; the player gets no error.
            _dm.displaySystemMessage("Ignoring attempt by Player " + playerName+" to control marker.");
        }
    }
    
    @Override
    public void submitPlayerToPlayerTell(String input) throws UserVisibleException, TransportException {
        // Tells between players are handled by EnhancedChatHelper, which is given the DM to
        // deliver them.
        EnhancedChatHelper.sendTell(input, _dm);
    }

    public void submitPlayerBroadcastMessage(String input) throws UserVisibleException, TransportException {
        EnhancedChatHelper.sendPlayerMessageToAll(input, _dm);
    }

    @Override
    public void createMapPing(Point2D.Double pos, Color color) {
        // The ping is animated on the GM's own map view, then forwarded to the clients with
        // triggerMapPing, and the sound plays on the GM and on all PCs.
        Rules.getInstance().getAbstractApp().accessMapView().scheduleAnimation(new MapAnimation_Focus(pos, color, MapAnimation_Focus.TYPE.CIRCLE), 1500);
        _dm.accessChannels().triggerMapPing(pos, color);
        _dm.playSoundOnGMandPCs(D20Sound.ID.NEW_IN_INIT.getId());
    }
    
    @Override
    public CampaignDefinition accessCampaign() {
        // Returns a new CampaignDefinition built only from the campaign's encoded identifier.
        String campaignID = _dm.accessCampaignConcrete().encodeIdentifier(_dm);
        CampaignDefinition def = new CampaignDefinition(campaignID);
        return def;
    }

    @Override
    public void rotateCreatures(final List<Long> creatureUINs, final int delta) throws TransportException {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Unknown UINs are skipped, so only the creatures that were found are rotated by
                // the delta.
                List<AbstractCreatureInPlay> targetedCreatures = new ArrayList<AbstractCreatureInPlay>();
                for (int i = 0; i < creatureUINs.size(); i++) {
                    AbstractCreatureInPlay targeted = resolveCreature(creatureUINs.get(i));
                    if (targeted != null)
                        targetedCreatures.add(targeted);
                }
                _dm.rotateCreatures(targetedCreatures.toArray(new AbstractCreatureInPlay[targetedCreatures.size()]), delta);
                targetedCreatures.forEach(t -> {
                    // Each rotated creature is flagged as moved and sent to the clients one at a
                    // time.
                    t.notifyMobMoved();
                    _dm.accessChannels().sendCreature((CreatureInPlay)t);
                });
            }
        });
    }

    @Override
    public void setCreatureRotation(final List<Long> creatureUINs, final int degrees) throws TransportException {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                List<AbstractCreatureInPlay> targetedCreatures = new ArrayList<AbstractCreatureInPlay>();
                for (int i = 0; i < creatureUINs.size(); i++) {
                    targetedCreatures.add(resolveCreature(creatureUINs.get(i)));
                }
                // Sets an absolute rotation in degrees, unlike the relative delta used by
                // rotateCreatures.
                _dm.setCreatureRotation(targetedCreatures.toArray(new AbstractCreatureInPlay[creatureUINs.size()]), degrees);
                targetedCreatures.forEach(t -> {
                    t.notifyMobMoved();
                    _dm.accessChannels().sendCreature((CreatureInPlay)t);
                });
            }
        });
    }

    @Override
    public void requestCreatureChange(final CreatureTemplateChange<?>change)throws TransportException {
        final ConnectionToClient.ClientKey clientKey = getInvokingClient();
        // The player name is captured on the remote thread; the lookup and the decision happen
        // later.
        final String playerName=DM.resolveUsername(clientKey);
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                final long uin=change.getTargetUIN();
                final GenericCreatureModel ctr = _dm.accessGameNative().accessCreatureByUIN(uin);
                // The change is confirmed by the GM only if the target creature still exists when
                // the runnable runs.
                if(null!=ctr){
                    _dm.demandDecision(new DecisionVC_ConfirmCreatureChange(_dm, playerName, change, ctr));
                }else{
                    lg.warn("Creature no longer present: "+uin);
                }
            }
        });
    }

    @Override
    public void triggerHyperlink(D20Hyperlink link) throws TransportException {
        // The link is opened on the GM's machine first. The GM is then shown a message naming the
        // link and its URI, and the link is forwarded through the channels with the calling
        // client's key.
        link.browseLocal();

        final ConnectionToClient.ClientKey clientKey = getInvokingClient();
        _dm.displaySystemMessage("PC Trigger: "+link.getName()+" ("+link.getUri()+')');
        _dm.accessChannels().triggerHyperlink(link, clientKey);
    }
    
    @Override
    public void submitCreature(final Long creatureUIN, final AbstractCreatureInPlay abstractCreatureInPlay)throws TransportException {
        final String requestingPlayer = DM.resolveUsername(getInvokingClient());

        SwingUtilities.invokeLater(() -> {

            // The creature named by creatureUIN must exist, but the merge itself targets the
            // creature with the submitted object's UIN.
            final CreatureInPlay creature = (CreatureInPlay) _dm.accessGameNative().accessCreatureByUIN(creatureUIN);
            if (null == creature) {
                lg.warn("No Creature found for: "+creatureUIN);
                return;
            }

            final CreatureInPlay original = _dm.accessCreatureNative(abstractCreatureInPlay.getUIN());
            // An auto-merge happens only when the autoMerge preference is on, the target creature
            // exists and the requester owns it or it is public; in every other case the GM reviews
            // the submission.
            if ( !_dm.accessPreferences().accessBoolean("autoMerge")
                    || null == original || !original.isOwnedByOrPublic(requestingPlayer)) {
                _dm.demandDecision(new DecisionVC_ReviewUpdatedCreature(requestingPlayer, abstractCreatureInPlay, _dm));
            }else{
                original.setTemplate(abstractCreatureInPlay.getTemplate());
                // The merge sets the template's "edit" property to an empty string and copies the
                // applied feature behaviors. The change is logged under creatureUIN, the creature
                // is sent, and the whole game is broadcast.
                original.getTemplate().setProperty("edit", "");
                original.setAppliedFeatureBehaviorList(abstractCreatureInPlay.getAppliedFeatureBehaviorList());
                CreatureChangesStorage.getInstance().logModification(creatureUIN);
                _dm.accessChannels().sendCreature(original);
                _dm.broadcastGame();
            }
        });
    }

    @Override
    public boolean requestCreatureVisibility(Long UIN, String username) throws IOException, UnknownEntityException, TransportException {
        boolean isVisible = false;
        CreatureInPlay creature = (CreatureInPlay)_dm.accessCreature(UIN);
        // Players who neither own the creature nor have it public always get false; for the rest,
        // visibility is worked out by the creature itself.
        if (creature.isOwnedByOrPublic(username)) {
            isVisible = creature.determineIfCreatureIsVisible(_dm);
        }
        return isVisible;
    }

    @Override
    public FeatureLibraryCommonData requestForCommonDataUpdate(int hash) throws IOException, UnknownEntityException, TransportException {
        // Returns null when the client's hash matches the current version, meaning it is already
        // up to date; otherwise the full common data is returned.
        final FeatureLibraryCommonData library =  (_dm.accessCommonDataSyncManager().sameVersion(hash))? null : _dm.accessCommonDataSyncManager().getFeatureLibraryCommonData();
        System.out.println("library: " + library);
        return library;
    }

    @Override
    public void requestForCommonDataUpdate(int hash, String client) throws IOException, UnknownEntityException, TransportException {
        lg.info(this.getClass().getName() + " Sending library to " + client);
        // The asynchronous variant returns nothing; the library is sent to the named client by a
        // task object built here.
        new SendCommonFeatureLibraryTask(_dm, hash, client);
    }

    @Override
    public void requestSendAllCreatures(Long mapUIN) {

        // Every creature on the given map is sent; any that is not a CreatureInPlay is logged by
        // template name instead.
        for (AbstractCreatureInPlay creature : _dm.accessMaps().getMapByUIN(mapUIN).getCreatures()) {

            if (creature instanceof CreatureInPlay) {
                _dm.accessChannels().sendCreature((CreatureInPlay) creature);
            }else{
                lg.error(this.getClass().getName() + " Could not send creature " + creature.getTemplate().getName());
            }
        }
    }

}
