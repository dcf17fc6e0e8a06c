package com.calsatro.d20.common.live.lobby;

import com.calsatro.d20.common.transport.socketio.SocketIO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public final class GameLobbySessionClient {
    private static final Logger lg = Logger.getLogger(GameLobbySessionClient.class);
    /**
     * Locator endpoint whose response body is the lobby host, possibly followed by a newline;
     * getGameLobbyServerUrl reads it before every request.
     */
    private static final String SERVER_LOCATOR_URL = "http://locator.example/lobby.locator";

    private GameLobbySessionClient() {
    }

    /**
     * Returns the current listing as an array, never null: empty when the body is empty, when it
     * is "[]", or when the locator lookup or request throws IOException. Entries whose owner block
     * cannot be read are deleted on the server and left out of the result.
     */
    static GameLobbySession[] listAll() {
        lg.debug("[GameLobbySessionClient] Listing all sessions...");
        try {
            HttpGet request = new HttpGet(getGameLobbyServerUrl());
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            ArrayList<GameLobbySession> sessions = new ArrayList<>();

            // The server sends "owner" as a quoted JSON string; unquote it so it parses as an object.
            String responseJSON = EntityUtils.toString(response.getEntity());
            // The second replace only matches when createdAt comes directly after owner; in any
            // other key order the closing quote of the owner string is left in place.
            responseJSON = responseJSON.replace("\"owner\":\"{", "\"owner\":{");
            responseJSON = responseJSON.replace("}\",\"createdAt\"", "},\"createdAt\"");
            lg.debug("[GameLobbySessionClient] " + responseJSON);
            // An empty body returns at once; a body of exactly "[]" skips parsing and falls
            // through to return the still-empty list.
            if (responseJSON == null || responseJSON.isEmpty()) {
                return new GameLobbySession[0];
            } else if (!responseJSON.equals("[]")) {
                JSONArray jsonArray = new JSONArray(responseJSON);
                sessions.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    GameLobbySession session = new GameLobbySession();
                    JSONObject item = jsonArray.getJSONObject(i);

                    // id, name and createdAt are read outside the inner try, so a missing key here
                    // throws a JSONException, which the IOException handler below does not catch.
                    // createdAt is taken as epoch milliseconds, the unit java.util.Date expects.
                    session.setId(item.getLong("id"));
                    session.setName(item.getString("name"));
                    session.setCreatedAt(new Date(item.getLong("createdAt")));

                    try {
                        JSONObject props = item.getJSONObject("owner");
                        // The owner's "session" value overwrites the top-level name set above, so
                        // the stored name is the text create sent as "session".
                        session.setName(props.getString("session"));
                        session.setSessionId(props.getString("sessionid"));
                        session.setOwner(props.getString("host"));
                        session.setVersion(props.getString("version"));
                        session.setIp(props.getString("ip"));
                        session.setPort(props.getString("port"));
                        session.setLfp(props.getString("lfp"));
                        session.setPriv(props.getString("private"));
                        session.setPrivKey(props.getString("privateKey"));
                        session.setSeats(props.getString("seats"));
                        session.setSystem(props.getString("system"));
                        session.setCampaign(props.getString("campaign"));
                        session.setDesc(props.getString("desc"));
                    } catch (Exception e) {
                        try {
                            delete(session.getId());
                        } catch (GameLobbySessionException ex) {
                            lg.warn("Failed to delete session " + session.getId());
                        }
                        continue;
                    }

                    // Duplicates are decided by GameLobbySession.equals.
                    if (!sessions.contains(session)) {
                        sessions.add(session);
                    }
                }
            }

            return sessions.toArray(new GameLobbySession[sessions.size()]);
        } catch (IOException e) {
            lg.error("Failed to list Sessions", e);
            return new GameLobbySession[0];
        }
    }

    /**
     * Posts a form with "name" and "user" (the JSON of the session details) and builds a
     * GameLobbySession from the reply. A non-empty id is reused; otherwise
     * SocketIO.generateUniqueID supplies one. Throws GameLobbySessionException when the reply has
     * an "error" key, when the owner block cannot be read, or on IOException.
     */
    public static GameLobbySession create(GameLobbySessionManager.GameSessionObject o, String id) throws GameLobbySessionException {
        String responseJSON = "";
        String sessionID = id != null && !id.isEmpty() ? id : SocketIO.generateUniqueID();
        try {

            // Jsoup keeps only the text of the name, dropping any tags, and then single and double
            // quotes are removed. For example, <b>Bob's "Game"</b> becomes Bobs Game.
            String name = Jsoup.parse(o.getSessionName()).text();
            name = name.replaceAll("['\"]", "");
            HttpPost request = new HttpPost(getGameLobbyServerUrl());
            ArrayList<BasicNameValuePair> list = new ArrayList<>();
            list.add(new BasicNameValuePair("name", name));

            JSONObject sessionData = new JSONObject();
            sessionData.put("session", name);
            sessionData.put("sessionid", sessionID);
            sessionData.put("host", o.getOwner());
            sessionData.put("version", o.getVersion());
            sessionData.put("ip", o.getIp());
            sessionData.put("port", o.getPort());
            // Both flags are sent as the strings "true" or "false", which matches the getString
            // reads used when parsing replies.
            sessionData.put("lfp", String.valueOf(o.isLfp()));
            sessionData.put("private", String.valueOf(o.isPrivate()));
            sessionData.put("privateKey", o.getPrivKey());
            sessionData.put("seats", o.getSeats());
            sessionData.put("system", o.getSystem());
            sessionData.put("campaign", o.getCampaign());
            sessionData.put("desc", o.getDesc());

            String data = sessionData.toString();
            list.add(new BasicNameValuePair("user", data));
            request.setEntity(new UrlEncodedFormEntity(list));
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);

            // The server sends "owner" as a quoted JSON string; unquote it so it parses as an object.
            responseJSON = EntityUtils.toString(response.getEntity());
            lg.debug("[GameLobbySessionClient] json response was: " + responseJSON);
            // Same unquoting as in listAll, done after the debug line so the log shows the raw
            // body.
            responseJSON = responseJSON.replace("\"owner\":\"{", "\"owner\":{");
            responseJSON = responseJSON.replace("}\",\"createdAt\"", "},\"createdAt\"");
            JSONObject json = new JSONObject(responseJSON);
            GameLobbySession session = new GameLobbySession();
            if (!json.has("error")) {
                session.setId(json.getLong("id"));
                session.setName(json.getString("name"));
                session.setCreatedAt(new Date(json.getLong("createdAt")));

                try {
                    JSONObject props = json.getJSONObject("owner");
                    session.setName(props.getString("session"));
                    session.setSessionId(props.getString("sessionid"));
                    session.setOwner(props.getString("host"));
                    session.setVersion(props.getString("version"));
                    session.setIp(props.getString("ip"));
                    session.setPort(props.getString("port"));
                    session.setLfp(props.getString("lfp"));
                    session.setPriv(props.getString("private"));
                    session.setPrivKey(props.getString("privateKey"));
                    session.setSeats(props.getString("seats"));
                    session.setSystem(props.getString("system"));
                    session.setCampaign(props.getString("campaign"));
                    session.setDesc(props.getString("desc"));
                } catch (Exception e) {
                    throw new GameLobbySessionException("Unable to read Session value", e);
                }
            }
            if (null == session || json.has("error"))
                throw new GameLobbySessionException("Unable to read Session value");

            return session;
        } catch (IOException e) {
            throw new GameLobbySessionException("Error to create session with name " + o.getSessionName(), e);
        }
    }

    /**
     * Sends a DELETE to the lobby URL followed by "/" and the id, then reads the body fully. The
     * connection manager is shut down in finally, whether or not execute succeeded. The locator
     * lookup runs inside the same try, so its IOException is also rethrown as
     * GameLobbySessionException.
     */
    public static void delete(long sessionId) throws GameLobbySessionException {
        try {
            HttpDelete request = new HttpDelete(getGameLobbyServerUrl() + "/" + sessionId);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                EntityUtils.consume(httpClient.execute(request).getEntity());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (IOException e) {
            throw new GameLobbySessionException("Error deleting Session by ID: " + sessionId, e);
        }
    }

    /**
     * Deletes by getSessionID(), a string, where delete takes a numeric id, and then calls create
     * with that same id. Only an IOException stops it before create: an HTTP error status from the
     * DELETE does not make execute throw.
     */
    public static GameLobbySession edit(GameLobbySessionManager.GameSessionObject session) throws GameLobbySessionException {
        try {
            HttpDelete request = new HttpDelete(getGameLobbyServerUrl() + "/" + session.getSessionID());
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                EntityUtils.consume(httpClient.execute(request).getEntity());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
        } catch (IOException e) {
            throw new GameLobbySessionException("Error deleting Session by ID: " + session.getSessionID(), e);
        }
        return create(session, session.getSessionID());
    }


    private static String getGameLobbyServerUrl() throws IOException {
        HttpGet request = new HttpGet(SERVER_LOCATOR_URL);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpResponse response = httpClient.execute(request);
        String serverUrl = EntityUtils.toString(response.getEntity());
        serverUrl = serverUrl.replaceAll("\n", "");
        return "http://" + serverUrl + "/game-session";

    }

}
