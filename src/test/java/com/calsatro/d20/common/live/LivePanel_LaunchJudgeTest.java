/*
 * Starts one game master app in a forked JVM before all tests, runs the tests in a fixed order
 * against that process and stops it after them. The fork goes through the launch panel; on the
 * first start it cancels Manage Campaigns, creates Test Campaign, launches the GM and adds a
 * Goblin Scout and the Cave map, then prints marker lines and READY and reads commands from
 * standard input. The tests check the output up to READY, connect to the game port and query the
 * JSON endpoint on rpcPort. The fourth test sends exit and forks again in the same folder with an
 * extra argument that skips the setup; it replaces dm, so it must run last.
 */
package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The game master's launch panel, shown behind the licence check of the program's start, hosts a
 * game on a campaign the user creates there; a second start in the same folder launches that
 * campaign again without Manage Campaigns.
 */
@Timeout(300)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LivePanel_LaunchJudgeTest {

	/**
	 * Static so that both forks and every test share one folder; the second start depends on what
	 * the first start left in it.
	 */
	@TempDir
	static Path dir;

	/**
	 * Holds one process at a time; the fourth test stores the second fork here, so stop ends
	 * whichever process is still running.
	 */
	private static Process dm;
	private static int port, rpcPort;
	private static String out;

	@BeforeAll
	static void launch() throws Exception {
		// port is the game port that players join, and rpcPort is the HTTP server queried in the
		// third test.
		port = AppLaunch.freePort();
		rpcPort = AppLaunch.freePort();
		dm = AppLaunch.fork(dir, LivePanel_LaunchJudgeTest.class, "GM", "", port, rpcPort);
		// out holds the fork's output up to READY; tests 1 to 3 check this text, and test 4 reads
		// its own.
		out = AppLaunch.await(dm, dir, "READY", 180);
	}

	@AfterAll
	static void stop() throws Exception {
		AppLaunch.stop(dm);
	}

	@Test
	@Order(1)
	void cancelInManageCampaignsWithoutACampaignLeavesLaunchDisabled() {
		// Printed after Cancel on the first start, when no campaign exists yet, so Launch GM must
		// still be disabled.
		assertTrue(out.contains("NO CAMPAIGN launch=false"), out);
	}

	@Test
	@Order(2)
	void dmShowsItsMainWindowAndHostsTheGameOnTheLaunchPort() throws Exception {
		assertTrue(out.contains("MAIN WINDOW showing=true menu=true campaign=Test Campaign"), out);
		// A connection to the game port on the loopback address within 5 seconds shows that the GM
		// is listening there.
		try (Socket player = new Socket()) {
			player.connect(new InetSocketAddress("127.0.0.1", port), 5000);
			assertTrue(player.isConnected());
		}
	}

	@Test
	@Order(3)
	void jettyListsTheGamesCreatures() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + rpcPort + "/find/all").openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		assertEquals(200, con.getResponseCode());
		assertTrue(con.getContentType().startsWith("application/json"), con.getContentType());
		JsonNode creatures = new ObjectMapper().readTree(con.getInputStream());
		// Exactly the one creature that main added; its UIN from the JSON must also follow
		// CREATURE in the fork's output, and the trailing space stops a UIN of 12 from matching a
		// printed 123.
		assertEquals(1, creatures.size(), creatures.toString());
		assertEquals("Goblin Scout", creatures.get(0).get("name").asText());
		assertTrue(out.contains("CREATURE " + creatures.get(0).get("UIN").asLong() + " "), out);
	}

	@Test
	@Order(4)
	void secondStartLaunchesTheRememberedCampaign() throws Exception {
		// exit closes the main window through a WINDOW_CLOSING event, and the process is then
		// expected to end within 60 seconds.
		command(dm, "exit");
		assertTrue(dm.waitFor(60, TimeUnit.SECONDS), "the game master did not exit");
		// The argument again makes args non-empty, so main skips Manage Campaigns and the creature
		// and map setup and goes straight to Launch GM; the campaign name printed must still be
		// Test Campaign.
		dm = AppLaunch.fork(dir, LivePanel_LaunchJudgeTest.class, "GM", "", port, rpcPort, "again");
		String again = AppLaunch.await(dm, dir, "READY", 180);
		assertTrue(again.contains("MAIN WINDOW showing=true menu=true campaign=Test Campaign"), again);
	}

	/**
	 * Writes one line and flushes it, because the fork reads its input line by line and waits for
	 * each newline; the player test also sends commands through this method.
	 */
	static void command(Process app, String line) throws Exception {
		app.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		app.getOutputStream().flush();
	}

	/**
	 * Runs in the forked JVM: the program's start and the game master's launch panel; on the first
	 * start the panel sends the user to Manage Campaigns, where they cancel, come back through the
	 * campaign field and create a campaign; the game gets a creature and the map "Cave" as the map
	 * library opens it. Then each line read is the user listing the players, pressing Broadcast, or
	 * closing the main window.
	 */
	public static void main(String[] args) throws Exception {
		AppLaunch.start("D20_DM", () -> new LivePanel_LaunchJudge(false));
		// No arguments means the first start, in a folder that holds no campaign yet.
		if (args.length == 0) {
			// Waiting for the Create button makes sure Manage Campaigns is open before Cancel is
			// pressed.
			AppLaunch.await(c -> c instanceof AbstractButton && "Create".equals(((AbstractButton) c).getText()) ? c : null);
			AppLaunch.press("Cancel");
			System.out.println("NO CAMPAIGN launch=" + AppLaunch.await(c -> c instanceof AbstractButton && "Launch GM".equals(((AbstractButton) c).getToolTipText()) ? c : null).isEnabled());
			// After Cancel, the user comes back through the campaign field's text and creates the
			// campaign from there.
			AppLaunch.click("<click here>");
			AppLaunch.createCampaign("Test Campaign");
		}
		DM dm = AppLaunch.launch("Launch GM");
		if (args.length == 0) {
			CreatureTemplate template = new CreatureTemplate();
			template.setName("Goblin Scout");
			CreatureInPlay goblin = new CreatureInPlay(template);
			// The UIN is set before the creature is added, so the printed value matches the one
			// the HTTP list reports.
			goblin.setUIN(GameModel.generateUIN(GameModel.UINType.Creature));
			StoredMapReference reference = new StoredMapReference(new DMMapModel("Cave", "Test", new Dimension(6, 4)));
			SwingUtilities.invokeAndWait(() -> dm.accessGameNative().addCreature(goblin));
			dm.addStoredMap(reference);
			Console_MapLibrary.showMap(dm, reference, dm.accessAppBlockerView());
			System.out.println("CREATURE " + goblin.getUIN() + " " + goblin.getName());
		}
		// Read on the event thread; showing is true only once the frame is on screen.
		SwingUtilities.invokeAndWait(() -> System.out.println("MAIN WINDOW showing=" + dm.accessFrame().isShowing()
				+ " menu=" + dm.accessMenu().accessMainButton().isShowing() + " campaign=" + dm.accessCampaignConcrete().accessCampaignName()));
		System.out.println("READY");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		// Each line is handled later on the event thread, unknown lines are ignored, and the loop
		// ends when standard input closes.
		for (String line; (line = in.readLine()) != null; ) {
			String command = line;
			SwingUtilities.invokeLater(() -> {
				if (command.equals("players"))
					System.out.println("PLAYERS " + dm.accessParticipants().accessPlayers().stream()
							.map(p -> p.getName() + (p.isActive() ? " active" : "")).collect(Collectors.toList()));
				else if (command.equals("broadcast"))
					((AbstractButton) dm.accessBroadcast(true).getComponent(0)).doClick();
				else if (command.equals("exit"))
					dm.accessFrame().dispatchEvent(new WindowEvent(dm.accessFrame(), WindowEvent.WINDOW_CLOSING));
			});
		}
	}
}
