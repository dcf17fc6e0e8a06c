package com.calsatro.d20.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calsatro.common.util.Stoppable;
import com.lorbenix.common.control.exception.UserCancelledException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PusherTest {

	@AfterEach
	void clearStore() {
		System.clearProperty(Pusher.PROP_STORE);
	}

	@Test
	void pushedFilesArePulledBackAndAStoppedTransferEnds(@TempDir Path dir) throws Exception {
		System.setProperty(Pusher.PROP_STORE, dir.resolve("store").toString());
		File local = dir.resolve("config.xml").toFile();
		Files.writeString(local.toPath(), "<marketplaceConfig/>");

		Pusher.push("Data", local, "MarketplaceConfig.xml", null, new Stoppable());
		Map<String, File> pulled = Pusher.pull("Data", List.of("MarketplaceConfig.xml"), null, new Stoppable());
		assertEquals("<marketplaceConfig/>", Files.readString(pulled.get("MarketplaceConfig.xml").toPath()));

		Stoppable stopped = new Stoppable();
		stopped.signalDeath();
		assertThrows(UserCancelledException.class,
				() -> Pusher.push("Data", local, "Other.xml", null, stopped));
	}
}
