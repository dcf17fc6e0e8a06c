package com.ralvavia.plugin.api.srd;

import com.calsatro.d20.common.RulesCategory;

import java.util.List;

/**
 * What the host offers an SRD plug-in: the rules known to the campaign.
 */
public interface SRDServices {

	List<SRDRulesEntry> peekRulesEntries(RulesCategory category);
}
