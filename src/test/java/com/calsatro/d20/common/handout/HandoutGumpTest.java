package com.calsatro.d20.common.handout;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.calsatro.d20.dm.DM;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.HashMap;

import javax.swing.Action;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A handout's roll table: a range key written with spaces around its dash still rolls. The dice
 * read the GM app's preferences, so a GM app with a campaign is made.
 */
class HandoutGumpTest {

	@Test
	@Timeout(60)
	void aRangeKeyWithSpacesAroundItsDashRolls(@TempDir Path campaign) throws Exception {
		DM dm = new DM();
		dm.assignCampaign(new CampaignBootstrap_DM(campaign.toFile()));
		HandoutGump gump = new HandoutGump(dm, null);
		gump.buildGumpContent();
		Constructor<?> task = Class.forName(HandoutGump.class.getName() + "$LoadHandoutTask").getDeclaredConstructor(HandoutGump.class);
		task.setAccessible(true);
		Constructor<?> roll = Class.forName(HandoutGump.class.getName() + "$LoadHandoutTask$RollAction").getDeclaredConstructors()[0];
		roll.setAccessible(true);
		HashMap<String, String> table = new HashMap<>();
		table.put("30 - 40", "Nothing on a d20");
		Action action = (Action) roll.newInstance(task.newInstance(gump), "1d20", table);
		assertDoesNotThrow(() -> action.actionPerformed(null));
	}
}
