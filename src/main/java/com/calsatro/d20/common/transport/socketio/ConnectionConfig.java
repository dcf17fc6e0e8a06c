package com.calsatro.d20.common.transport.socketio;

import org.json.JSONObject;

/**
 * What a connection tells the relay about itself when it connects: its ID, the user, whether it
 * hosts the game, and the game session.
 */
public class ConnectionConfig {

    /**
     * The properties' names in the relay's JSON.
     */
    public enum SOCKET {
        ID("id"), NAME("name"), USERNAME("username"), IS_HOST("isHost"), SESSION_ID("sessionId"), SESSION_NAME("sessionName");

        private final String _name;

        SOCKET(String name) {
            _name = name;
        }

        public String getName() {
            return _name;
        }
    }

    private final JSONObject _config = new JSONObject();

    public ConnectionConfig(String id, String name, String username, boolean isHost, String sessionId, String sessionName) {
        _config.put(SOCKET.ID.getName(), id);
        _config.put(SOCKET.NAME.getName(), name);
        _config.put(SOCKET.USERNAME.getName(), username);
        _config.put(SOCKET.IS_HOST.getName(), Boolean.valueOf(isHost));
        _config.put(SOCKET.SESSION_ID.getName(), sessionId);
        _config.put(SOCKET.SESSION_NAME.getName(), sessionName);
    }

    /**
     * The live properties: the connection updates them (e.g. the session name the relay gives).
     */
    public JSONObject getSocketIOConfig() {
        return _config;
    }
}
