/*
 * Checks that once a client disconnects, authenticating again with the same key lets addToQueue
 * accept a new map entry for it.
 */
package com.calsatro.d20.dm.transport.channel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.transport.server.ConnectionToClient;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A player's queued map send: once the player has left, the player's next session can queue one
 * again.
 */
class ChannelBoxMulticasterTest {

	@Test
	@Timeout(30)
	void aPlayerWhoLeftCanQueueAgainAfterJoiningAgain(@TempDir Path campaign) throws Exception {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		ChannelBoxMulticaster channels = new ChannelBoxMulticaster(dm);
		ConnectionToClient.ClientKey key = new ConnectionToClient.ClientKey("127.0.0.1", 5000);
		key.setClientID(new LogonID("Alice", "Alice", "", "1"));
		boolean[] queued = new boolean[1];
		// All three calls run on the Swing event thread through invokeAndWait; the one-element
		// array carries the second call's result out, since the lambda cannot assign a local
		// variable.
		SwingUtilities.invokeAndWait(() -> {
			// The first map entry is never sent or removed by the test, so it is still queued when
			// the player disconnects.
			channels.addToQueue(ChannelBoxMulticaster.QUEUE_TYPE.MAP, channels.clientAuthenticated(key), null);
			channels.clientDisconnected(key);
			queued[0] = channels.addToQueue(ChannelBoxMulticaster.QUEUE_TYPE.MAP, channels.clientAuthenticated(key), null);
		});
		assertTrue(queued[0]);
	}
}
