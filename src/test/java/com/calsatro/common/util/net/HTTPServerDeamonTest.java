package com.calsatro.common.util.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console HTTP file server, started as the program is: serves the files under its root on
 * the given port until 'q' is typed. A log configuration in its working folder is applied at
 * start, even one dated at the epoch.
 */
@Timeout(90)
class HTTPServerDeamonTest {

	static int freePort() throws IOException {
		try (ServerSocket probe = new ServerSocket(0)) {
			return probe.getLocalPort();
		}
	}

	static String javaExe() {
		return ProcessHandle.current().info().command().orElse("java");
	}

	/** Status and body of a GET, retried while the server is not listening yet. */
	/** Starts the daemon on tmp/www in its own JVM, its output in tmp/out.txt. */
	static Process startServer(Path tmp, int port) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(javaExe(), "-cp", System.getProperty("java.class.path"),
				HTTPServerDeamon.class.getName(), tmp.resolve("www").toString(), "port:" + port);
		pb.directory(tmp.toFile());
		pb.redirectErrorStream(true);
		pb.redirectOutput(tmp.resolve("out.txt").toFile());
		return pb.start();
	}

	static String[] get(String url, Process server) throws Exception {
		IOException last = null;
		for (int i = 0; i < 150 && server.isAlive(); i++) {
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
				con.setConnectTimeout(2000);
				con.setReadTimeout(5000);
				int code = con.getResponseCode();
				InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
				String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				return new String[] { String.valueOf(code), body };
			} catch (IOException ioe) {
				last = ioe;
				Thread.sleep(200);
			}
		}
		throw new IOException("No answer from " + url, last);
	}

	@Test
	void servesFilesUntilQuit(@TempDir Path tmp) throws Exception {
		Path root = Files.createDirectories(tmp.resolve("www/docs"));
		Files.writeString(root.resolve("a.txt"), "served text");
		int port = freePort();

		Process server = startServer(tmp, port);
		try {
			String[] found = get("http://127.0.0.1:" + port + "/docs/a.txt", server);
			assertEquals("200", found[0]);
			assertEquals("served text", found[1]);
			assertEquals("404", get("http://127.0.0.1:" + port + "/docs/none.txt", server)[0]);

			// An empty POST body on a kept-alive connection, and a suffix range of the last 4 bytes.
			HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/docs/a.txt").openConnection();
			post.setReadTimeout(5000);
			post.setDoOutput(true);
			post.getOutputStream().close();
			assertEquals(200, post.getResponseCode());
			HttpURLConnection ranged = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/docs/a.txt").openConnection();
			ranged.setReadTimeout(5000);
			ranged.setRequestProperty("Range", "bytes=-4");
			assertEquals("text", new String(ranged.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

			OutputStream stdin = server.getOutputStream();
			stdin.write("q\n".getBytes(StandardCharsets.US_ASCII));
			stdin.flush();
			assertEquals(true, server.waitFor(40, TimeUnit.SECONDS), "server did not end after 'q'");
			assertEquals(0, server.exitValue());
		} finally {
			server.destroyForcibly();
		}
	}

	@Test
	void startsWithALogConfigurationDatedAtTheEpoch(@TempDir Path tmp) throws Exception {
		Files.writeString(Files.createDirectories(tmp.resolve("www")).resolve("a.txt"), "served text");
		Path conf = Files.writeString(tmp.resolve("log4j.properties"), "log4j.rootLogger=WARN, stdout\n"
				+ "log4j.appender.stdout=org.apache.log4j.ConsoleAppender\n"
				+ "log4j.appender.stdout.layout=org.apache.log4j.PatternLayout\n");
		Files.setLastModifiedTime(conf, FileTime.fromMillis(0L));
		int port = freePort();

		Process server = startServer(tmp, port);
		try {
			assertEquals("served text", get("http://127.0.0.1:" + port + "/a.txt", server)[1]);
		} finally {
			server.destroyForcibly();
		}
	}
}
