package com.calsatro.d20.common.live;

import com.calsatro.d20.dm.CampaignBootstrap_DM;

/**
 * Remembers the active campaign between starts, by the name of its folder in the campaign folder.
 */
public final class CampaignManagementMemory {
	private String _active;

	public CampaignManagementMemory(CampaignBootstrap_DM campaign) {
		_active = campaign.getRoot().getName();
	}

	public String getActive() {
		return _active;
	}
}
