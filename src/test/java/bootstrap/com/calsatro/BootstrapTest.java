/*
 * Each test starts a child JVM with the running JVM's java command and a class path built by
 * launcherOnly, so the launcher has to load the program itself. The first test names a program
 * class and passes this test's class path as properties, then polls the started HTTP daemon until
 * it serves a page. The second test passes neither property and reads the merged output for the
 * reported error.
 */
package bootstrap.com.calsatro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.util.net.HTTPServerDeamon;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The launcher in a JVM whose own class path holds only the launcher: the program comes from the
 * class path named by the BootstrapClasspath property.
 */
@Timeout(90)
class BootstrapTest {

	/** A folder holding only the Bootstrap classes. */
	private static Path launcherOnly(Path tmp) throws Exception {
		Path src = Path.of(Bootstrap.class.getResource("Bootstrap.class").toURI()).getParent();
		// Files.list is not recursive, so only class files directly in the launcher's package
		// folder are copied, with nested Bootstrap classes kept and test classes left out.
		Path dest = Files.createDirectories(tmp.resolve("launcher/bootstrap/com/calsatro"));
		try (var files = Files.list(src)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (p.getFileName().toString().startsWith("Bootstrap") && !p.getFileName().toString().startsWith("BootstrapTest"))
					Files.copy(p, dest.resolve(p.getFileName()));
		}
		return tmp.resolve("launcher");
	}

	private static String java() {
		// Falls back to the java on the PATH when the running JVM's command is unknown.
		return ProcessHandle.current().info().command().orElse("java");
	}

	@Test
	void startRunsGenericAppAsServiceFromGivenClasspath(@TempDir Path tmp) throws Exception {
		// In service mode the program's arguments still begin with "start", which the HTTP daemon
		// takes as its web root.
		Files.createDirectories(tmp.resolve("start"));
		Files.writeString(tmp.resolve("start/index.html"), "<html>service up</html>");
		// Binding port 0 picks a free port, and the probe is closed before the child starts so the
		// daemon can bind it.
		int port;
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}

		ProcessBuilder pb = new ProcessBuilder(java(), "-cp", launcherOnly(tmp).toString(),
				"-DBootstrapClass=" + HTTPServerDeamon.class.getName(),
				"-DBootstrapClasspath=" + System.getProperty("java.class.path"),
				Bootstrap.class.getName(), "start", "port:" + port);
		pb.directory(tmp.toFile());
		pb.redirectErrorStream(true);
		pb.redirectOutput(tmp.resolve("out.txt").toFile());
		Process service = pb.start();
		try {
			String body = null;
			// Retries every 200 ms up to 150 times, about 30 s of sleeping, and stops once a body
			// arrives or the child has exited. A non-200 answer fails at once, since only
			// IOException is caught.
			for (int i = 0; i < 150 && body == null && service.isAlive(); i++) {
				try {
					HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
					con.setConnectTimeout(2000);
					con.setReadTimeout(5000);
					assertEquals(200, con.getResponseCode());
					body = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException notYet) {
					Thread.sleep(200);
				}
			}
			// The child's output is the failure message, so a daemon that never answered shows
			// why.
			assertEquals("<html>service up</html>", body, Files.readString(tmp.resolve("out.txt")));
			assertTrue(service.isAlive(), "the launcher must stay up while the service runs");
		} finally {
			service.destroy();
			// Forced kill only if the child is still running 30 s after the normal destroy.
			if (!service.waitFor(30, TimeUnit.SECONDS))
				service.destroyForcibly();
		}
	}

	@Test
	void missingPropertyIsReported(@TempDir Path tmp) throws Exception {
		// With no properties given, the launcher must report the missing BootstrapClass and exit
		// within the 30 s wait.
		ProcessBuilder pb = new ProcessBuilder(java(), "-cp", launcherOnly(tmp).toString(), Bootstrap.class.getName());
		File err = tmp.resolve("err.txt").toFile();
		pb.redirectErrorStream(true);
		pb.redirectOutput(err);
		Process p = pb.start();
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		String out = Files.readString(err.toPath());
		assertTrue(out.contains("Error starting application via bootstrap."), out);
		assertTrue(out.contains("Required system property not specified for key: BootstrapClass"), out);
	}
}
