/*
 * Builds a PubNub configuration from the subscribe, publish and secret keys, with linear
 * reconnection and a custom presence timeout, and hands the same instance to every caller.
 */
package com.calsatro.d20.common.transport.pubnub;

import com.pubnub.api.PNConfiguration;
import com.pubnub.api.enums.PNReconnectionPolicy;

/**
 * PubNub login information
 */
public class ConnectionConfig {

    private PNConfiguration pnConfiguration = new PNConfiguration();

    public ConnectionConfig(String subscribeKey, String publishKey, String secretKey) {
        pnConfiguration.setSubscribeKey(subscribeKey);
        pnConfiguration.setPublishKey(publishKey);
        pnConfiguration.setSecretKey(secretKey);
        pnConfiguration.setReconnectionPolicy(PNReconnectionPolicy.LINEAR);
        // The presence timeout is 120 seconds with a heartbeat every 59 seconds, so about two
        // heartbeats fall in each timeout window.
        pnConfiguration.setPresenceTimeoutWithCustomInterval(120, 59);
    }

    public PNConfiguration getPubNubConfig() {
        return pnConfiguration;
    }
}
