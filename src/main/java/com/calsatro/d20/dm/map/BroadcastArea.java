/*
 * Provides the map console's broadcast button and the background tasks that push the DM's game,
 * map and moved creatures to connected players. An area built from a DM wires the button to send
 * pending synced data and start a SendGameAndMapTask. An area built from a PC instead asks the
 * PC's stub to request a broadcast. The task-starting methods check that they run on the Swing
 * event thread, disable the button, and create a BlockerControl task that starts its own thread.
 * Each task re-enables the button in a finally block, and the _center choice decides whether a
 * game broadcast also sends the map and resyncs player map focus.
 */
package com.calsatro.d20.dm.map;

import com.calsatro.d20.LAF;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.transport.MakeMoveRequest;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.JudgeHotKeys;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.event.SendGameAndMapTask;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.d20.pc.PC;
import com.calsatro.lf.SwingSafe;
import com.calsatro.transport.exceptions.TransportException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

final public class BroadcastArea extends JComponent {
    /**
     * Holds the DM or PC the area was built for; DM-only paths cast it to DM and the request path
     * casts it to PC.
     */
    private final AbstractApp _app;
    private final JButton _buttonBroadcast;
    /**
     * Read by BroadcastAction for its label, tooltip and task, and by BroadcastGameTask to choose
     * sendGameAndMap over sendGame; the one-argument DM constructor sets it to true.
     */
    private boolean _center = false;

    public BroadcastArea(DM dm) {
        _app = dm;
        _center = true;
        // BroadcastAction is created only after _app and _center are assigned, because its field
        // initializer calls _app and its constructor reads _center.
        _buttonBroadcast = LAF.Button.png("broadcast", new BroadcastAction(_app.accessAppBlockerView()));

        setLayout(new BorderLayout());
        add(_buttonBroadcast, BorderLayout.CENTER);
    }

    public BroadcastArea(DM dm, boolean center) {
        _app = dm;
        _center = center;
        // Only the icon name depends on center; both branches build the same BroadcastAction on
        // the app blocker view.
        if (center)
            _buttonBroadcast = LAF.Button.png("broadcastAndCenter", new BroadcastAction(_app.accessAppBlockerView()));
        else
            _buttonBroadcast = LAF.Button.png("broadcast", new BroadcastAction(_app.accessAppBlockerView()));

        setLayout(new BorderLayout());
        add(_buttonBroadcast, BorderLayout.CENTER);
    }

    /**
     * PC side: the button asks the PC's stub for a broadcast instead of sending data itself.
     */
    public BroadcastArea(PC pc, boolean center) {
        _app = pc;
        _center = center;
        if (center)
            _buttonBroadcast = LAF.Button.png("broadcastAndCenter", new RequestBroadcastAction(_center));
        else
            _buttonBroadcast = LAF.Button.png("broadcast", new RequestBroadcastAction(_center));

        setLayout(new BorderLayout());
        add(_buttonBroadcast, BorderLayout.CENTER);
    }

    /**
     * Disables the broadcast button and starts a BroadcastTask.
     */
    final void broadcast(Set<Long> creaturesThatJustMoved) {
        // Throws when called off the Swing event thread, since the button state is changed next.
        SwingSafe.throwIfNotEventThread();

        // Stays disabled until BroadcastTask's finally block re-enables it through SwingSafe, so
        // the button cannot start a second broadcast meanwhile.
        _buttonBroadcast.setEnabled(false);

        // The constructor starts the worker thread itself, so the instance is not kept.
        new BroadcastTask(creaturesThatJustMoved);

    }

    /**
     * Sends an update to clients.
     * This also handles sending MakeMove requests
     */
    final public void broadcast(Set<Long> creaturesThatJustMoved, BlockerView blocker) {
        // Uses the centering choice fixed at construction.
        broadcast(creaturesThatJustMoved, blocker, _center);
    }

    final public void broadcast(Set<Long> creaturesThatJustMoved, BlockerView blocker, boolean center) {
        // Collects one MakeMoveRequest per resolvable creature; they are sent together in one move
        // transition after the loop.
        List<MakeMoveRequest> requests = new ArrayList<>();

        /** A list of creatures who moved by way of an action.  This is important, because there [may be] no way to do a MakeMoveRequest without knowing who moved **/
        if (creaturesThatJustMoved == null) {
            // A null set means every creature: it is replaced by the UINs of all creatures on the
            // current map.
            creaturesThatJustMoved = new HashSet<>();//Create a list of all creatures

            /* Add all the creatures on this map */
            for (AbstractCreatureInPlay c : ((DM) this._app).accessMaps().accessCurrentMap().getCreatures())
                creaturesThatJustMoved.add(c.getUIN());
        }

        /**
         * Create move requests for each of them.
         * Because we are also sending the entire creature data, actions should retain position.  But just in case, we'll send making sure its properly sent.
         */
        for (Long uin : creaturesThatJustMoved) {
            // UINs that no longer resolve to a creature are skipped and get no request.
            AbstractCreatureInPlay creature = _app.accessCreature(uin);
            if (creature == null)
                continue;

            //Tethered Lights Check//
            if (((DM) this._app).accessMapView().accessMap().getLights().size() > 0) {
                // Each light tethered to or owned by this creature is added to its tethers unless
                // already present, so repeated broadcasts do not add it twice.
                for (Light light : ((DM) this._app).accessMapView().accessMap().getLights()) {
                    if (uin.equals(light.getTetheredUIN()) || uin.equals(light.getOwnerUIN())) {
                        if (!creature.getTethers().contains(light)) {
                            creature.getTethers().add(light);
                        }
                    }
                }
            }

            // Each request carries the creature UIN, the UIN of the map in the map view, and the
            // creature's current location and movement.
            requests.add(new MakeMoveRequest(uin, ((DM) _app).accessMapView().accessMap().getUIN(), creature.getLocation(), creature.getMovement()));
        }

        /** Transmit Move transitions **/
        ((DM) this._app).accessChannels().sendMoveTransition(requests, _app.accessUsername());

        /** Now, perform the broadcast **/
        new SendGameAndMapTask((DM) this._app, center);
    }

