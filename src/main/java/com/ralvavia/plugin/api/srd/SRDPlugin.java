package com.ralvavia.plugin.api.srd;

import javax.swing.JComponent;

/**
 * A rules reference (system reference document) shown in the SRD gump.
 */
public interface SRDPlugin {

	/** Shown where the user picks a reference. */
	String peekName();

	JComponent buildContent(SRDServices services);

	/** Looks the term up, in a tab of its own. */
	void searchSRD(String searchTerm);
}
