/*
 * Writes a licence file into a temporary folder, starts the program's main in a child JVM whose
 * working folder is that folder, and checks the child's output. The child waits for the licence
 * window's (GM) Host button and the tester label, prints whether Host is enabled, clicks it,
 * prints the text of the message pane that follows and exits. The parent reads out.txt only after
 * the child has ended or been killed.
 */
package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.D20;
import com.calsatro.d20.common.D20LF;
import com.calsatro.license.LicenseVerifier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's start in a JVM whose working folder holds a licences folder with one licence
 * file: the licence window lists it, and choosing it is refused by the licence check.
 */
class LiveFrameWRPTest {

	@Test
	@Timeout(120)
	void droppedLicenceIsListedAndChoosingItIsRefused(@TempDir Path dir) throws Exception {
		// The licences folder is resolved with the program's own relative path, so the child,
		// which runs in this folder, finds it.
		Path licences = Files.createDirectories(dir.resolve(D20LF.Pth.licenses()));
		// The file name is built by LicenseVerifier.determineFilename with the user tester, the
		// name the child waits for as a label; the body carries D20.VERSION and the fields shown.
		Files.writeString(licences.resolve(LicenseVerifier.determineFilename("2.0.0", "tester", "d20Pro Full")),
				"VERSION=" + D20.VERSION + "\nPRODUCT=d20Pro_Full\nEXPIRES=Never expires\nSIGNATURE=AAAA\n");

		// Reuses the running JVM's executable when its path is known, and java otherwise, with the
		// same class path, so the child runs this class's main; each --add-opens opens the named
		// package to unnamed modules.
		ProcessBuilder pb = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"), "-Dpsanone=true",
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"--add-opens", "java.base/java.text=ALL-UNNAMED", "--add-opens", "java.desktop/java.awt.font=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), LiveFrameWRPTest.class.getName());
		pb.directory(dir.toFile());
		pb.redirectErrorStream(true);
		// Output and errors go to one file rather than a pipe, so the parent does not have to
		// drain a stream while it waits.
		pb.redirectOutput(dir.resolve("out.txt").toFile());
		Process p = pb.start();
		try {
			// The child calls System.exit once it has printed; if it has not ended after 90
			// seconds the test fails, and the finally kills it in either case.
			assertTrue(p.waitFor(90, TimeUnit.SECONDS), "the program did not end");
		} finally {
			p.destroyForcibly();
		}
		String out = Files.readString(dir.resolve("out.txt"));
		assertTrue(out.contains("LISTED tester enabled=true"), out);
		// The message has a blank line between its two sentences, which is matched here by two
		// newline characters.
		assertTrue(out.contains("REFUSED License not recognized\n\nInvalid License File!"), out);
	}

	/** Runs in the forked JVM: starts the program, clicks the licence's Host button. */
	public static void main(String[] args) throws Exception {
		D20.main(args);
		// Each await is given a function that returns the wanted value for a matching component
		// and null for any other.
		AbstractButton host = AppLaunch.await(c -> c instanceof AbstractButton && "(GM) Host".equals(((AbstractButton) c).getText()) ? (AbstractButton) c : null);
		String user = AppLaunch.await(c -> c instanceof JLabel && "tester".equals(((JLabel) c).getText()) ? "tester" : null);
		System.out.println("LISTED " + user + " enabled=" + host.isEnabled());
		// Clicked later on the event thread, so main can go on waiting for the refusal while the
		// click is handled.
		SwingUtilities.invokeLater(host::doClick);
		String refusal = AppLaunch.await(c -> c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof JTextComponent
				? ((JTextComponent) ((JOptionPane) c).getMessage()).getText() : null);
		System.out.println("REFUSED " + refusal);
		// Exits with status 0 so the parent's waitFor returns, since the AWT threads would
		// otherwise keep the JVM alive.
		System.exit(0);
	}
}
