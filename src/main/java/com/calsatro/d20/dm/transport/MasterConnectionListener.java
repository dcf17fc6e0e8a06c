/*
 * Tracks players joining and leaving the judge's session and enforces the license rules for new
 * connections. DMAuthenticator calls authorizeLicenseName before a client is accepted. That method
 * reads two shared maps: license name to the host addresses using it, and full network address to
 * the license and username of each live connection. clientAuthenticated fills both maps, then runs
 * three spaced steps on the Swing thread that open the player's channel, announce the player and
 * optionally broadcast the map. clientDisconnected removes the map entries and, on the Swing
 * thread, removes the player. bridged reads the licensed number of extra guest slots.
 */
package com.calsatro.d20.dm.transport;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.common.D20Sound;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.transport.ChannelBoxListener;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.decision.DecisionVC_BroadcastToNewPlayer;
import com.calsatro.d20.dm.transport.channel.ChannelBox;
import com.calsatro.d20.dm.transport.channel.ChannelBoxMulticaster;
import com.calsatro.lf.SwingSafe;
import com.calsatro.license.LicenseVerifier;
import com.calsatro.transport.exceptions.AuthenticationException;
import com.calsatro.transport.server.ConnectionListener;
import com.calsatro.transport.server.ConnectionToClient.ClientKey;
import com.calsatro.util.CryptPacket;
import com.calsatro.common.exception.InvalidStateException;
import com.lorbenix.common.logging.LoggingManager;
import org.apache.log4j.Level;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

import javax.swing.SwingUtilities;

/**
 * <p>Monitor Clients who connect, verifying authentication, and catering to
 * the proper delegation of communication channel construction.</p>
 */
public class MasterConnectionListener implements ConnectionListener {
    /**
     * The main <code>DM</code> instance that this relates to.
     */
    private final DM _dm;

    /**
     * License name to the host addresses currently connected under it; compound read-then-write
     * steps are also held in synchronized blocks on this map.
     */
    private final Map<String, Set<String>> _knownPCs;

    /**
     * Keyed by each connection's full network address, so several connections from one host stay
     * apart; isUsernameKnown scans its values.
     */
    private final ConcurrentHashMap<String, UniqueConnectionInfo> _uniqueConnectionInfoMapping;

    /**
     * The multicaster to delegate to for channel creation.
     */
    private final ChannelBoxMulticaster _channels;

    /**
     * The number of 'extra' slots allowed by the DM's license this session.
     */
    private int _extraSlotsAllowed;

    /**
     * One instance is added to every channel box, so its count spans all players.
     */
    private final NetworkBusyMonitor _networkBusyMonitor;

    /**
     * Construct based on the DM, copying channels.
     *
     * @param dm the DM to relate, never <code>null</code>.
     */
    public MasterConnectionListener(DM dm) {
        _dm = dm;
        // The synchronized wrapper alone does not make get-then-put atomic, hence the synchronized
        // blocks in clientAuthenticated and clientDisconnected.
        _knownPCs = Collections.synchronizedMap(new HashMap<String, Set<String>>());
        _uniqueConnectionInfoMapping = new ConcurrentHashMap<String, UniqueConnectionInfo>();

        // The DM's channel multicaster is taken once and used for every player.
        _channels = dm.accessChannels();

        _networkBusyMonitor = new NetworkBusyMonitor();
    }

