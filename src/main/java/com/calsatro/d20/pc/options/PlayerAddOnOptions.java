/*
 * Holds the player's add-on options, one SRD string, persisted as XML in player/pref/addons.dat.
 * load reads that file or falls back to a fresh instance; save writes the instance back.
 */
package com.calsatro.d20.pc.options;

import com.calsatro.d20.common.util.XML;
import com.calsatro.d20.dm.options.CampaignOptions;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.io.File;

import org.apache.log4j.Logger;

public class PlayerAddOnOptions {

	private static final Logger lg = Logger.getLogger(CampaignOptions.class);
	
	private String _srd = null;
	
	public String getSRD() {
		return _srd;
	}
	
	public void setSRD(String srd) {
		_srd = srd;
	}
	
	/**
	 * The path is relative, so it resolves against the process working directory.
	 */
	private static File peekFile() {		
		return new File("player/pref/addons.dat");
	}
	
	/**
	 * A missing file, or any read or cast failure, yields a new instance with a null SRD, so
	 * callers never receive null.
	 */
	public static PlayerAddOnOptions load() {
		File file = peekFile();
		if (file.isFile()) {
			try {
				return (PlayerAddOnOptions) XML.fromXML(file);
			} catch (Exception e) {
				lg.warn("Failed to load CampaignOptions", e);
			}
		} else
			lg.debug("CampaignOptions file not present.");
		
		return new PlayerAddOnOptions();
	}

	/**
	 * Any write failure is rethrown as UserVisibleException.
	 */
	public void save() throws UserVisibleException {
		try{
			XML.toXML(this, peekFile());
		} catch (Exception e) {
			throw new UserVisibleException("Failed to save Player Add-on Options",e);
		}
	}
}
