/*
 * Holds per-campaign options, the SRD add-on class name, and reads or writes them as XML in the
 * campaign's add-ons file.
 */
package com.calsatro.d20.dm.options;

import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.CampaignBootstrap_DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;

import org.apache.log4j.Logger;

public final class CampaignOptions {
	private static final Logger lg = Logger.getLogger(CampaignOptions.class);

	/**
	 * The SRD is NOT immediately referenced since the proper loader must load that class
	 */
	private String _srd = null;

	public String getSRD() {
		return _srd;
	}

	public void setSRD(String srd) {
		_srd = srd;
	}

	/**
	 * Has three fallbacks. A missing file gives empty options with a null SRD. XML that parses to
	 * null logs a warning and also ends in empty options. A read that throws returns options
	 * preset with a fixed SRD class name.
	 */
	public static CampaignOptions load(CampaignBootstrap_DM campaign) {
		File file = campaign.getAddOnsFile();
		if (file.isFile()) {
			try {
				CampaignOptions options = (CampaignOptions) XML.fromXML(file);
				if (null != options)
					return options;
				else
					lg.warn("Null options loaded from: " + file);
			} catch (Exception e) {
				lg.error("Failed to load CampaignOptions from: " + file, e);
				CampaignOptions options = new CampaignOptions();
				options.setSRD("com.ralvavia.plugin.srd.guidesrd.GuideSRDAddOn");
				return options;
			}
		} else {
			lg.debug("CampaignOptions file not present.");
		}

		return new CampaignOptions();
	}

	/**
	 * Any failure while writing is wrapped in a UserVisibleException, so callers only have to
	 * handle that one type.
	 */
	public void save(CampaignBootstrap_DM campaign) throws UserVisibleException {
		try {
			XML.toXML(this, campaign.getAddOnsFile());
		} catch (Exception e) {
			throw new UserVisibleException("Failed to save Campaign Options", e);
		}
	}
}
