/*
 * Roots a player's campaign at the relative folder player/campaigns/<campaignID>, and keeps
 * preferences under the player folder, both resolved against the working directory.
 */
package com.calsatro.d20.pc;

import com.calsatro.d20.common.CampaignBootstrap_Abstract;

import java.io.File;

public class CampaignBootstrap_PC extends CampaignBootstrap_Abstract
{
	public static final String PLAYER = "player";
	
	public CampaignBootstrap_PC(String campaignID)
	{
		super(defineRoot(campaignID));
	}
	
	private static File defineRoot(String campaignID)
	{
		return new File("player/campaigns", campaignID);
	}
	
	@Override
	protected File getPrefFolderParent()
	{
		return new File("player");
	}

}
