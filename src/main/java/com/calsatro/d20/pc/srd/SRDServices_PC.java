package com.calsatro.d20.pc.srd;

import com.calsatro.d20.common.srd.AbstractSRDServices;
import com.calsatro.d20.pc.PC;

/**
 * Lists the rules of the GM's campaign, as the player's binders loaded them from the GM's RES
 * files, to the SRD reference gump.
 */
public class SRDServices_PC extends AbstractSRDServices {
	public SRDServices_PC(PC pc) {
		super(pc);
	}
}