    /**
     * Called by DMAuthenticator.bridgeMCP. Until it runs, _extraSlotsAllowed stays 0, which lets
     * only one host use the Guest license.
     */
    void bridged() {
        LicenseVerifier licenceVerifier = LicenseVerifier.getInstance();
        {
            LicenseVerifier.KeyValueVerification verifier = licenceVerifier.verify("EXTRA_SLOTS");

            // InvalidStateException if truth level incorrect
            final int EVENITY = 2;
            // Each consistency check compares the verifier's truth flag with a property of the key
            // or value, here whether the key length is even. Any mismatch throws
            // InvalidStateException and leaves the slot count unchanged.
            if (verifier.truth != ((verifier.key.length() % EVENITY == 0)))
                throw new InvalidStateException("Invalid license - Error reading extra slots.");

            licenceVerifier.verify(verifier);

            // InvalidStateException if value absent when expected
            if (verifier.value == null)
                throw new InvalidStateException("Invalid license - Error reading extra slots.");

            // InvalidStateException if truth level incorrect
            final int TRIPLET = 3;
            // Here the flag must equal whether the value's length is not a multiple of three.
            if (verifier.truth != (verifier.value.length() % TRIPLET != 0))
                throw new InvalidStateException("Invalid license - Error reading extra slots.");

            String slotStr = verifier.value;

            // InvalidStateException if the value is not a number
            try {
                // A value that is not a number is reported as an invalid license.
                _extraSlotsAllowed = Integer.parseInt(slotStr);
            } catch (Exception ex) {
                throw new InvalidStateException("Invalid license - No extra slots.");
            }
        }
    }

    /**
     * Case-insensitive match against the judge's own username.
     */
    public boolean isUsernameUsedByJudge(String username) {
        String judgeName = _dm.accessUsername();
        if (judgeName.equalsIgnoreCase(username))
            return true;

        return false;
    }

