package com.calsatro.d20.common.live;

import com.calsatro.d20.common.hints.HintsManager;

import java.nio.file.Path;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The random and context hints as an app loads them, from res/ in its working folder, in a JVM
 * working in a folder that holds the program's res/.
 */
class HintsTest {

	@Test
	@Timeout(60)
	void randomHintAndEveryContextHintTheCodeAsksForHaveTheirText(@TempDir Path dir) throws Exception {
		String[] keys = {"bulk_image", "bulk_image_disclaimer", "creature_template_change", "gump_not_yet_relevant",
				"image_padded_disclaimer", "legacy_fow_convert", "marketplace_successful_download",
				"marketplace_successful_import", "paint_below_tiles", "print_creature"};
		Process app = AppLaunch.fork(dir, HintsTest.class, "GM", "", 0, 0, keys);
		StringBuilder expected = new StringBuilder("RANDOM true\n");
		for (String key : keys)
			expected.append("CONTEXT ").append(key).append(" true\n");
		AppLaunch.await(app, dir, expected.toString(), 50);
		AppLaunch.stop(app);
	}

	/** Runs in the forked JVM: shows a random hint, then the context hint of each key given. */
	public static void main(String[] keys) {
		HintsManager random = new HintsManager(new JPanel(), "Random");
		HintsManager context = new HintsManager(new JPanel(), "Context");
		StringBuilder shown = new StringBuilder("RANDOM " + random.triggerRandomHint() + "\n");
		for (String key : keys)
			shown.append("CONTEXT ").append(key).append(' ').append(context.triggerHint(key)).append('\n');
		System.out.print(shown);
		System.out.flush();
	}
}