    /**
     * Sends a game update ONLY.
     */
    final public void broadcastGame(Set<Long> creaturesThatJustMoved, String source) {
        SwingSafe.throwIfNotEventThread();

        _buttonBroadcast.setEnabled(false);

        // The source reaches sendGame only when _center is false; with centering the game and map
        // are sent without it.
        new BroadcastGameTask(creaturesThatJustMoved, source);
    }

    final public void broadcastGame(Set<Long> creaturesThatJustMoved) {
        SwingSafe.throwIfNotEventThread();

        _buttonBroadcast.setEnabled(false);

        // Without a source, BroadcastGameTask passes an empty string to sendGame.
        new BroadcastGameTask(creaturesThatJustMoved);
    }

    /**
     * Sends a map update ONLY.
     */
    final public void broadcastMap(BlockerView blocker, String source, boolean center) {
        SwingSafe.throwIfNotEventThread();

        _buttonBroadcast.setEnabled(false);

        // BroadcastMapTask sends only the map, tagged with the given source.
        new BroadcastMapTask(blocker, source);
    }

    final public void broadcastMap(BlockerView blocker) {
        // Defaults center to true.
        broadcastMap(blocker, true);
    }

    final public void broadcastMap(BlockerView blocker, boolean center  /*This param is unused*/) {
        SwingSafe.throwIfNotEventThread();

        _buttonBroadcast.setEnabled(false);

        // No source is given here, so the map is sent with an empty source string.
        new BroadcastMapTask(blocker);
    }

    final public void broadcastGameAndMap(Set<Long> creaturesThatJustMoved) {
        SwingSafe.throwIfNotEventThread();

        _buttonBroadcast.setEnabled(false);

        // Same task as the package-private broadcast(Set), exposed publicly.
        new BroadcastTask(creaturesThatJustMoved);
    }

    /**
     * Used only by the PC constructor, as it casts _app to PC.
     */
    private class RequestBroadcastAction extends AbstractAction {
        private boolean _center;

