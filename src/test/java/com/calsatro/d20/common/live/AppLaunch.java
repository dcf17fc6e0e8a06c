package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.laf.BlockerView;
import com.calsatro.license.LicenseVerifier;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The program's start (D20.main, the licence window) in a forked JVM whose working folder holds
 * the program's res/, going on behind the licence check as ChosenLicenseTask goes on once
 * validateLicense passed: the chosen licence file is named and the launch panel shown. From there
 * the user presses the panel's buttons, so that LaunchTask starts the app.
 */
final class AppLaunch {

	private AppLaunch() {
	}

	static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	/**
	 * Runs main of the class in a JVM working in dir (given res/), with the launch panel's own
	 * presets (alias, password, IP 127.0.0.1, port, RPC port) and offline; its output goes to
	 * dir/out.txt.
	 */
	static Process fork(Path dir, Class<?> main, String alias, String password, int port, int rpcPort, String... args) throws Exception {
		Path res = Path.of(AppLaunch.class.getResource("/res/cmdHelp.dat").toURI()).getParent();
		if (!Files.isDirectory(dir.resolve("res")))
			try (Stream<Path> files = Files.walk(res)) {
				for (Path p : (Iterable<Path>) files::iterator)
					Files.copy(p, dir.resolve("res").resolve(res.relativize(p).toString()));
			}
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED",
				"--add-opens", "java.desktop/java.awt=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.geom=ALL-UNNAMED",
				"-DOfflineMode=true", "-Dd20Pro.alias=" + alias, "-Dd20Pro.password=" + password, "-Dd20Pro.IP=127.0.0.1",
				"-Dd20Pro.port=" + port, "-Dd20Pro.http_port=" + rpcPort,
				"-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(List.of(args));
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
	 * The user's licence file for the product lies in licenses/ (unsigned, so the check itself
	 * refuses it); D20.main; once the licence window lists it, it is chosen and the panel shown, as
	 * ChosenLicenseTask does after the check.
	 */
	static void start(String product, Supplier<LivePanel_Abstract> panel) throws Exception {
		String alias = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_ALIAS_KEY);
		File licence = new File(D20LF.Pth.licenses(), LicenseVerifier.determineFilename("2.0.0", alias, product));
		licence.getParentFile().mkdirs();
		Files.writeString(licence.toPath(), "VERSION=" + D20.VERSION + "\nPRODUCT=" + product + "\nUSERNAME=" + alias + "\nEXTRA_SLOTS=0\n");
		D20.main(new String[0]);
		LiveFrameWRP wrp = (LiveFrameWRP) SwingUtilities.getAncestorOfClass(LiveFrameWRP.class,
				free(c -> c instanceof AbstractButton && "Join (PC)".equals(((AbstractButton) c).getText()) ? c : null));
		System.setProperty(LicenseVerifier.LICENSE_FILE_PROPERTY, licence.getAbsolutePath());
		wrp.assignPanel(panel.get());
	}

	/** The user presses the button with the text or tooltip once it shows enabled, newest window first. */
	static void press(String text) throws Exception {
		AbstractButton b = free(c -> c instanceof AbstractButton && c.isEnabled()
				&& (text.equals(((AbstractButton) c).getText()) || text.equals(((AbstractButton) c).getToolTipText())) ? (AbstractButton) c : null);
		SwingUtilities.invokeLater(b::doClick);
	}

	/** The user clicks the showing text field that holds the text. */
	static void click(String text) throws Exception {
		Component field = free(c -> c instanceof JTextComponent && text.equals(((JTextComponent) c).getText()) ? c : null);
		SwingUtilities.invokeLater(() -> {
			for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
				field.dispatchEvent(new MouseEvent(field, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 2, 2, 1, false, MouseEvent.BUTTON1));
		});
	}

	/**
	 * The component once it shows and no blocker over it runs a task, for a second on end: a panel
	 * shows before the task that sets it up blocks it.
	 */
	private static <T extends Component> T free(Function<Component, T> match) throws Exception {
		Function<Component, T> unblocked = c -> {
			T hit = match.apply(c);
			BlockerView blocker = null == hit ? null : (BlockerView) SwingUtilities.getAncestorOfClass(BlockerView.class, hit);
			return null != blocker && blocker.isBlocking() ? null : hit;
		};
		T hit = await(unblocked);
		for (Thread.sleep(1000); hit != shown(unblocked); Thread.sleep(1000))
			hit = await(unblocked);
		return hit;
	}

	/** The user types the text into the field that follows the label. */
	static void type(String label, String text) throws Exception {
		boolean[] seen = new boolean[1];
		JTextComponent field = await(c -> {
			seen[0] |= c instanceof JLabel && label.equals(((JLabel) c).getText());
			return seen[0] && c instanceof JTextComponent ? (JTextComponent) c : null;
		});
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/**
	 * Once the launch panel shows the alias, the user presses its Launch button and answers the
	 * prompts (the Marketplace access key with Cancel, its notice with OK, a question with Yes);
	 * returns the app once LaunchTask has started it and closed the licence window.
	 */
	@SuppressWarnings("unchecked")
	static <A extends AbstractApp<?>> A launch(String button) throws Exception {
		String alias = System.getProperty(LivePanel_LaunchAbstract.AUTO_SELECT_ALIAS_KEY);
		await(c -> c instanceof JTextComponent && alias.equals(((JTextComponent) c).getText()) ? c : null);
		press(button);
		Thread answer = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(300);
					for (String text : List.of("Cancel", "OK", "Yes")) {
						AbstractButton b = shown(c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())
								&& SwingUtilities.getWindowAncestor(c) instanceof JDialog ? (AbstractButton) c : null);
						if (b != null) {
							SwingUtilities.invokeLater(b::doClick);
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		answer.setDaemon(true);
		answer.start();
		while (null != shown(c -> c instanceof LiveFrameWRP ? c : null))
			Thread.sleep(100);
		return (A) Rules.getInstance().getAbstractApp();
	}

	/** The game master's app launched from its panel on a campaign the user creates in Manage Campaigns. */
	static <A extends AbstractApp<?>> A launchDM() throws Exception {
		start("D20_DM", () -> new LivePanel_LaunchJudge(false));
		createCampaign("Test Campaign");
		return launch("Launch GM");
	}

	/** In Manage Campaigns the user presses Create, names the campaign and presses that dialog's OK (a hint may show an OK too). */
	static void createCampaign(String name) throws Exception {
		press("Create");
		type("Campaign Name", name);
		AbstractButton ok = button(SwingUtilities.getWindowAncestor(await(c -> c instanceof JLabel && "Campaign Name".equals(((JLabel) c).getText()) ? c : null)), "OK");
		SwingUtilities.invokeLater(ok::doClick);
	}

	/** The first button with the text in the component, shown or not, or null. */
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

	/** The first showing component the match returns, newest window first, once it shows (3 minutes at most). */
	static <T> T await(Function<Component, T> match) throws Exception {
		for (int i = 0; i < 1800; i++) {
			T found = shown(match);
			if (null != found)
				return found;
			Thread.sleep(100);
		}
		throw new IllegalStateException("not shown");
	}

	/** The first showing component the match returns, newest window first, or null. */
	static <T> T shown(Function<Component, T> match) throws Exception {
		List<T> found = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			Window[] windows = Window.getWindows();
			for (int w = windows.length - 1; w >= 0 && found.isEmpty(); w--) {
				T hit = windows[w].isShowing() ? find(windows[w], match) : null;
				if (null != hit)
					found.add(hit);
			}
		});
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T> T find(Component c, Function<Component, T> match) {
		T hit = c.isShowing() ? match.apply(c) : null;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				if (null == hit)
					hit = find(child, match);
		return hit;
	}
}
