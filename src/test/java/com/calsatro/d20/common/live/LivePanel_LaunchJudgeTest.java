package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.hints.HintsManager;
import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.license.LicenseVerifier;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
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

	private static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	@BeforeAll
	static void launch() throws Exception {
		Path res = Path.of(LivePanel_LaunchJudgeTest.class.getResource("/res/cmdHelp.dat").toURI()).getParent();
		try (Stream<Path> files = Files.walk(res)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, dir.resolve("res").resolve(res.relativize(p).toString()));
		}
		port = freePort();
		rpcPort = freePort();
		ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED",
				"--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), LivePanel_LaunchJudgeTest.class.getName(),
				String.valueOf(port), String.valueOf(rpcPort));
		pb.directory(dir.toFile());
		pb.redirectErrorStream(true);
		pb.redirectOutput(dir.resolve("out.txt").toFile());
		dm = pb.start();
		for (int i = 0; i < 600 && dm.isAlive() && !Files.readString(dir.resolve("out.txt")).contains("READY"); i++)
			Thread.sleep(200);
		out = Files.readString(dir.resolve("out.txt"));
		assertTrue(out.contains("READY"), out);
	}

	@AfterAll
	static void stop() throws Exception {
		if (dm != null) {
			dm.destroy();
			if (!dm.waitFor(30, TimeUnit.SECONDS))
				dm.destroyForcibly();
		}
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

	private static AbstractButton button(Component c, String text) {
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				AbstractButton b = button(k, text);
				if (b != null)
					return b;
			}
		return null;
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

		// the licence file chosen in the licence window, which names it before its check; unsigned,
		// so the check itself refuses it
		File licence = new File(D20LF.Pth.licenses(), LicenseVerifier.determineFilename("2.0.0", "GM", "D20_DM"));
		FileLibrary.ensurePathExists(licence);
		Files.writeString(licence.toPath(), "VERSION=" + D20.VERSION + "\nPRODUCT=D20_DM\nUSERNAME=GM\nEXTRA_SLOTS=0\n");
		System.setProperty(LicenseVerifier.LICENSE_FILE_PROPERTY, licence.getAbsolutePath());

		// a new campaign, made as CreateCampaignWRP makes one without a template
		File root = new File(LivePanel_ManageCampaigns.defineCampaignFolder(), "Test Campaign");
		FileLibrary.ensurePathExists(new File(root, "touch"));
		CreateCampaignWRP.createMissingResFiles(root);
		FileLibrary.ensurePathExists(new File(root, "stored/touch"));
		FileLibrary.writeDataToFile(D20.VERSION.getBytes(), new File(root, "stored/version.dat"));
		LivePanel_BetaBackup.recognizeCampaignCreated(root);
		CampaignBootstrap_DM campaign = new CampaignBootstrap_DM(root);

		Thread answer = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(300);
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()) {
								AbstractButton b = button(w, "Cancel");
								(b != null ? b : button(w, "OK")).doClick();
							}
					});
				} catch (Exception e) {
					return;
				}
			}
		});
		answer.setDaemon(true);
		answer.start();

		// the launch window the blocker sits in
		JPanel anchor = new JPanel(new BorderLayout());
		BlockerView blocker = new BlockerView(anchor);
		JFrame launchWindow = new JFrame("Launch");
		SwingUtilities.invokeAndWait(() -> {
			launchWindow.getContentPane().add(blocker);
			launchWindow.setSize(400, 300);
			launchWindow.setVisible(true);
		});

		DM dm = new DM();
		dm.assignUsername("GM");
		dm.assignHints(new HintsManager(anchor, "Context"));
		dm.pokeTitleIP("?");
		dm.pokeSRD(null);
		GameLobbySession session = new GameLobbySession();
		session.setPrivKey("GM_test");
		dm.setGameSession(session);

		dm.accessAuthenticator().setSessionPassword("");
		dm.assignServerPort(port);
		CreateCampaignWRP.createMissingResFiles(campaign.getRoot());
		dm.assignCampaign(campaign);
		dm.setGameSession(session);
		dm.pokeTitleIP("offline:" + port);
		dm.setJettyPort(rpcPort);

		dm.doAppInit(blocker, false);
		SwingUtilities.invokeAndWait(launchWindow::dispose);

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
