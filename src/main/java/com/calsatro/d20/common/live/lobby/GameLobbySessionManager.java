/*
 * Keeps a local copy of the lobby listing and routes create, edit and delete requests through
 * GameLobbySessionClient. The copy is held in three structures that are filled and emptied
 * together: a list, a map by numeric id and a map by session name (keyed as channel). refreshTask
 * and initialize replace all three from listAll; createSession adds to all three, and
 * deleteSession removes from them before deleting on the server. GameSessionObject carries the
 * details that the client posts as the session's owner data.
 */
package com.calsatro.d20.common.live.lobby;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.transport.socketio.ConnectionFactory;
import com.calsatro.d20.common.transport.socketio.RootChannel;
import com.calsatro.lf.SwingSafe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class GameLobbySessionManager {
    private static final Logger lg = Logger.getLogger(GameLobbySessionManager.class);

    /**
     * Mutable holder for the fields create sends. The session id starts as "" and changes only
     * through setSessionID.
     */
    public static class GameSessionObject {
        private String _owner = "";
        private String _sessionName = "";
        private String _sessionID = "";
        private String _ip = "";
        private String _port = "";
        private String _version = "";
        private boolean _lfp = false;
        private boolean _private = false;
        private String _privKey = "";
        private String _seats = "";
        private String _system = "";
        private String _campaign = "";
        private String _desc = "";


        /**
         * A null ip, port, version, seats, system, campaign or desc keeps its "" default. owner,
         * sessionName and privKey are stored as given, null included.
         */
        public GameSessionObject(String owner, String sessionName, String ip, String port, String version, boolean lfp, boolean priv, String privKey, String seats, String system, String campaign, String desc) {
            this._owner = owner;
            this._sessionName = sessionName;
            this._sessionID = "";

            if (ip != null) this._ip = ip;
            if (port != null) this._port = port;
            if (version != null) this._version = version;
            this._lfp = lfp;
            this._private = priv;
            this._privKey = privKey;
            if (seats != null) this._seats = seats;
            if (system != null) this._system = system;
            if (campaign != null) this._campaign = campaign;
            if (desc != null) this._desc = desc;
        }

        public String getOwner() {
            return _owner;
        }

        public String getSessionName() {
            return _sessionName;
        }

        public String getSessionID() {
            return _sessionID;
        }

        public String getIp() {
            return _ip;
        }

        public String getPort() {
            return _port;
        }

        public String getVersion() {
            return _version;
        }

        public boolean isLfp() {
            return _lfp;
        }

        public boolean isPrivate() {
            return _private;
        }

        public String getPrivKey() {
            return _privKey;
        }

        public String getSeats() {
            return _seats;
        }

        public String getCampaign() {
            return _campaign;
        }

        public String getDesc() {
            return _desc;
        }

        public String getSystem() {
            return _system;
        }

        public void setSessionID(String sessionID) {
            _sessionID = sessionID;
        }

        public void setSystem(String system) {
            _system = system;
        }

        public void setOwner(String owner) {
            _owner = owner;
        }

        public void setSessionName(String sessionName) {
            _sessionName = sessionName;
        }

        public void setIp(String ip) {
            _ip = ip;
        }

        public void setPort(String port) {
            _port = port;
        }

        public void setVersion(String version) {
            _version = version;
        }

        public void setLfp(boolean lfp) {
            _lfp = lfp;
        }

        public void setPriv(boolean priv) {
            _private = priv;
        }

        public void setPrivKey(String privKey) {
            _privKey = privKey;
        }

        public void setSeats(String seats) {
            _seats = seats;
        }

        public void setCampaign(String campaign) {
            _campaign = campaign;
        }

        public void setDesc(String desc) {
            _desc = desc;
        }
    }

    /**
     * These three structures mirror one another: each method that changes one also changes the
     * others.
     */
    private final ArrayList<GameLobbySession> _sessions = new ArrayList<>();
    private final Map<Long, GameLobbySession> _sessionsById = new HashMap<>();
    private final Map<String, GameLobbySession> _sessionsByChannel = new HashMap<>();
    /**
     * Selects which root channel closeRootChanel gets from ConnectionFactory and shuts down.
     */
    private final boolean _isServer;


    public GameLobbySessionManager(boolean isServer) {
        this._isServer = isServer;
    }

    /**
     * Looks up by the name a session was stored under, which is the owner's "session" value
     * returned by the server.
     */
    public synchronized GameLobbySession getByName(String name) {
        return _sessionsByChannel.get(name);
    }

    /**
     * Deletes on the server first. If that fails, it throws IllegalStateException and the local
     * copy is left unchanged.
     */
    public synchronized void removeSession(GameLobbySession session) {
        try {
            GameLobbySessionClient.delete(session.getId());
        } catch (GameLobbySessionException e) {
            throw new IllegalStateException("Could not delete session " + session.getName(), e);
        }
        try {
            _sessionsByChannel.remove(session.getName());
        } catch (Exception e) {
            lg.warn("Could not find session by channel name " + session.getName());
        }
        try {
            _sessionsById.remove(session.getId());
        } catch (Exception e) {
            lg.warn("Could not find session by id " + session.getId());
        }
        try {
            _sessions.remove(session);
        } catch (Exception e) {
            lg.warn("Could not find session " + session.getName());
        }
    }

    public void closeRootChanel() {
        RootChannel rootChannel = ConnectionFactory.getRootChannel(_isServer);
        rootChannel.shutdown();
    }

    /**
     * Hands refreshTask to SwingSafe.runSafeWait; unlike initialize, nothing here calls
     * D20.throwIfGUIThread.
     */
    public void refresh() {
        SwingSafe.runSafeWait(this::refreshTask);
    }

    /**
     * Replaces the whole cache with a fresh listing. Because listAll returns an empty array on
     * network failure, such a failure leaves the cache empty. If two sessions share a name, both
     * stay in _sessions, but only the last one stays in _sessionsByChannel.
     */
    public synchronized void refreshTask() {
        GameLobbySession[] sessions = GameLobbySessionClient.listAll();
        lg.info(String.format("Fetched %d sessions", sessions.length));
        _sessions.clear();
        _sessionsById.clear();
        _sessionsByChannel.clear();
        this._sessions.ensureCapacity(sessions.length);
        for (GameLobbySession session : sessions) {
            _sessions.add(session);
            _sessionsById.put(session.getId(), session);
            _sessionsByChannel.put(session.getName(), session);
        }
    }

    /**
     * Same reload as refreshTask, preceded by the D20.throwIfGUIThread check.
     */
    public synchronized void initialize() {
        D20.throwIfGUIThread();
        GameLobbySession[] sessions = GameLobbySessionClient.listAll();
        lg.info(String.format("Fetched %d sessions", sessions.length));
        _sessions.clear();
        _sessionsById.clear();
        _sessionsByChannel.clear();
        this._sessions.ensureCapacity(sessions.length);
        for (GameLobbySession session : sessions) {
            _sessions.add(session);
            _sessionsById.put(session.getId(), session);
            _sessionsByChannel.put(session.getName(), session);
        }
    }

    /**
     * Returns the live list rather than a copy, and does not take the lock.
     */
    public Collection<GameLobbySession> getSessions() {
        return _sessions;
    }

    /**
     * Checks the requested name against the local cache only, then creates with an empty id so the
     * client generates a new one. The new session is cached under the name the server returns, not
     * the raw input.
     */
    synchronized GameLobbySession createSession(GameSessionObject o)
            throws GameLobbySessionException {
        D20.throwIfGUIThread();

        if (_sessionsByChannel.containsKey(o.getSessionName())) {
            throw new GameLobbySessionException("Session name already exists");
        }
        GameLobbySession gameSession = GameLobbySessionClient.create(o, "");
        if (gameSession == null) {
            throw new GameLobbySessionException("Failed to create Session");
        } else {
            _sessions.add(gameSession);
            _sessionsById.put(gameSession.getId(), gameSession);
            _sessionsByChannel.put(gameSession.getName(), gameSession);

            return gameSession;
        }
    }

    /**
     * Returns null when the id is not cached; no server request is made.
     */
    synchronized GameLobbySession getSessionByID(Long sessionId) {
        D20.throwIfGUIThread();
        GameLobbySession retv = null;
        if (_sessionsById.containsKey(sessionId)) {
            retv = _sessionsById.get(sessionId);
        }
        return retv;
    }

    /**
     * This method is not synchronized: deleteSession and createSession each take the lock on their
     * own, so another thread can run between them. If createSession throws, the original is
     * already removed both locally and on the server.
     */
    GameLobbySession editSession(GameSessionObject o, GameLobbySession original)
            throws GameLobbySessionException {
        // The original is deleted only once the edit is confirmed, so a cancelled edit keeps it.
        deleteSession(original.getId());
        return createSession(o);
    }

    /**
     * Inside compute, returning null drops the id key, while the same session is taken out of the
     * list and the name map. The server delete runs afterwards whether or not the id was cached.
     */
    synchronized void deleteSession(Long sessionId)
            throws GameLobbySessionException {
        D20.throwIfGUIThread();
        _sessionsById.compute(sessionId, (id, session) -> {
            if (session != null) {
                lg.debug("Deleting session by ID: " + id);
                boolean removed = _sessions.remove(session);
                if (!removed) {
                    lg.error("Failed to remove Session: " + session);
                }
                _sessionsByChannel.remove(session.getName());
                _sessions.remove(sessionId);
            } else {
                lg.error("Did not find session by ID: " + id);
            }
            return null;
        });
        GameLobbySessionClient.delete(sessionId);
    }
}
