/*
 * Starts a game master and a player in separate forked JVMs on one game port, each with its own
 * HTTP port, and tests both web servers against them. The GM's main turns on autoMerge and
 * autoBroadcast, opens the Cave map and adds a Goblin Scout owned by Player1, then prints its UIN.
 * launch parses that UIN and starts the player, waiting until it shows Cave. The tests upload an
 * image to the GM, send a rename through the player's server and wait for the GM's list to show
 * it, and ask the GM to write its game state.
 */
package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.mapeditor.Console_MapLibrary;
import com.calsatro.d20.dm.game.CreatureInPlay;
import com.calsatro.d20.dm.map.DMMapModel;
import com.calsatro.d20.dm.map.StoredMapReference;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web servers of a game master and of a player who owns one of the game master's creatures,
 * each app launched as the launch panel launches it, in its own JVM and working folder.
 */
@Timeout(300)
class LocalWebServerTest {

	@TempDir
	static Path dir;

	/**
	 * Shared by all tests, whose order is not fixed, so a change made by one test stays in place
	 * for the others.
	 */
	private static Process dm, pc;
	private static Path dmDir;
	private static int dmHttp, pcHttp;
	private static long uin;

	@BeforeAll
	static void launch() throws Exception {
		dmDir = Files.createDirectory(dir.resolve("gm"));
		Path pcDir = Files.createDirectory(dir.resolve("player"));
		int port = AppLaunch.freePort();
		dmHttp = AppLaunch.freePort();
		pcHttp = AppLaunch.freePort();
		dm = AppLaunch.fork(dmDir, LocalWebServerTest.class, "GM", "secret", port, dmHttp);
		String out = AppLaunch.await(dm, dmDir, "READY", 180);
		// (?s) lets the pattern span lines and keeps only the digits after CREATURE; output ending
		// in CREATURE 42 and then READY yields 42. With no match, replaceAll returns the whole
		// text and parseLong throws.
		uin = Long.parseLong(out.replaceAll("(?s).*CREATURE (\\d+).*", "$1"));
		// The player fork runs LivePanel_LaunchPlayerTest's main, which prints MAP and the map's
		// name once it is shown, so the prefix MAP Cave is enough.
		pc = AppLaunch.fork(pcDir, LivePanel_LaunchPlayerTest.class, "Player1", "secret", port, pcHttp);
		AppLaunch.await(pc, pcDir, "MAP Cave", 180);
	}

	@AfterAll
	static void stop() throws Exception {
		AppLaunch.stop(pc);
		AppLaunch.stop(dm);
	}

	/**
	 * Builds a loopback connection with a 5 second connect limit and a 20 second read limit;
	 * nothing is sent until the caller asks for the response.
	 */
	private static HttpURLConnection open(int port, String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		con.setConnectTimeout(5000);
		con.setReadTimeout(20000);
		return con;
	}

	private static String get(int port, String path) throws Exception {
		HttpURLConnection con = open(port, path);
		// Any status other than 200 fails the calling test before the body is read.
		assertEquals(200, con.getResponseCode());
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * The output stream is closed before getResponseCode, so the full body has been written before
	 * the status is read.
	 */
	private static int post(HttpURLConnection con, String contentType, byte[] body) throws Exception {
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", contentType);
		try (OutputStream o = con.getOutputStream()) {
			o.write(body);
		}
		return con.getResponseCode();
	}

	@Test
	void uploadedImageIsListedAndShownOnTheCreature() throws Exception {
		// An 8 by 8 black PNG made in memory serves as the uploaded file.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
		String b = "----part";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The multipart body is built by hand with UIN, module and file parts; each part opens
		// with two dashes and the boundary, its headers end with a blank CRLF line, and the body
		// closes with the boundary followed by two dashes.
		body.writeBytes(("--" + b + "\r\nContent-Disposition: form-data; name=\"UIN\"\r\n\r\n" + uin + "\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"module\"\r\n\r\nUploads\r\n--" + b
				+ "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"scout.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.writeBytes(png.toByteArray());
		body.writeBytes(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));

		assertEquals(200, post(open(dmHttp, "/images/upload"), "multipart/form-data; boundary=" + b, body.toByteArray()));

		// The image list must contain exactly one module, Uploads, holding one numbered entry,
		// scout.png, and the creature's record must link the file under that module.
		assertTrue(get(dmHttp, "/images").matches("\\[\\{\"Uploads\":\\{\"\\d+\":\"scout.png\"}}]"));
		assertTrue(get(dmHttp, "/find/UIN/" + uin).contains("\"imageLink\":\"CTR/Uploads/scout.png\""));
	}

	@Test
	void playersFeatureUpdateChangesTheGameMastersCreature() throws Exception {
		byte[] json = "{\"name\":\"Scout Renamed\"}".getBytes(StandardCharsets.UTF_8);
		// The rename goes to the player's server, not the GM's, so it can only reach the GM
		// through the game connection.
		assertEquals(200, post(open(pcHttp, "/feature/update/" + uin), "application/json", json));

		String creatures = "";
		// Polls up to 100 times at 200 ms, about 20 seconds, for the new name; the final check
		// compares the exact text, so any other creature or a different field order fails it.
		for (int i = 0; i < 100 && !creatures.contains("Scout Renamed"); i++) {
			Thread.sleep(200);
			creatures = get(dmHttp, "/find/all");
		}
		assertEquals("[{\"UIN\":" + uin + ",\"name\":\"Scout Renamed\"}]", creatures);
	}

	@Test
	void gameStateIsWrittenWithItsCreatures() throws Exception {
		get(dmHttp, "/requestGameState?username=GM");
		// The request's result appears in the GM's output, so the test waits for a JSON line whose
		// passive creature is on Cave with this UIN.
		AppLaunch.await(dm, dmDir, "SUCCESS: JSON {\"@id\":1,\"_listActiveCreaturesAndEffects\":[],\"_listPassiveCreatures\":[{\"@id\":2,\"_mapName\":\"Cave\",\"UIN\":" + uin, 20);
	}

	/**
	 * Runs in the forked JVM: the game master, who merges players' creature changes and
	 * broadcasts to a joining player, opens a map with a creature owned by Player1.
	 */
	public static void main(String[] args) throws Exception {
		DM dm = AppLaunch.<DM>launchDM();
		dm.accessPreferences().assignBoolean("autoMerge", true);
		dm.accessPreferences().assignBoolean("autoBroadcast", true);
		StoredMapReference reference = new StoredMapReference(new DMMapModel("Cave", "Test", new Dimension(6, 4)));
		dm.addStoredMap(reference);
		Console_MapLibrary.showMap(dm, reference, dm.accessAppBlockerView());
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Goblin Scout");
		SwingUtilities.invokeAndWait(() -> {
			// The last argument makes Player1 the owner, the name under which the player fork
			// joins.
			CreatureInPlay goblin = dm.accessGameNative().addCreature(template, dm.accessMapViewNative().accessMap(), new Point(1, 1), null, false, "Player1");
			System.out.println("CREATURE " + goblin.getUIN());
		});
		System.out.println("READY");
	}
}
