/*
 * Forks a second JVM that runs this class's main method from a temporary working directory. That
 * directory holds a version file, a res/updates.dat naming it, and a newstest.html, and the child
 * gets -Dnewstestlocal. The child starts the program and polls the open windows for the update and
 * news dialogs. It prints SHOWN or MISSING for each and then exits. The parent waits for the child
 * and looks for the printed lines in out.txt, so the program's windows and its System.exit stay
 * out of the test JVM.
 */
package com.calsatro.d20;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's start runs the update check and the announcements beside the licence window:
 * version page and announcement are local files (res/updates.dat, -Dnewstestlocal).
 */
class D20Test {

	@Test
	@Timeout(120)
	void startShowsNewerVersionAndAnnouncement(@TempDir Path dir) throws Exception {
		// The version page's whole content; the test expects the child to raise Update Available
		// from it.
		Files.writeString(dir.resolve("version.txt"), "99.0");
		Files.createDirectories(dir.resolve("res"));
		// updates.dat holds a comment line and then the version file as a file: URI, so the check
		// reads a local page.
		Files.writeString(dir.resolve("res/updates.dat"), "# version page\n" + dir.resolve("version.txt").toUri() + "\n");
		Files.writeString(dir.resolve("newstest.html"), "<html><body>news</body></html>");

		// Reuses the running java executable and class path, so the child loads the same classes.
		// The --add-opens flags open those JDK packages to the unnamed module.
		ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Dnewstestlocal=true",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), D20Test.class.getName());
		// Relative paths such as res/updates.dat and newstest.html resolve against this directory
		// in the child.
		pb.directory(dir.toFile());
		pb.redirectErrorStream(true);
		// Merged stdout and stderr land in out.txt; each assertion prints the whole file when it
		// fails.
		pb.redirectOutput(dir.resolve("out.txt").toFile());
		Process p = pb.start();
		try {
			// 90 seconds stays under the test's 120-second timeout. The finally block kills the
			// child even when waiting fails.
			assertTrue(p.waitFor(90, TimeUnit.SECONDS), "the program did not end");
		} finally {
			p.destroyForcibly();
		}
		String out = Files.readString(dir.resolve("out.txt"));
		assertTrue(out.contains("SHOWN Update Available"), out);
		assertTrue(out.contains("SHOWN D20PRO News"), out);
	}

	/** Runs in the forked JVM: starts the program and waits for both dialogs. */
	public static void main(String[] args) throws Exception {
		D20.main(args);
		boolean update = false, news = false;
		// At most 600 passes 100 ms apart, about 60 seconds, ending early once both dialogs have
		// been seen.
		for (int i = 0; i < 600 && !(update && news); i++) {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof Dialog) {
					String title = ((Dialog) w).getTitle();
					// The |= keeps the flag once set, so the news dialog counts even if it closes
					// later.
					news |= "D20PRO News".equals(title);
					// The announcement waits for the update notice to be closed.
					if ("Update Available".equals(title)) {
						update = true;
						// Window state is changed on the event thread, so dispose is queued there
						// rather than called from this polling thread.
						SwingUtilities.invokeLater(w::dispose);
					}
				}
			Thread.sleep(100);
		}
		System.out.println((update ? "SHOWN " : "MISSING ") + "Update Available");
		System.out.println((news ? "SHOWN " : "MISSING ") + "D20PRO News");
		// Ends the child even while Swing threads are still alive, so the parent's waitFor can
		// return.
		System.exit(0);
	}
}
