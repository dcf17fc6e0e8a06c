package com.calsatro.d20.common.live;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.hints.HintsManager;
import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.common.map.GenericMapModel;
import com.calsatro.d20.common.transport.LogonID;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;
import com.calsatro.d20.pc.PC;
import com.calsatro.d20.pc.transport.BridgeFromDM;
import com.calsatro.d20.pc.transport.DMStubOnPC;
import com.calsatro.transport.client.TransportClient;
import com.calsatro.transport.client.TransportClientImpl;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player's app started behind the licence check, as the launch panel's LaunchTask and
 * LivePanel_LaunchPlayer start it, joins a game master on this machine and shows the map the game
 * master broadcasts. Each app runs in its own JVM and working folder.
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
		dm = AppLaunch.fork(dmDir, getClass(), "dm", port, AppLaunch.freePort());
		AppLaunch.await(dm, dmDir, "READY", 120);
		pc = AppLaunch.fork(pcDir, getClass(), "pc", port, AppLaunch.freePort());
		AppLaunch.await(pc, pcDir, "READY", 120);

		command(dm, "players");
		AppLaunch.await(dm, dmDir, "PLAYERS [Player1 active]", 20);

		command(dm, "broadcast");
		AppLaunch.await(pc, pcDir, "MAP Cave 6x4", 30);
	}

	private static void command(Process app, String line) throws Exception {
		app.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		app.getOutputStream().flush();
	}

	/** Runs in the forked JVMs: "dm port rpcPort" or "pc dmPort rpcPort". */
	public static void main(String[] args) throws Exception {
		try {
			D20.initLog4J();
			if (args[0].equals("dm"))
				gameMaster(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
			else
				player(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * The game master with a raw map stored as CreateRawMapWRP stores one and opened as the map
	 * library opens it; then each line read is the user listing the players or pressing Broadcast.
	 */
	private static void gameMaster(int port, int rpcPort) throws Exception {
		DM dm = AppLaunch.launchDM("GM", port, rpcPort, PASSWORD);
		StoredMapReference reference = new StoredMapReference(new DMMapModel("Cave", "Test", new Dimension(6, 4)));
		dm.addStoredMap(reference);
		Console_MapLibrary.showMap(dm, reference, dm.accessAppBlockerView());
		System.out.println("READY");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			String command = line;
			SwingUtilities.invokeAndWait(() -> {
				if (command.equals("players"))
					System.out.println("PLAYERS " + dm.accessParticipants().accessPlayers().stream()
							.map(p -> p.getName() + (p.isActive() ? " active" : "")).collect(Collectors.toList()));
				else if (command.equals("broadcast"))
					((AbstractButton) dm.accessBroadcast(true).getComponent(0)).doClick();
			});
		}
	}

	/**
	 * LivePanel_LaunchPlayer.launchPreInit(), LaunchTask.logic() and LivePanel_LaunchPlayer.launch(pc);
	 * then prints the map the player's app shows once it shows it, unblocked, with the game's time.
	 */
	private static void player(int port, int rpcPort) throws Exception {
		AppLaunch.chosenLicence("Player1", "D20_PC");
		AppLaunch.LaunchWindow window = new AppLaunch.LaunchWindow();

		BridgeFromDM bridge = new BridgeFromDM();
		TransportClient transport = new TransportClientImpl(D20.VERSION, bridge, DMStubOnPC.class);
		LogonID id = new LogonID(AbstractApp.getUsernameFromLicenseFile(), "Player1", ObjectLibrary.md5Data(PASSWORD.getBytes()), D20.VERSION);
		transport.initiateServerConnection(id, null, "127.0.0.1", port, 5000L);

		PC pc = new PC();
		pc.assignUsername("Player1");
		pc.assignHints(new HintsManager(window.anchor, "Context"));
		pc.pokeTitleIP("127.0.0.1:" + port);
		pc.pokeSRD(null);
		GameLobbySession session = new GameLobbySession();
		session.setPrivKey("Player1_test");
		pc.setGameSession(session);

		pc.consumeCampaign(((DMStubOnPC) transport.accessStub()).accessCampaign());
		pc.initTransport(transport, bridge);
		pc.setJettyPort(rpcPort);

		pc.doAppInit(window.blocker, false);
		window.dispose();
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
