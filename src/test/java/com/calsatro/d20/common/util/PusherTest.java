/*
 * Drives Pusher against an in-memory FTP server: it uploads files, pulls one back, and checks that
 * a signalled Stoppable, a wrong password and an unreachable server each end in the expected
 * exception. The server's host, port and password reach Pusher through system properties, which
 * the test sets and the AfterEach method clears.
 */
package com.calsatro.d20.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.util.Stoppable;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

class PusherTest {

	@AfterEach
	void clearSettings() {
		// Cleared after each test so the overrides cannot leak into other tests running in the
		// same JVM.
		System.clearProperty("OverrideFTPHost");
		System.clearProperty("OverrideFTPPort");
		System.clearProperty("OverrideFTPPass");
	}

	@Test
	@Timeout(60)
	void uploadsToTheFtpServerAndPullsBack(@TempDir Path dir) throws Exception {
		UnixFakeFileSystem fs = new UnixFakeFileSystem();
		fs.add(new DirectoryEntry("/"));
		FakeFtpServer server = new FakeFtpServer();
		// Port 0 lets the system pick a free port, read back below for the port override.
		server.setServerControlPort(0);
		server.setFileSystem(fs);
		server.addUserAccount(new UserAccount("regen", "secret", "/"));
		server.start();
		try {
			// Waits until the server reports it is started, so the first connection is not
			// refused.
			while (!server.isStarted())
				Thread.sleep(10);
			System.setProperty("OverrideFTPHost", "127.0.0.1");
			System.setProperty("OverrideFTPPort", Integer.toString(server.getServerControlPort()));
			System.setProperty("OverrideFTPPass", "secret");

			File desc = dir.resolve("desc.html").toFile();
			Files.writeString(desc.toPath(), "<p>desc</p>");
			File image = dir.resolve("image.png").toFile();
			// The six bytes include values outside ASCII and a zero, so a stored size of 6 shows
			// the upload kept the file's length.
			Files.write(image.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff });
			Map<String, File> files = new LinkedHashMap<>();
			files.put("desc.html", desc);
			files.put("image.png", image);
			Pusher.push("mp/12/345", files, null, new Stoppable());

			// Only the root existed in the fake file system, so finding the file here shows push
			// created the nested mp/12/345 folders.
			FileEntry stored = (FileEntry) fs.getEntry("/mp/12/345/image.png");
			assertEquals(6, stored.getSize());
			Map<String, File> pulled = Pusher.pull("mp/12/345", List.of("desc.html"), null, new Stoppable());
			assertEquals("<p>desc</p>", Files.readString(pulled.get("desc.html").toPath(), StandardCharsets.UTF_8));

			Stoppable stopped = new Stoppable();
			stopped.signalDeath();
			assertThrows(UserCancelledException.class, () -> Pusher.push("Data", desc, "MarketplaceConfig.xml", null, stopped));

			System.setProperty("OverrideFTPPass", "wrong");
			UserVisibleException refused = assertThrows(UserVisibleException.class, () -> Pusher.push("Data", desc, "MarketplaceConfig.xml", null, new Stoppable()));
			assertTrue(refused.getMessage().contains("refused the login"), refused.getMessage());
		}
		finally {
			// Stopped in finally so a failing assertion does not leave the server's port held; the
			// check after it relies on the port being closed.
			server.stop();
		}
		// Nothing listens on the port any more.
		UserVisibleException unreachable = assertThrows(UserVisibleException.class, () -> Pusher.push("Data", dir.resolve("desc.html").toFile(), "MarketplaceConfig.xml", null, new Stoppable()));
		assertTrue(unreachable.getMessage().contains("Unable to reach"), unreachable.getMessage());
	}
}
