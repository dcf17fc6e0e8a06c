/*
 * Fans game events from the DM out to every connected player's ChannelBox, which holds that
 * player's channels and stub. _mapBoxes maps each ClientKey to its box. clientAuthenticated adds
 * or reuses a box, and clientDisconnected removes it along with that client's entries in the three
 * queue maps. Most broadcast methods take a snapshot of connected boxes from boxen(), wrap the
 * per-box call in a Runnable that locks the box, and pass it to runForBox, which submits it to a
 * shared pool and returns without waiting for it. Many sends return early when checkForDMPause()
 * is true, and the variants that take a source or an excluded key skip the box the change came
 * from.
 */
package com.calsatro.d20.dm.transport.channel;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.ralvavia.common.hyperlink.D20Hyperlink;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogEntryToken_Text;
import com.calsatro.d20.common.map.animation.MapAnimation_Abstract;
import com.calsatro.d20.common.map.animation.MapAnimation_Focus;
import com.calsatro.d20.common.rest.util.CreatureChangesStorage;
import com.calsatro.d20.common.transport.D20ParticipantMover;
import com.calsatro.d20.common.transport.MakeMoveRequest;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.game.ItemInPlay;
import com.calsatro.d20.dm.handout.StoredHandoutReference;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.lf.SwingSafe;
import com.calsatro.transport.activity.ActivityAdapter;
import com.calsatro.transport.exceptions.NotConnectedException;
import com.calsatro.transport.server.ConnectionToClient;
import com.calsatro.transport.server.TransportServer;
import com.calsatro.util.CryptPacket;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * ChannelBoxMulticaster retains references to the relevant Channels in every player's channel_box, to use for multicasting.
 */
public final class ChannelBoxMulticaster extends ActivityAdapter {

    private static final Logger lg = Logger.getLogger(ChannelBoxMulticaster.class);
    public static final ConnectionToClient.ClientKey FROM_DM = null;
    private final DM _dm;
    /**
     * Gates the warn-level dispatch traces. It is set from the "enableVerboseDispatchLogging"
     * preference in the constructor, and read again only by the client-targeted
     * updateLibraryCommonData and by broadcastPauseChanged, so a changed preference shows up in
     * the other methods only after one of those two has run.
     */
    boolean _showDetails = false;

    /**
     * Transport captured once at construction and handed to each new ChannelBox. boxen() instead
     * asks _dm for the transport on every call when it checks connections.
     */
    private final TransportServer _transport;
    /**
     * Holds every player's box keyed by the full ConnectionToClient.ClientKey. An entry stays here
     * from authentication until clientDisconnected, whether or not the client is currently
     * connected.
     */
    private final ConcurrentReaderHashMap _mapBoxes;

    /**
     * The three queue maps are keyed by the client ID (box.accessClientKey().getClientID()), not
     * by the full ClientKey. The map and game queues hold the ChannelBox itself, and the move
     * queue holds a list of pending move data for that client.
     */
    private final ConcurrentReaderHashMap _sendMapQueue;
    private final ConcurrentReaderHashMap _sendGameQueue;
    private final ConcurrentReaderHashMap _sendMoveQueue;

    /**
     * Picks which of the three queue maps addToQueue and getFromQueue read or write. The string
     * label is only carried along and returned by getType.
     */
    public enum QUEUE_TYPE{
        MAP("map"),
        GAME("game"),
        MOVE("move");
        private String type;

        private QUEUE_TYPE(String type){
            this.type = type;
        }

        public String getType(){
            return type;
        }
    }

    // USED FOR THE MOVE QUEUE TO CAPTURE THE SOURCE OF THE MOVE COMMAND
    public class MoveQueueItem{

        /**
         * The initializer is replaced in the constructor, so the list always ends up as the
         * constructor's copy.
         */
        ArrayList<MakeMoveRequest> requests = new ArrayList<MakeMoveRequest>();
        String source;
        Serializable key;


        /**
         * Copies requestList into a new ArrayList, so adding to or removing from the caller's list
         * later does not change this item. The MakeMoveRequest objects themselves are shared.
         */
        public MoveQueueItem(Serializable key, String source, List requestList){
            requests = new ArrayList(requestList);
            this.source = source;
            this.key = key;
        }

        public Serializable getKey(){
            return key;
        }

        public String getSource(){
            return source;
        }

        /**
         * Returns the item's own list, not a copy, so callers that change it change the queued
         * item.
         */
        public ArrayList<MakeMoveRequest> getRequests(){
            return requests;
        }

    }

    /**
     * Records a move batch for the box's client in the move queue. When the client has no entry,
     * one MoveQueueItem is wrapped in a new list and stored. When an entry exists, the stored list
     * is left untouched: the loops only gather into the local list the queued items that hold a
     * request for the same UIN with a different movement. Every path returns true.
     */
    public boolean addToMoveQueue(ChannelBox box, List request, String source){
        ArrayList<MoveQueueItem> queue = new ArrayList<>();
        // Locks the map object itself, so concurrent calls for the same client cannot both see no
        // entry and both store a fresh list.
        synchronized (_sendMoveQueue) {
            if (_sendMoveQueue.get(box.accessClientKey().getClientID())!=null){
                // validate existing queue
                ArrayList<MakeMoveRequest> incomingRequests = new ArrayList<MakeMoveRequest>(request);
                for (MoveQueueItem item : (ArrayList<MoveQueueItem>)_sendMoveQueue.get(box.accessClientKey().getClientID())){
                    for (MakeMoveRequest queued : item.getRequests()){
                        for (MakeMoveRequest incoming : incomingRequests){
                            if (queued.getUIN()==incoming.getUIN()){
                                if (!queued.getMovement().equals(incoming.getMovement())){
                                    queue.add(item);
                                }
                            }
                        }
                    }
                }
                if (!queue.isEmpty()){
                }
            } else { // nothing has been queued for this client yet
                // The item's key is the client ID, the same value used as the map key on the next
                // line.
                queue.add(new MoveQueueItem(box.accessClientKey().getClientID(), source, request));
                _sendMoveQueue.put(box.accessClientKey().getClientID(), queue);
                return true;
            }
        }
        return true;
    }