        private RequestBroadcastAction(boolean center) {
            this._center = center;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                ((PC) _app).accessStub().requestBroadcast(_center);
            } catch (TransportException ex) {
                // A failed request is only printed; nothing is retried and the button state is
                // untouched.
                ex.printStackTrace();
            }
        }
    }

    /**
     * DM-side button action: sends pending synced data, then starts SendGameAndMapTask with the
     * area's centering choice.
     */
    private class BroadcastAction extends AbstractAction {
        /**
         * Set before the constructor body runs; the one-argument constructor then replaces it with
         * the given view.
         */
        private BlockerView _blocker = _app.accessGameBlockerView();

        private BroadcastAction() {
            // The label reads "Broadcast and center" when _center is true, otherwise "Broadcast".
            super("Broadcast" + (_center ? " and center" : ""));

            if (_center)
                putValue(Action.SHORT_DESCRIPTION, "Send/Request the latest game state and Centers the map view " + LAF.getAccText(JudgeHotKeys.Map.BROADCAST));
            else
                putValue(Action.SHORT_DESCRIPTION, "Send/Request the latest game state");
        }

        private BroadcastAction(BlockerView blocker) {
            super("Broadcast" + (_center ? " and center" : ""));

            if (_center)
                putValue(Action.SHORT_DESCRIPTION, "Send/Request the latest game state and Centers the map view " + LAF.getAccText(JudgeHotKeys.Map.BROADCAST));
            else
                putValue(Action.SHORT_DESCRIPTION, "Send/Request the latest game state");

            this._blocker = blocker;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            ((DM) _app).accessCommonDataSyncManager().send();
            // Unlike the broadcast methods, clicking does not disable the button.
            new SendGameAndMapTask((DM) _app, _center);
        }
    }


    /**
     * With _center, the game and map go out together and players' map focus is resynced
     * afterwards; otherwise only the game is sent, tagged with _source. Synced data goes out
     * first, and each creature in the set is then sent individually.
     */
    public class BroadcastGameTask extends BlockerControl {
        private final Set<Long> _creaturesThatJustMoved;
        private final String _source;

        private BroadcastGameTask(Set<Long> creaturesThatJustMoved, String source) {
            // Blocks the game blocker view while the task runs.
            super("BroadcastTask", "Broadcasting Game...", ((DM)_app).accessGameBlockerView(), false);
            _creaturesThatJustMoved = creaturesThatJustMoved;
            _source = source;

            // Started last, so both fields are set before work() can run on the new thread.
            startThread();
        }

        private BroadcastGameTask(Set<Long> creaturesThatJustMoved) {
            super("BroadcastTask", "Broadcasting Game...", _app.accessGameBlockerView(), false);
            _creaturesThatJustMoved = creaturesThatJustMoved;
            _source = "";

            startThread();
        }

        @Override
        protected void work() {
            try {
                DM dm = (DM) _app;
                ChannelBoxMulticaster channels = dm.accessChannels();

                // Synced data is sent before the game snapshot.
                dm.accessCommonDataSyncManager().send();

                if (_center) {
                    channels.sendGameAndMap(dm.accessGameNative(), (DMMapModel) _app.accessMapView().accessMap(), _creaturesThatJustMoved);
                } else {
                    channels.sendGame(dm.accessGameNative(), (DMMapModel) _app.accessMapView().accessMap(), _source, _creaturesThatJustMoved);
                }
                   
                // send each of the creatures as well
                for(Long uin : _creaturesThatJustMoved){
                	CreatureInPlay ctr = (CreatureInPlay)dm.accessCreature(uin);
                	
                	// UINs that do not resolve to a creature are skipped.
                	if(ctr != null)
                		channels.sendCreature(ctr);
                
                }

                if (_center) {
                    ((DM) _app).synchronizePlayerMapFocus();
                }
            } finally {
                // Runs even if a send throws, so the button is always re-enabled on the event
                // thread.
                SwingSafe.runSafe(() -> _buttonBroadcast.setEnabled(true));
            }
        }
    }

    /**
     * Map-only broadcast; the two constructors differ only in source and in the [0]/[1] prefix of
     * the blocker message.
     */
    public class BroadcastMapTask extends BlockerControl {
        private final String _source;

        private BroadcastMapTask(BlockerView blocker, String source) {
            // Blocks the view supplied by the caller rather than the game blocker view.
            super("BroadcastTask", "[0] Broadcasting Map...", blocker, false);
            _source = source;

            startThread();
        }

        private BroadcastMapTask(BlockerView blocker) {
            super("BroadcastTask", "[1] Broadcasting Map...", blocker, false);
            _source = "";

            startThread();
        }

        @Override
        protected void work() {
            try {
                ChannelBoxMulticaster channels = ((DM) _app).accessChannels();
                // Sends the map currently in the map view, cast to DMMapModel, tagged with
                // _source.
                channels.sendMap((DMMapModel) _app.accessMapView().accessMap(), _source);
            } finally {
                SwingSafe.runSafe(() -> _buttonBroadcast.setEnabled(true));
            }
        }
    }

    /**
     * Sends game and map together for a DM app, then on the event thread re-enables the button,
     * signals a population change and resends each moved creature that is on the current map.
     */
    public class BroadcastTask extends BlockerControl {
        private final Set<Long> _creaturesThatJustMoved;

        private BroadcastTask(Set<Long> creaturesThatJustMoved) {
            super("BroadcastTask", "Broadcasting Game and Map...", _app.accessGameBlockerView(), false);
            _creaturesThatJustMoved = creaturesThatJustMoved;

            startThread();
        }

        @Override
        protected void work() {
            DM _dm = null;
            try {
                // When the app is not a DM, nothing is sent before the finally block.
                if (_app instanceof DM) {
                    _dm = (DM) _app;
                    ChannelBoxMulticaster channels = _dm.accessChannels();
                    channels.sendGameAndMap(_dm.accessGameNative(), (DMMapModel) _dm.accessMapView().accessMap(), _creaturesThatJustMoved);
                }
            } finally {
                // Both runSafe calls sit in finally, so they are queued even if sendGameAndMap
                // throws.
                SwingSafe.runSafe(() -> _buttonBroadcast.setEnabled(true));

                // Routed through runSafe so the population notification and the creature sends run
                // on the event thread.
                SwingSafe.runSafe(() -> {
                    DM dm = (DM) _app;
                    dm.accessGameNative().notifyPopulationChanged();

                    // send each of the creatures that moved
                    if (_creaturesThatJustMoved != null)
                        for (Long uin : _creaturesThatJustMoved) {
                            // A creature is resent only if it exists and its map UIN equals the
                            // current map's UIN; a creature on another map is left out.
                            if (dm.accessCreature(uin) != null && dm.accessCreature(uin).getMapUIN() == dm.accessMaps().accessCurrentMap().getUIN())
                                dm.accessChannels().sendCreature((CreatureInPlay) dm.accessCreature(uin));
                        }
                });
            }
        }
    }
}
