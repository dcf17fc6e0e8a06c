package com.calsatro.d20.dm.game.event;

import com.calsatro.d20.dm.DM;
import com.ralvavia.temp_extraction.plugin.feature.service.FeatureLibraryCommonData;

import org.apache.log4j.Logger;

/**
 * Sends the common feature library to one player on its own thread, as the answer to each of the
 * player's requests, also when the player's copy (known by its hash) is already the current version.
 */
public class SendCommonFeatureLibraryTask extends Thread {
	private static final Logger lg = Logger.getLogger(SendCommonFeatureLibraryTask.class);

	private final DM _dm;
	private final int _hash;
	private final String _client;

	public SendCommonFeatureLibraryTask(DM dm, int hash, String client) {
		super(SendCommonFeatureLibraryTask.class.getSimpleName());
		_dm = dm;
		_hash = hash;
		_client = client;
		setDaemon(true);

		start();
	}

	@Override
	public void run() {
		try {
			// The player asks again only once an answer arrived, so an up-to-date copy is answered too.
			if (_dm.accessCommonDataSyncManager().sameVersion(_hash))
				lg.debug(_client + " already has the current library");
			FeatureLibraryCommonData library = _dm.accessCommonDataSyncManager().getFeatureLibraryCommonData();
			_dm.accessChannels().updateLibraryCommonData(library, _client);
		} catch (Exception e) {
			lg.error("Failed to send the library to " + _client, e);
		}
	}
}
