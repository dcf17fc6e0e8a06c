package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.FileLibrary;
import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.hints.HintsManager;
import com.calsatro.d20.common.live.lobby.GameLobbySession;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.license.LicenseVerifier;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The apps started behind the licence check, as LaunchTask.logic() starts them once a licence was
 * chosen, each in a forked JVM whose working folder holds the program's res/.
 */
final class AppLaunch {

	private AppLaunch() {
	}

	static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/** Runs main of the class in a JVM working in dir (given res/); its output goes to dir/out.txt. */
	static Process fork(Path dir, Class<?> main, Object... args) throws Exception {
		Path res = Path.of(AppLaunch.class.getResource("/res/cmdHelp.dat").toURI()).getParent();
		try (Stream<Path> files = Files.walk(res)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, dir.resolve("res").resolve(res.relativize(p).toString()));
		}
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED",
				"--add-opens", "java.desktop/java.awt=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), main.getName()));
		for (Object arg : args)
			command.add(String.valueOf(arg));
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(dir.toFile());
		pb.redirectErrorStream(true);
		pb.redirectOutput(dir.resolve("out.txt").toFile());
		return pb.start();
	}

	/** The fork's output once it holds the text, failing with the output after the seconds. */
	static String await(Process app, Path dir, String text, int seconds) throws Exception {
		String out = "";
		for (int i = 0; i < seconds * 5 && app.isAlive() && !out.contains(text); i++) {
			Thread.sleep(200);
			out = Files.readString(dir.resolve("out.txt"));
		}
		out = Files.readString(dir.resolve("out.txt"));
		assertTrue(out.contains(text), out);
		return out;
	}

	static void stop(Process app) throws InterruptedException {
		if (app != null) {
			app.destroy();
			if (!app.waitFor(30, TimeUnit.SECONDS))
				app.destroyForcibly();
		}
	}

	// ---------------------------------------------------------------- in the forked JVM

	/**
	 * The licence file chosen in the licence window, which names it before its check; unsigned,
	 * so the check itself refuses it.
	 */
	static void chosenLicence(String alias, String product) throws IOException {
		File licence = new File(D20LF.Pth.licenses(), LicenseVerifier.determineFilename("2.0.0", alias, product));
		FileLibrary.ensurePathExists(licence);
		Files.writeString(licence.toPath(), "VERSION=" + D20.VERSION + "\nPRODUCT=" + product + "\nUSERNAME=" + alias + "\nEXTRA_SLOTS=0\n");
		System.setProperty(LicenseVerifier.LICENSE_FILE_PROPERTY, licence.getAbsolutePath());
	}

	/**
	 * The launch window the blocker sits in. The user answers the prompts for Marketplace content
	 * with Cancel and OK.
	 */
	static final class LaunchWindow {
		final JPanel anchor = new JPanel(new BorderLayout());
		final BlockerView blocker = new BlockerView(anchor);
		private final JFrame _frame = new JFrame("Launch");

		LaunchWindow() throws Exception {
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
			SwingUtilities.invokeAndWait(() -> {
				_frame.getContentPane().add(blocker);
				_frame.setSize(400, 300);
				_frame.setVisible(true);
			});
		}

		void dispose() throws Exception {
			SwingUtilities.invokeAndWait(_frame::dispose);
		}
	}

	static AbstractButton button(Component c, String text) {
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
	 * The game master's app as LaunchTask.logic() and LivePanel_LaunchJudge.launch() start it, on
	 * a new campaign made as CreateCampaignWRP makes one without a template.
	 */
	static DM launchDM(String alias, int port, int rpcPort, String password) throws Exception {
		chosenLicence(alias, "D20_DM");

		File root = new File(LivePanel_ManageCampaigns.defineCampaignFolder(), "Test Campaign");
		FileLibrary.ensurePathExists(new File(root, "touch"));
		CreateCampaignWRP.createMissingResFiles(root);
		FileLibrary.ensurePathExists(new File(root, "stored/touch"));
		FileLibrary.writeDataToFile(D20.VERSION.getBytes(), new File(root, "stored/version.dat"));
		LivePanel_BetaBackup.recognizeCampaignCreated(root);
		CampaignBootstrap_DM campaign = new CampaignBootstrap_DM(root);

		LaunchWindow window = new LaunchWindow();
		DM dm = new DM();
		dm.assignUsername(alias);
		dm.assignHints(new HintsManager(window.anchor, "Context"));
		dm.pokeTitleIP("?");
		dm.pokeSRD(null);
		GameLobbySession session = new GameLobbySession();
		session.setPrivKey(alias + "_test");
		dm.setGameSession(session);

		dm.accessAuthenticator().setSessionPassword(password);
		dm.assignServerPort(port);
		CreateCampaignWRP.createMissingResFiles(campaign.getRoot());
		dm.assignCampaign(campaign);
		dm.setGameSession(session);
		dm.pokeTitleIP("offline:" + port);
		dm.setJettyPort(rpcPort);

		dm.doAppInit(window.blocker, false);
		window.dispose();
		return dm;
	}
}