    /**
     * Linear scan over live connections, ignoring case, e.g. "Bob" matches a connection registered
     * as "bob".
     */
    public boolean isUsernameKnown(String username) {
        for (UniqueConnectionInfo connInfo : _uniqueConnectionInfoMapping.values()) {
            if (connInfo._username.equalsIgnoreCase(username)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the client key the DM holds for this username is among the transport's current
     * keys.
     */
    public boolean isUsernameConnected(String username) {
        for (Object ck : _dm.accessTransport().getClientKeys()) {
            if (_dm.accessClientKey(username).equals(ck))
                return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------

    @Override
    public void clientConnected(ClientKey clientKey) {

    }

    @Override
    public void clientFailedAuthentication(ClientKey clientKey, AuthenticationException reason) {
        // Returns early when warnings are off, skipping the lookups and string building.
        if (!LoggingManager.isLoggingEnabled(MasterConnectionListener.class, Level.WARN_INT))
            return;

        // A client may fail before a LogonID is attached, so a null id is logged with placeholder
        // names.
        LogonID id = (LogonID) clientKey.getClientID();
        String licenseName = (id == null) ? "Unknown License" : id.getLicenseName();
        String username = (id == null) ? "Unknown Username" : id.getUsername();

        String fullNetAddress = clientKey.getFullNetAddress();
        LoggingManager.warn(MasterConnectionListener.class,
                "Failed attempt to join game. User name: " + username
                        + ", License name: " + licenseName + ", From location: " + fullNetAddress, reason);
    }

    @Override
    public void clientAuthenticated(ClientKey clientKey) {
        LogonID id = (LogonID) clientKey.getClientID();
        if (id == null) {
            // A null id throws IllegalStateException before any shared map is touched.
            throw new IllegalStateException("ID must be specified to authenticate! " + clientKey.toString());
        }

        String licenseName = id.getLicenseName();
        String username = id.getUsername();
        String hostAddress = clientKey.getHostAddress();
        String fullNetAddress = clientKey.getFullNetAddress();

        Set<String> ipsForLicenseName = null;
        // Creating the per-license set inside the lock means two clients with the same license at
        // once share one set instead of one overwriting the other.
        synchronized (_knownPCs) {
            ipsForLicenseName = _knownPCs.get(licenseName);
            if (null == ipsForLicenseName) {
                ipsForLicenseName = Collections.synchronizedSet(new HashSet<String>());
                _knownPCs.put(licenseName, ipsForLicenseName);
            }
        }
        // The set is itself synchronized, so the add can run outside the map lock; a host counts
        // once however many connections it opens.
        ipsForLicenseName.add(hostAddress);

        // A new entry for the same full address replaces the earlier one.
        _uniqueConnectionInfoMapping.put(fullNetAddress,
                new UniqueConnectionInfo(licenseName, username));

        if (LoggingManager.isLoggingEnabled(MasterConnectionListener.class, Level.INFO_INT))
            LoggingManager.info(MasterConnectionListener.class, "New player joining game. User name: " + username
                    + ", License name: " + licenseName + ", From location: " + fullNetAddress);

        // The LogonID's string form names the player in the RES key store, the participants list
        // and the menu's busy indicator.
        final String playerName = clientKey.getClientID().toString();
        // A one-element array lets stepOne hand the new channel box to stepTwo and stepThree,
        // which run later in their own runnables.
        final ChannelBox[] boxRef = new ChannelBox[1];

        SafeRunnable stepOne = new SafeRunnable("clientAuthenticated.stepOne") {
            @Override
            protected void safeRun() {
                // Opens the player's channel box and attaches the shared busy counter and a
                // per-player busy indicator.
                ChannelBox box = _channels.clientAuthenticated(clientKey);
                box.addChannelBoxListener(_networkBusyMonitor);
                box.addChannelBoxListener(new NetworkBusyGameLogPush(playerName));

                boxRef[0] = box;
            }
        };

        SafeRunnable stepTwo = new SafeRunnable("clientAuthenticated.stepTwo") {
            @Override
            protected void safeRun() {
                CryptPacket packet = null;

                // First try to fetch the client's crypt packet. A failure is logged only when
                // verbose dispatch logging is on, and it leaves the packet null for a second try.
                try {
                    packet = boxRef[0].accessStub().fetchCryptPacket();
                } catch (Exception exWielding) {
                    packet = null;
                    if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging"))
                        LoggingManager.warn(MasterConnectionListener.class, "Failed 1st attempt to fetch CryptPacket for " + playerName, exWielding.getCause());
                }

                if (null != packet) {
                    _dm.accessRES().putClientKey(playerName, packet);
                    LoggingManager.warn(MasterConnectionListener.class, "Success wielding DecryptPacket");
                } else {
                    if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging"))
                        LoggingManager.warn(MasterConnectionListener.class, "Failed to wield DecryptPacket");
                }

                // The player is activated, logged, announced with a sound and sent in the
                // participants list, whether or not the packet arrived.
                _dm.accessParticipants().activatePlayer(playerName);

                try {
                    _dm.addToGameLog(GameLogTokenFactory.buildLogon(clientKey));
                } catch (Exception ex) {
                    LoggingManager.warn(MasterConnectionListener.class, "Error notifying Game log that player has joined the game", ex.getCause());
                }
                _dm.playSoundOnGMandPCs(D20Sound.ID.LOG_ON.getId());

                _channels.sendParticipants(_dm.accessParticipants().move());

                // Second try after the announcement work; a packet from either try is stored under
                // the player name.
                if (null == packet) {
                    try {
                        packet = boxRef[0].accessStub().fetchCryptPacket();
                    } catch (Exception exWielding) {
                        if (Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("enableVerboseDispatchLogging"))
                            LoggingManager.warn(MasterConnectionListener.class, "Failed 2nd attempt to fetch CryptPacket for " + playerName, exWielding.getCause());
                    }
                }

                if (null != packet) {
                    _dm.accessRES().putClientKey(playerName, packet);
                    LoggingManager.warn(MasterConnectionListener.class, "Success wielding DecryptPacket");
                }

                // Without autoBroadcast the judge is asked through a decision whether to broadcast
                // to the new player, with 1500 passed to demandDecision. With autoBroadcast on,
                // stepThree broadcasts instead.
                if (!_dm.accessPreferences().accessBoolean("autoBroadcast")) {
                    _dm.demandDecision(new DecisionVC_BroadcastToNewPlayer(_dm), 1500);
                }
                _dm.accessMapView().repaint();

            }
        };

        // Broadcasts the game and map to the new box only when autoBroadcast is on, the other
        // branch of the check in stepTwo.
        SafeRunnable stepThree = new SafeRunnable("mapSync.stepThree") {
            @Override
            protected void safeRun() {
                if (_dm.accessPreferences().accessBoolean("autoBroadcast"))
                    _dm.broadcastGameAndMap(boxRef, true);
            }
        };


        // Run the steps one after another on the Swing thread, spaced by the delays
        Runnable[] tasks = {stepOne, stepTwo, stepThree};
        // Delays add up, so the frames fire at 0, 500 and 1000 ms after play().
        int[] delays = {0, 500, 500};
        KeyFrame[] frames = new KeyFrame[tasks.length];
        int t = 0;
        for (int i = 0; i < tasks.length; i++) {
            final int finalI = i;
            // Covers a task with no delay of its own, which then fires at the previous frame's
            // time.
            if (i < delays.length) t += delays[i];
            // The timeline fires on the JavaFX thread, so each frame hands its task to
            // SwingSafe.runSafeWait to run it on the Swing side.
            frames[i] = new KeyFrame(Duration.millis(t), event -> SwingSafe.runSafeWait(tasks[finalI]));

        }
        // play() returns at once, so clientAuthenticated ends before the steps run.
        Timeline timeline = new Timeline(frames);
        timeline.play();

    }

    @Override
    public void clientDisconnected(ClientKey clientKey) {
        String fullNetAddress = clientKey.getFullNetAddress();
        String hostAddress = clientKey.getHostAddress();

        // Removing first keeps this connection out of the same-host count below; an address that
        // was never registered ends the method with nothing done.
        UniqueConnectionInfo connInfo = _uniqueConnectionInfoMapping.remove(fullNetAddress);
        if (null != connInfo) {
            String licenseName = connInfo._licenseName;
            String username = connInfo._username;

            int otherConnectionsWithSameIP = 0;
            for (String otherFullNetAddress : _uniqueConnectionInfoMapping.keySet()) {
                // Another connection counts when its full address contains the host address as a
                // substring.
                if (otherFullNetAddress.indexOf(hostAddress) != -1) {
                    otherConnectionsWithSameIP++;
                }
            }

            // The host leaves the license's set only when it has no other live connection. The
            // license entry is dropped once its set is empty, which frees the license for a new
            // host.
            if (0 == otherConnectionsWithSameIP) {
                Set<String> ipsForLicenseName = _knownPCs.get(licenseName);

                synchronized (_knownPCs) {
                    ipsForLicenseName.remove(hostAddress);
                    if (ipsForLicenseName.isEmpty()) {
                        _knownPCs.remove(licenseName);
                    }
                }
            }

            if (LoggingManager.isLoggingEnabled(MasterConnectionListener.class, Level.INFO_INT))
                LoggingManager.info(MasterConnectionListener.class,
                        "Player leaving game. User name: " + username
                                + ", License name: " + licenseName + ", From location: " + fullNetAddress);

            // Player cleanup runs later on the Swing thread. The channel, participant and game-log
            // steps each have their own try, so a failure in one does not skip the others.
            SwingUtilities.invokeLater(new SafeRunnable("MasterConnectionListener.clientDisconnected") {
                public void safeRun() {
                    try {
                        _channels.clientDisconnected(clientKey);
                    } catch (Exception ex) {
                        LoggingManager.warn(MasterConnectionListener.class, "Error disconnecting client from channels", ex.getCause());
                    }

                    try {
                        if (clientKey.getClientID() == null) {
                            LoggingManager.warn(MasterConnectionListener.class, "Unable to revokeChannel. ClientID is not specified. " + clientKey.toString());
                        } else {
                            _dm.accessParticipants().deactivatePlayer(clientKey.getClientID().toString());
                            _dm.accessParticipants().removePlayer(clientKey.getClientID().toString());
                        }
                    } catch (Exception ex) {
                        LoggingManager.warn(MasterConnectionListener.class, "Error revoking chat channel", ex.getCause());
                    }

                    try {
                        _dm.addToGameLog(GameLogTokenFactory.buildLogoff(clientKey));
                    } catch (Exception ex) {
                        LoggingManager.warn(MasterConnectionListener.class, "Error notifying Game chat that player has left the game", ex.getCause());
                    }
                    _dm.playSoundOnGMandPCs(D20Sound.ID.LOG_OFF.getId(), clientKey);

                    // The updated participants list is sent through the channels.
                    _channels.sendParticipants(_dm.accessParticipants().move());
                }
            });


        }
    }

    /**
     * The main guard.
     * <p>
     * <p>Ensures a given license name may connect only once, unless it is the Guest
     * license, which is limited by the extra slots allowed.</p>
     *
     * @param hostAddress The IP address of the client trying to join.
     * @param logonID     The <code>LogonID</code> being tested.
     * @throws AuthenticationException with a human comprehensible reason if
     *                                 the attempt is not authorized.
     */
    void authorizeLicenseName(String hostAddress, LogonID logonID) throws AuthenticationException {

        // A judge whose player connections are prevented refuses every player before any license
        // check.
        if (_dm.arePlayerConnectionsPrevented())
            throw new AuthenticationException("Your Judge is using the Guest License that does not provide network play capabilites. Please ask your Judge to start a free trial or purchase a Full license and then try again.");

        // A host already connected under any license is let in again without further checks, e.g.
        // a new connection from the same machine.
        synchronized (_knownPCs) {
            for (Set<String> ipsForLicenseName : _knownPCs.values()) {
                for (String ip : ipsForLicenseName) {
                    if (null != ip) {
                        if (ip.equalsIgnoreCase(hostAddress)) {
                            // Re-use allowed based on same PC, new connection
                            return;
                        }
                    }
                }
            }
        }

        LoggingManager.info(getClass(), " new conenction from " + logonID + ":" + hostAddress);
        String licenseName = logonID.getLicenseName();

        // No set means the license is not in use, and the client is accepted.
        Set<String> ipsForLicenseName = _knownPCs.get(licenseName);

        if (null != ipsForLicenseName) {
            if (!"Guest".equals(licenseName)) {
                throw new AuthenticationException("Another Player with your License is already playing. You must have a unique License to join this game.");
            } else {
                int numGuestsKnown = ipsForLicenseName.size();
                // Guest is capped at one more host than the extra slots. With _extraSlotsAllowed
                // at 2, a third distinct host is accepted and a fourth is refused.
                if (numGuestsKnown >= _extraSlotsAllowed + 1) {
                    throw new AuthenticationException("All Guest free slots are taken. Either purchase your own License, or your judge must upgrade to more available Guest slots.");
                }
            }
        }
    }

    /**
     * Counts busy signals across every channel box; the main view shows busy while the count is
     * above zero. The count changes only inside invokeLater runnables, so it is read and written
     * on the Swing thread alone.
     */
    private class NetworkBusyMonitor implements ChannelBoxListener {
        private int _referenceCount = 0;

        public void recognizeBusy() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Only the step from 0 to 1 switches busy on.
                    if (_referenceCount == 0)
                        _dm.accessMainView().assignBusy(true);

                    _referenceCount++;
                }
            });
        }

        public void recognizeIdle() {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _referenceCount--;
                    // An idle without a matching busy is clamped back to 0 and logged.
                    if (_referenceCount < 0) {
                        LoggingManager.warn(NetworkBusyMonitor.class, "Recovered from attempt to set negative reference count");
                        _referenceCount = 0;
                    }

                    if (_referenceCount == 0)
                        _dm.accessMainView().assignBusy(false);
                }
            });
        }
    }

    /**
     * Per-player listener that mirrors that player's busy state in the menu, on the Swing thread.
     */
    private class NetworkBusyGameLogPush implements ChannelBoxListener {
        private final String _playerName;

        private NetworkBusyGameLogPush(String playerName) {
            _playerName = playerName;
        }

        private void trigger(final boolean busy) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _dm.accessMenu().assignNetworkBusy(_playerName, busy);
                }
            });
        }

        public void recognizeBusy() {
            trigger(true);
        }

        public void recognizeIdle() {
            trigger(false);
        }
    }

    /**
     * Remembers license and username per full address, so clientDisconnected can find them from
     * the client key's address alone.
     */
    private static class UniqueConnectionInfo {
        private final String _licenseName, _username;

        private UniqueConnectionInfo(String licenseName, String username) {
            _licenseName = licenseName;
            _username = username;
        }
    }
}
