/*
 * Hands out the shared connection, a lazily built single root channel, and new channels on that
 * connection.
 */
package com.calsatro.d20.common.transport.socketio;

import org.apache.log4j.Logger;

public class ConnectionFactory {

  private static final Logger logger = Logger.getLogger(SIOConnection.class);

  private static SIOConnection conn;

  private static RootChannel rootChannel;

  private static final String ROOT_CH_ID = "GENERAL";

  public static SIOConnection getConnection() {
    return conn;
  }

  public static RootChannel getRootChannel(boolean server) {
    // The server flag only matters on the first call; later calls return the same instance
    // whatever they pass.
    if (rootChannel ==null) {
      rootChannel = new RootChannel(getConnection(), ROOT_CH_ID, server);
    }
    return rootChannel;
  }

  public static Channel createChannel(String channelId, boolean server) {
    return new Channel(getConnection(), channelId, server, true);
  }
}
