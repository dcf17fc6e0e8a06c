package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game master's app started behind the licence check, as the launch panel's LaunchTask and
 * LivePanel_LaunchJudge.launch do once a licence was chosen, on a new campaign, in a JVM whose
 * working folder holds the program's res/.
 */
@Timeout(180)
class LivePanel_LaunchJudgeTest {

	@TempDir
	static Path dir;

	private static Process dm;
	private static int port, rpcPort;
	private static String out;

	@BeforeAll
	static void launch() throws Exception {
		port = AppLaunch.freePort();
		rpcPort = AppLaunch.freePort();
		dm = AppLaunch.fork(dir, LivePanel_LaunchJudgeTest.class, port, rpcPort);
		out = AppLaunch.await(dm, dir, "READY", 120);
	}

	@AfterAll
	static void stop() throws Exception {
		AppLaunch.stop(dm);
	}

	@Test
	void dmShowsItsMainWindowAndHostsTheGameOnTheLaunchPort() throws Exception {
		assertTrue(out.contains("MAIN WINDOW showing=true menu=true"), out);
		try (Socket player = new Socket()) {
			player.connect(new InetSocketAddress("127.0.0.1", port), 5000);
			assertTrue(player.isConnected());
		}
	}

	@Test
	void jettyListsTheGamesCreatures() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + rpcPort + "/find/all").openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		assertEquals(200, con.getResponseCode());
		assertTrue(con.getContentType().startsWith("application/json"), con.getContentType());
		JsonNode creatures = new ObjectMapper().readTree(con.getInputStream());
		assertEquals(1, creatures.size(), creatures.toString());
		assertEquals("Goblin Scout", creatures.get(0).get("name").asText());
		assertTrue(out.contains("CREATURE " + creatures.get(0).get("UIN").asLong() + " "), out);
	}

	/**
	 * Runs in the forked JVM: the launch as LaunchTask.logic() and LivePanel_LaunchJudge.launch()
	 * make it, after the licence window; the user answers the prompts for Marketplace content with
	 * Cancel and OK.
	 */
	public static void main(String[] args) throws Exception {
		D20.initLog4J();
		int port = Integer.parseInt(args[0]);
		int rpcPort = Integer.parseInt(args[1]);

		DM dm = AppLaunch.launchDM("GM", port, rpcPort, "");

		CreatureTemplate template = new CreatureTemplate();
		template.setName("Goblin Scout");
		CreatureInPlay goblin = new CreatureInPlay(template);
		goblin.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
		SwingUtilities.invokeAndWait(() -> {
			dm.accessGameNative().addCreature(goblin);
			System.out.println("MAIN WINDOW showing=" + dm.accessFrame().isShowing() + " menu=" + dm.accessMenu().accessMainButton().isShowing());
		});
		System.out.println("CREATURE " + goblin.getUIN() + " " + goblin.getName());
		System.out.println("READY");
	}
}
