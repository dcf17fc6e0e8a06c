package com.calsatro.d20.common.live;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/**
 * A test class whose main runs in a game master's app started behind the licence check, in a
 * forked JVM; the tests read what it printed up to "READY".
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ForkedGameMasterTest {

	private Process dm;
	protected String out;

	@BeforeAll
	void launch(@TempDir Path dir) throws Exception {
		dm = AppLaunch.fork(dir, getClass(), "GM", "", AppLaunch.freePort(), AppLaunch.freePort());
		out = AppLaunch.await(dm, dir, "READY", 180);
	}

	@AfterAll
	void stop() throws Exception {
		AppLaunch.stop(dm);
	}
}
