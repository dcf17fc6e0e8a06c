package com.calsatro.d20.common.live;

import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.pc.PC;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player's launch panel, shown behind the licence check of the program's start, joins a game
 * master on this machine (started the same way), and the player's app shows the map the game master
 * broadcasts. Each app runs in its own JVM and working folder.
 */
@Timeout(300)
class LivePanel_LaunchPlayerTest {

	private static final String PASSWORD = "secret";

	@TempDir
	Path dir;

	private Process dm, pc;

	@AfterEach
	void stop() throws Exception {
		AppLaunch.stop(pc);
		AppLaunch.stop(dm);
	}

	@Test
	void playerIsAuthenticatedAndShowsTheBroadcastMap() throws Exception {
		Path dmDir = Files.createDirectory(dir.resolve("gm"));
		Path pcDir = Files.createDirectory(dir.resolve("player"));
		int port = AppLaunch.freePort();
		dm = AppLaunch.fork(dmDir, LivePanel_LaunchJudgeTest.class, "GM", PASSWORD, port, AppLaunch.freePort());
		AppLaunch.await(dm, dmDir, "READY", 180);
		pc = AppLaunch.fork(pcDir, getClass(), "Player1", PASSWORD, port, AppLaunch.freePort());
		AppLaunch.await(pc, pcDir, "READY", 180);

		LivePanel_LaunchJudgeTest.command(dm, "players");
		AppLaunch.await(dm, dmDir, "PLAYERS [Player1 active]", 20);
		// the game master's first ask for the player's key, after the player's channels are set up
		AppLaunch.await(dm, dmDir, "Success wielding DecryptPacket", 20);

		LivePanel_LaunchJudgeTest.command(dm, "broadcast");
		AppLaunch.await(pc, pcDir, "MAP Cave 6x4", 30);
	}

	/**
	 * Runs in the forked JVM: the program's start and the player's launch panel, whose presets name
	 * the game master; then prints the map the player's app shows once it shows it, unblocked, with
	 * the game's time.
	 */
	public static void main(String[] args) throws Exception {
		AppLaunch.start("D20_PC", LivePanel_LaunchPlayer::new);
		PC pc = AppLaunch.launch("Launch Player");
		System.out.println("READY");

		String[] shown = new String[1];
		while (shown[0] == null) {
			Thread.sleep(200);
			SwingUtilities.invokeAndWait(() -> {
				GenericMapModel map = pc.accessMapView().accessMap();
				String time = pc.accessGameNative().accessTime();
				if (map != null && time != null && !pc.accessAppBlockerView().isBlocking())
					shown[0] = map.getName() + " " + map.getSize().width + "x" + map.getSize().height + " at " + time;
			});
		}
		System.out.println("MAP " + shown[0]);
	}
}
