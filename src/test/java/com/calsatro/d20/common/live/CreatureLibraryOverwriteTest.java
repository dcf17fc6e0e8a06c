package com.calsatro.d20.common.live;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.console.creature.CreateCreatureTask;
import com.calsatro.d20.dm.creature.StoredCreatureTemplateReference;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * In the game master's app started behind the licence check: a creature imported over one of the
 * same name and module in the Creature Library, the user saying Yes to overwrite it.
 */
@Timeout(240)
class CreatureLibraryOverwriteTest extends ForkedGameMasterTest {

	@Test
	void anOverwriteThatCannotBeStoredIsReported() {
		assertTrue(out.contains("OVERWRITE Failed to overwrite Creature: Goblin"), out);
	}

	/** Runs in the forked JVM. */
	public static void main(String[] args) throws Exception {
		DM dm = AppLaunch.<DM>launchDM();
		StoredCreatureTemplateReference stored = new StoredCreatureTemplateReference(goblin());
		dm.addStoredCreature(stored);
		// the stored creature's file can no longer be written: a folder with a file in it stands in its place
		File file = new File(new File(dm.accessCampaignConcrete().getStored(), "creature"), stored.accessID() + ".obj");
		Files.delete(file.toPath());
		Files.createDirectories(file.toPath().resolve("keep"));
		String result = "none";
		try {
			// the launch's answerer says Yes to "Overwrite the existing Creature?"
			CreateCreatureTask.addCreatures(dm, List.of(goblin()), false, true);
		} catch (UserVisibleException e) {
			result = e.getMessage();
		}
		System.out.println("OVERWRITE " + result);
		System.out.println("READY");
	}

	private static CreatureTemplate goblin() {
		CreatureTemplate template = new CreatureTemplate();
		template.setName("Goblin");
		template.setModuleName("My Creatures");
		return template;
	}
}