    /**
     * Stores a queue entry for the box's client only if that type has none yet, and returns false
     * when one exists. GAME and MAP store the box itself and ignore values, while MOVE stores
     * values as given. The final false is reached only for a type not handled below.
     */
    public boolean addToQueue(QUEUE_TYPE type, ChannelBox box, ArrayList values){
        if (getFromQueue(type, box.accessClientKey().getClientID())!=null){
            // queue already exists...
            lg.info("already in the queue, rejecting.");
            return false;
        }
        if (type.equals(QUEUE_TYPE.GAME)){
            _sendGameQueue.put(box.accessClientKey().getClientID(), box);
            return true;
        } else if (type.equals(QUEUE_TYPE.MAP)){
            _sendMapQueue.put(box.accessClientKey().getClientID(), box);
            return true;
        } else if (type.equals(QUEUE_TYPE.MOVE)){
            _sendMoveQueue.put(box.accessClientKey().getClientID(), values);
            return true;
        }
        return false;
    }

    /**
     * Looks up one queue map by type and client ID. It returns a ChannelBox for GAME or MAP, the
     * stored list for MOVE, and null when nothing is queued. The casts to ChannelBox mean a GAME
     * or MAP entry of another type would throw ClassCastException here.
     */
    public Object getFromQueue(QUEUE_TYPE type, Serializable clientId){

        Object retv;
        if (type.equals(QUEUE_TYPE.GAME)){
            retv = (ChannelBox)_sendGameQueue.get(clientId);
            if (retv!=null)
                return retv;
        }
        if (type.equals(QUEUE_TYPE.MAP)){
            retv = (ChannelBox)_sendMapQueue.get(clientId);
            if (retv!=null)
                return retv;
        }
        if (type.equals(QUEUE_TYPE.MOVE)){
            retv = _sendMoveQueue.get(clientId);
            if (retv!=null)
                return retv;
        }
        return null;
    }

    /**
     * Reads the verbose-logging preference once here. It also creates empty maps, so a new
     * multicaster knows no players until clientAuthenticated is called.
     */
    public ChannelBoxMulticaster(DM dm) {
        _dm = dm;
        _showDetails = _dm.accessPreferences().accessBoolean("enableVerboseDispatchLogging");

        _transport = dm.accessTransport();
        _mapBoxes = new ConcurrentReaderHashMap();
        _sendMapQueue = new ConcurrentReaderHashMap();
        _sendGameQueue = new ConcurrentReaderHashMap();
        _sendMoveQueue = new ConcurrentReaderHashMap();
    }

    /**
     * @param clientKey the client's key
     * @return ChannelBox, a particular player's Box of Channels; will create a new one if necessary
     */
    public ChannelBox clientAuthenticated(ConnectionToClient.ClientKey clientKey) {
        // Must be called on the Swing event thread, and throws otherwise.
        SwingSafe.throwIfNotEventThread();

        ChannelBox box;
        // A ClientKey already in the map keeps its existing box, so a client that authenticates
        // again gets the same ChannelBox and its channels back rather than a fresh one.
        if (_mapBoxes.containsKey(clientKey)) {
            // session persists
            box = (ChannelBox) _mapBoxes.get(clientKey);
            lg.debug("found client key: " + clientKey);
        } else {
            // new session
            box = new ChannelBox(_dm, clientKey, _transport);
            _mapBoxes.put(clientKey, box);
        }
        return box;
    }

    public void clientDisconnected(ConnectionToClient.ClientKey clientKey) {
        // Also event-thread only. Disconnecting a key that was never authenticated, or was already
        // disconnected, throws IllegalArgumentException.
        SwingSafe.throwIfNotEventThread();
        if (!_mapBoxes.containsKey(clientKey))
            throw new IllegalArgumentException("Aborted attempt to disconnect missing client: " + clientKey);
        // The box's own client ID is used to clear all three queue maps, so a later session for
        // the same ID starts with no queued map, game or move entry.
        ChannelBox box = (ChannelBox) _mapBoxes.remove(clientKey);
        _sendMapQueue.remove(box.accessClientKey().getClientID());
        _sendGameQueue.remove(box.accessClientKey().getClientID());
        _sendMoveQueue.remove(box.accessClientKey().getClientID());
    }

    /**
     * Builds a new list of the boxes whose client the transport still reports as connected.
     * accessConnectionForClient throwing NotConnectedException is the test. Boxes for disconnected
     * clients stay in _mapBoxes but are left out here, so broadcasts that use this list reach only
     * live connections.
     */
    private Collection<ChannelBox> boxen() {
        Collection<ChannelBox> boxen = new LinkedList();
        // The list is filled inside the runnable given to SwingSafe.runSafeWait and returned after
        // that call. Callers iterate the result, not _mapBoxes.
        SwingSafe.runSafeWait(() -> {
            for (Object o : _mapBoxes.values()) {
                if (o instanceof ChannelBox) {
                    ChannelBox box = (ChannelBox) o;
                    // Keeps the list free of duplicates, as judged by ChannelBox.equals.
                    if (!boxen.contains(box)) {
                        try {
                            _dm.accessTransport().accessConnectionForClient(box.accessClientKey());
                            boxen.add(box);
                        } catch (NotConnectedException e) {
                            // skip this box
                        }
                    }
                }
            }

        });
        return boxen;

    }

