package com.calsatro.d20.dm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.d20.common.AbstractApp.ManualGameCategory;
import com.calsatro.d20.common.live.CreateCampaignWRP;
import com.calsatro.res.server.RESServerImpl;
import com.calsatro.util.CryptPacket;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DM's RES start (init_PreContent_RES_Manual) on a new campaign: every rule file the DM reads
 * by ID, including the feature library's lists, has a file.
 */
class CampaignBootstrap_DMTest {

	@Test
	void everyRuleFileReadByIdIsRegistered(@TempDir Path campaign) throws Exception {
		CreateCampaignWRP.createMissingResFiles(campaign.toFile());
		// as the DM does without a DLC key file
		RESServerImpl res = new RESServerImpl(new File(campaign.toFile(), "res"), (short) 512, true, null, "GM", new CryptPacket(null, "GM"));
		res.initializeManuallySpecifiedCategory(CampaignBootstrap_DM.defineResReservedNamesCategory());

		short[] ids = { ManualGameCategory.SKILLS, ManualGameCategory.FEATS, ManualGameCategory.SPELLS,
				ManualGameCategory.CLASSES, ManualGameCategory.STATUS, ManualGameCategory.SYSTEM,
				ManualGameCategory.ACTIONS, ManualGameCategory.MODIFY_TYPES, ManualGameCategory.MODIFY_GROUPS_TO_TARGETS };
		for (short id : ids)
			assertTrue(res.getEntityFile("ManuallySpecified", id).isFile(), "file for ID " + id);
	}
}