    /**
     * A non-empty template list is sent on the calling thread without locking the box. A null or
     * empty list instead has each box re-sync its handouts through the pool under the box lock.
     */
    public void sendHandouts(ArrayList<StoredHandoutReference> templates) {
        for (ChannelBox box : boxen()) {
            if (box != null) {
                if (templates != null && !templates.isEmpty()) {
                    box.accessChannel_GameAndMap().sendHandouts(templates);
                } else {
                    Runnable r = () -> {
                        synchronized (box) {
                            box.accessChannel_GameAndMap().syncHandouts();
                        }
                    };
                    if (_showDetails) {lg.warn("[sendHandouts] " + box.accessClientKey().getClientID().toString());}
                    runForBox(box.accessClientKey().getClientID().toString(), r);
                }
            }
        }
    }

    /**
     * Runs on the calling thread for every connected box, takes no box lock, and does not check
     * checkForDMPause.
     */
    public void rollDiceToGameLog(Dice dice, String color, ArrayList<Integer> results) {
        for (ChannelBox box : boxen()) {
            if (box != null) {
                box.accessChannel_GameAndMap().rollDiceToGameLog(dice, color, results);
            }
        }
    }

    /**
     * Submits runnable to the scheduled pool that Rules hands out under the name "runForBox".
     * clientId is used only in the failure log. The call returns right after submission. The
     * future is checked once, with no wait, and its result is printed to standard output only if
     * the task has already finished by then. If the task threw, get raises ExecutionException and
     * its stack trace is printed.
     */
    public void runForBox(String clientId, Runnable runnable){
        // A fresh ThreadFactory is passed on every call. Threads it makes are named "runForBox"
        // plus the epoch milliseconds at creation, for example "runForBox1700000000123".
        ScheduledExecutorService srv = Rules.getInstance().getScheduledThreadPool("runForBox", new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Instant instant = Instant.now();
                long eventID = instant.toEpochMilli();
                return new Thread(r, "runForBox"+eventID);
            }
        });
        Future future = null;
        // A failure to submit, such as a rejected task, is swallowed. It is logged only when the
        // verbose-dispatch preference is on, and the task is then simply not run.
        try {
            future = srv.submit(runnable);
        }catch (Exception e){
            if (_dm.accessPreferences().accessBoolean("enableVerboseDispatchLogging")){
                LoggingManager.warn(getClass(), "Failed to execute runnable for box " + clientId + " : " + e.getMessage());
            }
        }

        if (future!=null)
            if (future.isDone()){
                try{
                    System.out.println(future.get());
                }catch (InterruptedException e){
                    e.printStackTrace();
                }catch (ExecutionException e){
                    e.printStackTrace();
                }
            }else if (future.isCancelled()){
                try{
                    System.out.println(future.get());
                }catch (InterruptedException e){
                    e.printStackTrace();
                }catch (ExecutionException e){
                    e.printStackTrace();
                }
            }
    }

    /**
     * Has every connected box reset the mask overlay for mapUIN through the pool. There is no
     * pause check here, unlike sendMap.
     */
    public void resetMaskOverlay(Long mapUIN, boolean reset) {
        Instant instant = Instant.now();
        // The epoch milliseconds at the start of this call tag every per-box trace line, so all
        // lines of one broadcast share one ID.
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().resetMaskOverlay(mapUIN, reset);
                    }
                };
                if (_showDetails) {lg.warn("[resetMaskOverlay] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Must not be called on the Swing event thread. It returns without sending when
     * checkForDMPause() is true, or when the map or its UIN is null.
     */
    public void sendMap(DMMapModel mapDM) {
        lg.info(getClass().getName() + " sendMap");
        SwingSafe.throwIfEventThread();

        if (checkForDMPause())
            return;
        if (mapDM == null)
            return;
        Long mapUIN = mapDM.getUIN();
        if (mapUIN == null)
            return;

        // The open-maps list is read once here and the same reference is captured by every box's
        // task, so all players get the list as of this call.
        ArrayList<DMMapModel> openMaps = _dm.accessMaps().accessOpenMaps();

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            if (box != null) {
                // The box lock keeps this send from overlapping with any other pooled task for the
                // same box, because those tasks may run on different pool threads.
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendMap(mapUIN, openMaps);
                    }
                };
                if (_showDetails) {lg.warn("[sendMap] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Same as sendMap(DMMapModel), but skips the box whose trimmed client ID equals source. The
     * comparison is case-sensitive and source itself is not trimmed, so " p1" as a source would
     * match no box.
     */
    public void sendMap(DMMapModel mapDM, String source) {
        lg.info(getClass().getName() + " sendMap");
        SwingSafe.throwIfEventThread();

        if (checkForDMPause())
            return;
        if (mapDM == null)
            return;
        Long mapUIN = mapDM.getUIN();
        if (mapUIN == null)
            return;

        ArrayList<DMMapModel> openMaps = _dm.accessMaps().accessOpenMaps();

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            if (box != null) {
                // don't echo the map back to the client it came from
                String target = box.accessClientKey().getClientID().toString().trim();
                if (target.equals(source)){
                    continue;
                }
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendMap(mapUIN, openMaps);
                    }
                };
                if (_showDetails) {lg.warn("[sendMap] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Sends only to the box whose client ID names client (the ID is the player's LogonID, whose
     * toString is the player's name). Also refreshes the verbose flag. Always returns true.
     */
    public boolean updateLibraryCommonData(FeatureLibraryCommonData commonData, String client) {
        // Re-reads the verbose preference, which also changes tracing for all later broadcasts.
        _showDetails = _dm.accessPreferences().accessBoolean("enableVerboseDispatchLogging");
        lg.info(getClass().getName() + " updateLibraryCommonData");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            // The match is an exact, case-sensitive string compare of the client ID's toString
            // with client. Boxes without a stub, or a null commonData, are skipped.
            if (box != null && box.accessStub() != null && commonData != null && box.accessClientKey().getClientID().toString().equals(client)) {
                // Copies commonData into a separate local before the lambda captures it.
                FeatureLibraryCommonData finalCD = commonData;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessStub().updateLibraryCommonData(finalCD);
                    }
                };
                if (_showDetails) {lg.warn("[updateLibraryCommonData] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
        return true;
    }

    /**
     * Sends only to the given boxes. They are not checked against the transport the way boxen()
     * does, so a disconnected box in the array still gets a task. Null entries, boxes without a
     * stub and a null commonData are skipped. Always returns true.
     */
    public boolean updateLibraryCommonData(ChannelBox[] boxen, FeatureLibraryCommonData commonData) {
        lg.info(getClass().getName() + " updateLibraryCommonData");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen) {
            if (box != null && box.accessStub() != null && commonData != null) {
                FeatureLibraryCommonData finalCD = commonData;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessStub().updateLibraryCommonData(finalCD);
                    }
                };
                if (_showDetails) {lg.warn("[updateLibraryCommonData] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
        return true;
    }

    /**
     * Sends commonData to every connected box that has a stub. A null commonData sends nothing.
     * Always returns true.
     */
    public boolean updateLibraryCommonData(FeatureLibraryCommonData commonData) {
        lg.info(getClass().getName() + " updateLibraryCommonData");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null && box.accessStub() != null && commonData != null) {
                FeatureLibraryCommonData finalCD = commonData;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessStub().updateLibraryCommonData(finalCD);
                    }
                };
                if (_showDetails) {lg.warn("[updateLibraryCommonData] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
        return true;
    }

    /**
     * Pass paused
     *
     * @param paused whether or not game is paused
     */
    public void broadcastPauseChanged(boolean paused) {
        // Re-reads the verbose preference before tracing, so this broadcast honours a change made
        // since construction.
        _showDetails = _dm.accessPreferences().accessBoolean("enableVerboseDispatchLogging");
        lg.info(getClass().getName() + " broadcastPauseChanged");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        // Records clientID+port strings already handled in this call, so two boxes with the same
        // client ID and port get only one pause update. For example, ID "p1" on port 5000 is
        // stored as "p15000".
        ArrayList<String> sent = new ArrayList<String>();
        for (ChannelBox box : boxen()) {
            if(_showDetails){
                lg.warn("[boxen] " + box.accessClientKey().getClientID().toString() + " " + box.accessClientKey().getPort());
                try{
                    lg.warn("[boxen] >>>> ccon to " + box.accessClientKey().getFullNetAddress() + " for " + box.accessClientKey() + " is " +_dm.accessTransport().accessConnectionForClient(box.accessClientKey())  );
                } catch (NotConnectedException e){
                    lg.warn("[boxen] >>>> ccon to " + box.accessClientKey().getFullNetAddress() + " for " + box.accessClientKey() + " is NULL"  );
                }
            }
            // Reached for each box not yet sent to. The else branch only traces the skip, and it
            // calls boxen() again just to report its size.
            if (box != null && !sent.contains(box.accessClientKey().getClientID().toString() + box.accessClientKey().getPort())) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().updatePause(paused);
                    }
                };
                // The crypt packet is looked up locally by client ID first. The lookup and any
                // remote fetch happen on the calling thread before the pause task is submitted, so
                // a slow stub call delays the broadcast to the remaining boxes.
                CryptPacket packet = _dm.accessRES().findCryptPacket(box.accessClientKey().getClientID().toString());
                if (packet != null) {
                    lg.info("[broadcastPauseChanged] packet from local " + packet.getKey() + " " + packet.getOwner() + " " + packet.toString() + " " + eventID);
                    if(_showDetails){
                        lg.warn("[broadcastPauseChanged] packet from local " + packet.getKey() + " " + packet.getOwner() + " " + packet.toString() + " " + eventID);
                    }
                }
                if (packet == null){
                    try {
                        // The remote fetch goes through the box's stub. Any exception, including a
                        // null stub or packet, is logged and the pause update is still submitted
                        // below.
                        packet = box.accessStub().fetchCryptPacket();
                        lg.info("[broadcastPauseChanged] packet from remote " + packet.getKey() + " " + packet.getOwner() + " " + packet.toString() + " " + eventID);
                        if(_showDetails){
                            lg.warn("[broadcastPauseChanged] packet from remote " + packet.getKey() + " " + packet.getOwner() + " " + packet.toString() + " " + eventID);
                        }
                        // The fetched packet is stored under the client ID only when no client key
                        // is recorded yet, so an existing entry is never overwritten.
                        if (_dm.accessRES().findClientKey(box.accessClientKey().getClientID().toString())==null){
                            if(_showDetails){lg.warn("[broadcastPauseChanged] created local " + packet.getKey() + " " + packet.getOwner() + " " + eventID);}
                            _dm.accessRES().putClientKey(box.accessClientKey().getClientID().toString(), packet);
                        }
                    } catch (Exception e){
                        lg.warn("[broadcastPauseChanged] could not fetch crypt packet for " + box.accessClientKey().getClientID().toString() + " " + eventID, e);
                    }
                }
                if (_showDetails) {lg.warn("[broadcastPauseChanged] " + box.accessClientKey().getClientID().toString() + ":" + box.accessClientKey().getPort() + " " + eventID);}
                // The pause update is submitted after the packet handling, and the box's ID plus
                // port is marked as sent right after, whether or not a packet was found.
                runForBox(box.accessClientKey().getClientID().toString(), r);
                sent.add(box.accessClientKey().getClientID().toString() + box.accessClientKey().getPort());
            }else{
                if(_showDetails){
                    lg.warn("[broadcastPauseChanged] skipping " + box.accessClientKey().getClientID().toString() + " " + boxen().size() + " " + eventID );
                }
            }
        }
    }

    /**
     * Pass initiative changed
     *
     * @param creatureInPlay the creature whose initiative changed
     */
    public void broadcastInitiativeChanged(AbstractCreatureInPlay creatureInPlay) {
        lg.info(getClass().getName() + " broadcastInitiativeChanged");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        // Every connected box is told through the pool, with no pause check. creatureInPlay is
        // passed as is, so each task reads its state when it runs, not at the time of this call.
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().notifyIntiativeChanged(creatureInPlay);
                    }
                };
                if (_showDetails) {lg.warn("[broadcastInitiativeChanged] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Forwards the polygons and source to every connected box, including the one that matches
     * source. Any filtering by source is left to the channel.
     */
    public void broadcastFOWVisibilityChanged(List polygons, String source) {
        lg.info(getClass().getName() + " broadcastFOWVisibilityChanged");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendFOWVisibilityChanged(polygons, source);
                    }
                };
                if (_showDetails) {lg.warn("[broadcastFOWVisibilityChanged] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Unlike sendMap, a map whose UIN is null is still sent, with a null mapUIN. A null set of
     * moved creatures is passed to the channel.
     */
    public void sendGame(GameModel gameDM, DMMapModel mapDM) {
        lg.info(getClass().getName() + " sendGame 001");
        SwingSafe.throwIfEventThread();

        if (checkForDMPause())
            return;
        if (mapDM == null)
            return;
        // The UIN is read once and captured by every task, so all players get the same map ID even
        // if mapDM changes later.
        Long mapUIN = mapDM.getUIN();

        ArrayList<DMMapModel> openMaps = _dm.accessMaps().accessOpenMaps();

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            if (box != null) {
                if (box == null || box.accessChannel_GameAndMap() == null)
                    continue;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendGame(gameDM, mapUIN, openMaps, null);
                    }
                };
                if (_showDetails) {lg.warn("[sendGame] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Same as the three-argument form, but passes creaturesThatJustMoved through. The set is
     * shared by reference with all pooled tasks.
     */
    public void sendGame(GameModel gameDM, DMMapModel mapDM, Set<Long> creaturesThatJustMoved) {
        lg.info(getClass().getName() + " sendGame 002");
        SwingSafe.throwIfEventThread();

        if (checkForDMPause())
            return;
        if (mapDM == null)
            return;
        Long mapUIN = mapDM.getUIN();

        ArrayList<DMMapModel> openMaps = _dm.accessMaps().accessOpenMaps();

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            if (box != null) {
                if (box == null || box.accessChannel_GameAndMap() == null)
                    continue;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendGame(gameDM, mapUIN, openMaps, creaturesThatJustMoved);
                    }
                };
                if (_showDetails) {lg.warn("[sendGame] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }

    }

    /**
     * Also prints a marker line to standard output. Boxes whose trimmed client ID equals source,
     * case-sensitive, are skipped so the change is not echoed back to its sender.
     */
    public void sendGame(GameModel gameDM, DMMapModel mapDM, String source, Set<Long> creaturesThatJustMoved) {
        lg.info(getClass().getName() + " sendGame 003");
        System.out.println(getClass().getName() + " sendGame 003");
        SwingSafe.throwIfEventThread();

        if (checkForDMPause())
            return;
        if (mapDM == null)
            return;

        Long mapUIN = mapDM.getUIN();
        ArrayList<DMMapModel> openMaps = _dm.accessMaps().accessOpenMaps();

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            if (box != null) {
                String target = box.accessClientKey().getClientID().toString().trim();
                if (target.equals(source))
                    continue;
                if (box == null || box.accessChannel_GameAndMap() == null)
                    continue;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendGame(gameDM, mapUIN, openMaps, creaturesThatJustMoved);
                    }
                };
                if (_showDetails) {lg.warn("[sendGame] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }


    /**
     * Returns the "useCupHolder" preference from the app that Rules holds, not from _dm's
     * preferences. When it is true, many send methods here return without sending.
     */
    public boolean checkForDMPause(){
        boolean retv = Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("useCupHolder");
        return retv;
    }

    /**
     * Must not be called on the Swing event thread. It sends game and map to the given boxes only,
     * without the connection filter of boxen(). A null mapDM is allowed and sends a null mapUIN.
     */
    public void sendGameAndMapToBoxen(ChannelBox[] boxen, GameModel gameDM, DMMapModel mapDM, Set<Long> creaturesThatJustMoved) {
        SwingSafe.throwIfEventThread();
        lg.info(getClass().getName() + " sendGameAndMap 001a");

        if (checkForDMPause()){
            return;
        }
        Long mapUIN = null!=mapDM ? mapDM.getUIN() : null;

        ArrayList<DMMapModel> openMaps = _dm.accessMaps().accessOpenMaps();

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        // Null array entries are skipped. A null array would throw when the loop starts.
        for (ChannelBox box : boxen) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendGameAndMap(gameDM, mapUIN, openMaps, creaturesThatJustMoved);
                    }
                };
                if (_showDetails) {lg.warn("[sendGameAndMapToBoxen] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * The broadcast form of sendGameAndMapToBoxen. It targets every connected box from boxen(),
     * with the same null-map handling.
     */
    public void sendGameAndMap(GameModel gameDM, DMMapModel mapDM, Set<Long> creaturesThatJustMoved) {
        SwingSafe.throwIfEventThread();
        lg.info(getClass().getName() + " sendGameAndMap 001");

        if (checkForDMPause()){
            return;
        }

        Long mapUIN = null!=mapDM ? mapDM.getUIN() : null;

        ArrayList<DMMapModel> openMaps = _dm.accessMaps().accessOpenMaps();

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendGameAndMap(gameDM, mapUIN, openMaps, creaturesThatJustMoved);
                    }
                };
                if (_showDetails) {lg.warn("[sendGameAndMap] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }

    }

    /**
     * Plays the animation for duration on every connected box through the pool, with no pause
     * check.
     */
    public void playMapAnimation(MapAnimation_Abstract animation, int duration) {
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().playMapAnimation(animation, duration);
                    }
                };
                if (_showDetails) {lg.warn("[playMapAnimation] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    public void sendItem(ItemInPlay item) {
        lg.info(getClass().getName() + " sendItem");
        // Records the item's UIN as modified in CreatureChangesStorage before the broadcast, even
        // when no box is connected.
        CreatureChangesStorage.getInstance().logModification(item.getUIN());
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendItem(item);
                    }
                };
                if (_showDetails) {lg.warn("[sendItem] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    public void deleteCreature(CreatureInPlay mob) {
        lg.info(getClass().getName() + " deleteCreature");
        // The modification is logged before anything is sent. A null mob throws here, before any
        // box is reached.
        CreatureChangesStorage.getInstance().logModification(mob.getUIN());
        // Read now: the caller then takes the creature off its map, which clears its map UIN.
        long UIN = mob.getUIN();
        Long mapUIN = mob.getMapUIN();
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().deleteCreature(UIN, mapUIN);
                    }
                };
                if (_showDetails) {lg.warn("[deleteCreature] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Sends the team array to every connected box by reference, so a later change to the array can
     * reach tasks that have not run yet.
     */
    public void sendTeams(D20LF.Team[] teams) {
        lg.info(getClass().getName() + " sendTeams");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendTeams(teams);
                    }
                };
                if (_showDetails) {lg.warn("[sendTeams] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    public void sendCreature(CreatureInPlay mob, boolean isVisible) {
        lg.info(getClass().getName() + " sendCreature");

        // The DM's own creature is never broadcast, and it is not logged as modified either,
        // because this return comes before logModification.
        if (mob.getUIN() == _dm.accessDMCreature().getUIN()) {
            return;
        }

        // Logged once per call, before and regardless of how many boxes receive it.
        CreatureChangesStorage.getInstance().logModification(mob.getUIN());

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        // This overload passes the visibility flag to the channel. The other two
                        // sendCreature forms call the channel method without it.
                        box.accessChannel_GameAndMap().sendCreature(mob, isVisible);
                    }
                };
                if (_showDetails) {lg.warn("[sendCreature] receiver: " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }

    }

    public void sendCreature(CreatureInPlay mob, String source) {
        lg.info(getClass().getName() + " sendCreature");

        if (mob.getUIN() == _dm.accessDMCreature().getUIN()) {
            return;
        }

        CreatureChangesStorage.getInstance().logModification(mob.getUIN());

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            // Skips the box whose client ID equals source, ignoring case and without trimming. A
            // null source skips no box, since equalsIgnoreCase(null) is false.
            if (box != null && !box.accessClientKey().getClientID().toString().equalsIgnoreCase(source)) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendCreature(mob);
                    }
                };
                if (_showDetails) {lg.warn("[sendCreature] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }

    }

    /**
     * Sends to every connected box, including the one that made the change, after the same
     * DM-creature check and modification log as the other overloads.
     */
    public void sendCreature(CreatureInPlay mob) {
        lg.info(getClass().getName() + " sendCreature");

        if (mob.getUIN() == _dm.accessDMCreature().getUIN()) {
            return;
        }

        CreatureChangesStorage.getInstance().logModification(mob.getUIN());

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();

        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendCreature(mob);
                    }
                };
                if (_showDetails) {lg.warn("[sendCreature] " + box.accessClientKey().getClientID().toString() + " " + eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }

    }

    public void sendCreatureAction(AbstractCreatureInPlay mob, String action) {
        lg.info(getClass().getName() + " sendCreatureAction");

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        // Client IDs already sent in this call. A player with several boxes under one ID, for
        // example on different ports, gets the action only once.
        ArrayList<String> sent = new ArrayList<String>();
        for (ChannelBox box : boxen()) {
            // A null mob sends nothing. mob.getUIN() is read inside each task, when the task runs.
            if (box != null && mob != null && !sent.contains(box.accessClientKey().getClientID().toString())) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().sendCreatureAction(mob.getUIN(), action);
                    }
                };
                if (_showDetails) {lg.warn("[sendCreatureAction] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
                sent.add(box.accessClientKey().getClientID().toString());
            }
        }
    }

    /**
     * Runs on the calling thread, not through runForBox, and takes no lock on the box. For each
     * request that moves a positive distance, the whole requests list is sent again; a request
     * without movement (a creature just placed, or not moved since its turn began) moves none. Example: 3
     * requests of which 2 move gives each receiving box 2 sends of all 3 requests. A null source
     * throws at source.trim().
     */
    public void sendMoveTransition(List requests, String source) {
        lg.info(getClass().getName() + " sendMoveTransition");

        // A copy of the requests is iterated, but the channel receives the original list object.
        ArrayList<MakeMoveRequest> requestList = new ArrayList<MakeMoveRequest>(requests);

        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                String target = box.accessClientKey().getClientID().toString().trim();
                // Source is trimmed here, unlike the sendMap and sendGame variants, so "p1 " still
                // matches box "p1".
                if (target.equals(source.trim())){
                    continue;
                }
                if (_showDetails) {lg.warn("[sendMoveTransition] requests found " + requests.size());}

                for (MakeMoveRequest req : requestList) {
                    // Requests without movement are skipped before anything dereferences the
                    // movement.
                    if (req.getMovement() == null) {continue;}
                    // The creature is looked up only for the debug line below.
                    CreatureInPlay mob = (CreatureInPlay) _dm.accessCreature(req.getUIN());
                    if (_showDetails) {lg.warn("[sendMoveTransition] receiver: " + box.accessClientKey().getClientID().toString() + " " + eventID + " source: " + source);}
                    if (_showDetails) {lg.warn("[sendMoveTransition] sending request id " + req.getID() + " to "+ box.accessClientKey() + " moving " + req.getMovement().getMOB().getName() + " from " + req.getMovement().accessStartOfPath() + " to " + req.getMovement().accessEndOfPath());}
                    // The distance rule counts diagonals as extra depending on _dm's setting. Only
                    // a positive distance triggers a send, so a zero-length move never reaches
                    // players.
                    if (req.getMovement().resolveDistance(_dm.accessCountDiagonalAsExtra()) > 0) {
                        lg.debug("updating via sendCreature... " + mob.getLocation() + " / " + mob.getMovement().accessReturnPath());
                        // Each send is caught on its own, so a failure for one request or box is
                        // logged and the loop goes on to the next.
                        try {
                            box.accessChannel_GameAndMap().sendMoveTransition(requests,source);
                        }catch (Exception e){
                            lg.warn(getClass().getName().toString() + " : tripped in sendMoveTransition.");
                        }
                    }
                }
            }
        }

    }

    /**
     * The trace line at the start appears only with verbose logging on. The clear request goes to
     * every connected box, including the source's.
     */
    public void sendClearMovementRequest(long UIN, String source) {
        if (_showDetails) { lg.warn(getClass().getName() + " sendClearMovementRequest");}
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        // The catch sits inside the task, on the pool thread, so a failing channel
                        // is logged there and does not reach runForBox.
                        try {
                            box.accessChannel_GameAndMap().sendClearMovementRequest(UIN, source);
                        }catch (Exception e){
                            lg.warn(getClass().getName().toString() + " : tripped in sendMoveTransition.");
                        }
                    }
                };
                if (_showDetails) { lg.warn("[sendClearMovementRequest] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    public void notifyInitiativeChanged(AbstractCreatureInPlay mob) {
    }

    /**
     * Refocuses only the given boxes, without a connection check. Any exception while tracing or
     * submitting for one box is swallowed, so the others are still tried.
     */
    public void refocusMap(ChannelBox[] boxen, Point focus, int zoomLevel, long mapUIN) {
        lg.info(getClass().getName() + " refocusMap");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().refocusMap(focus, zoomLevel, mapUIN);
                    }
                };
                try {
                    if (_showDetails) {lg.warn("[refocusMap] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                    runForBox(box.accessClientKey().getClientID().toString(), r);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The broadcast form. It refocuses every connected box with the same swallow-on-failure
     * handling.
     */
    public void refocusMap(Point focus, int zoomLevel, long mapUIN) {
        lg.info(getClass().getName() + " refocusMap");
        Instant instant = Instant.now();
        long eventID = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameAndMap().refocusMap(focus, zoomLevel, mapUIN);
                    }
                };
                try {
                    if (_showDetails) {lg.warn("[refocusMap] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                    runForBox(box.accessClientKey().getClientID().toString(), r);
                } catch (Exception e) {
                }
            }
        }
    }

    public void sendGameLogEntry(String msg, String type){
        // Wraps msg in a single text token with a fixed 0.75f argument, then delegates, so the
        // pause check below applies to this form too.
        GameLogEntry entry = new GameLogEntry(new GameLogEntryToken_Text(msg, 0.75f), type);
        sendGameLogEntry(entry);
    }

    public void sendGameLogEntry(GameLogEntry entry) {
        // When checkForDMPause() is true, the entry is dropped without any trace.
        if (checkForDMPause())
            return;
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameLog().sendGameLogEntry(_dm, entry);
                    }
                };
                if (_showDetails) {lg.warn("[sendGameLogEntry] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Sends only to the box whose full ClientKey equals clientKey, not just its client ID, so one
     * connection gets the entry. It ignores checkForDMPause.
     */
    public void messageToPC(GameLogEntry entry, ConnectionToClient.ClientKey clientKey) {
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null && box.accessClientKey().equals(clientKey)) {
                GameLogEntry finalEntry = entry;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameLog().sendGameLogEntry(_dm, finalEntry);
                    }
                };
                if (_showDetails) {lg.warn("[messageToPC] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Like sendGameLogEntry(GameLogEntry), but without the pause check, so the entry reaches every
     * connected box even when sends are suppressed.
     */
    public void messageToAll(GameLogEntry entry) {
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessChannel_GameLog().sendGameLogEntry(_dm, entry);
                    }
                };
                if (_showDetails) {lg.warn("[messageToAll] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Plays the sound on every connected box's stub, with no pause check and no exclusion.
     */
    public void playSoundOnAll(byte soundID) {
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                // The catch covers only building and submitting the task. An exception thrown by
                // the stub call runs on the pool thread and is not seen here.
                try {
                    Runnable r = () -> {
                        synchronized (box) {
                            box.accessStub().playSound(soundID);
                        }
                    };
                    if (_showDetails) {lg.warn("[playSoundOnAll] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                    runForBox(box.accessClientKey().getClientID().toString(), r);
                } catch (NullPointerException e1) {
                }
            }
        }
    }

    /**
     * Marks a player's box busy or idle when the transport reports activity. source is used
     * directly as the _mapBoxes key, so it must be that player's ClientKey. Any other source, or
     * any report while checkForDMPause() is true, is ignored.
     */
    @Override
    public void observedActivityStateChanged(Object source, boolean activity) {
        if (checkForDMPause())
            return;
        ChannelBox box = (ChannelBox) _mapBoxes.get(source);
        if (box == null)
            return;
        if (activity)
            box.recognizeBusy();
        else
            box.recognizeIdle();
    }

    /**
     * Plays the sound on every connected box except the one whose ClientKey equals
     * excludeClientKey. A null key excludes none, and boxes without a stub are skipped.
     */
    public void playSound(byte soundID, ConnectionToClient.ClientKey excludeClientKey) {
        if (checkForDMPause())
            return;
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (null != excludeClientKey && box.accessClientKey().equals(excludeClientKey)) {
                continue;
            }
            // The copy gives the lambda a local to capture.
            byte finalSoundID = soundID;
            if (box != null) {
                if (box == null || box.accessStub()==null) {
                    continue;
                }
                try {
                    Runnable r = () -> {
                        synchronized (box) {
                            box.accessStub().playSound(finalSoundID);
                        }
                    };
                    if (_showDetails) {lg.warn("[playSound] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                    runForBox(box.accessClientKey().getClientID().toString(), r);
                } catch (NullPointerException e1) {
                }
            }
        }
    }

    /**
     * Returns the box for any key still in _mapBoxes, connected or not. It throws
     * ChannelBoxUnavailableException for a key never authenticated or already disconnected.
     */
    public ChannelBox accessChannelBox(ConnectionToClient.ClientKey clientKey) throws ChannelBoxUnavailableException {
        ChannelBox box = (ChannelBox) _mapBoxes.get(clientKey);
        if (box == null)
            throw new ChannelBoxUnavailableException(clientKey);
        return box;
    }

    /**
     * Returns the live map itself, so callers see later changes and anything they put or remove
     * affects every broadcast.
     */
    public ConcurrentReaderHashMap accessPlayerList() {
        return _mapBoxes;
    }

    /**
     * Skipped entirely while checkForDMPause() is true. A null mover, or a box without a stub,
     * sends nothing to that box.
     */
    public void sendParticipants(D20ParticipantMover mover) {
        if (checkForDMPause())
            return;
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null && box.accessStub() != null && mover != null) {
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessStub().sendParticipants(mover);
                    }
                };
                if (_showDetails) {lg.warn("[sendParticipants] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * A null color falls back to yellow. Because color may be reassigned, the lambda below
     * captures a separate local copy.
     */
    public void triggerMapPing(Point point, Color color) {
        if (color == null)
            color = Color.YELLOW;
        Point2D.Double pos = new Point2D.Double();
        // The pixel point is turned into map coordinates by the DM's own map view, and that map
        // position is what players receive.
        pos.setLocation(Rules.getInstance().getAbstractApp().accessMapView().resolveMapLocationFromPixelLocation(point));
        // The same circle focus animation is scheduled on the DM's own map view with 1500 as its
        // second argument. This happens before any player is pinged, even when no box is
        // connected.
        Rules.getInstance().getAbstractApp().accessMapView().scheduleAnimation(new MapAnimation_Focus(pos, color, MapAnimation_Focus.TYPE.CIRCLE), 1500);
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Color finalColor = color;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessStub().createMapPing(pos, finalColor);
                    }
                };
                if (_showDetails) {lg.warn("[triggerMapPing] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Takes a point already in map coordinates, so no pixel conversion is done. It otherwise
     * matches the Point overload: yellow default, local animation first, then every connected
     * box's stub.
     */
    public void triggerMapPing(Point2D.Double point, Color color) {
        if (color == null)
            color = Color.YELLOW;
        Rules.getInstance().getAbstractApp().accessMapView().scheduleAnimation(new MapAnimation_Focus(point, color, MapAnimation_Focus.TYPE.CIRCLE), 1500);
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                Color finalColor = color;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessStub().createMapPing(point, finalColor);
                    }
                };
                if (_showDetails) {lg.warn("[triggerMapPing] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }

    /**
     * Sends the hyperlink to every connected box's stub except the one whose ClientKey equals
     * excludeClientKey. A null key excludes none.
     */
    public void triggerHyperlink(D20Hyperlink link, ConnectionToClient.ClientKey excludeClientKey) {
        Instant instant        = Instant.now();
        long    eventID   = instant.toEpochMilli();
        for (ChannelBox box : boxen()) {
            if (box != null) {
                if (null != excludeClientKey && box.accessClientKey().equals(excludeClientKey)) {
                    continue;
                }
                // The lambda captures this local copy of link.
                D20Hyperlink finalLink = link;
                Runnable r = () -> {
                    synchronized (box) {
                        box.accessStub().triggerHyperlink(finalLink);
                    }
                };
                if (_showDetails) {lg.warn("[triggerHyperLink] " + box.accessClientKey().getClientID().toString() +" "+ eventID);}
                runForBox(box.accessClientKey().getClientID().toString(), r);
            }
        }
    }
}
