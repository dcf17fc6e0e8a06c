package com.calsatro.d20.dm.srd;

import com.calsatro.d20.common.srd.AbstractSRDServices;
import com.calsatro.d20.dm.DM;

/**
 * Lists the rules the judge's campaign knows (from its binders) to the SRD reference gump.
 */
public class SRDServices_DM extends AbstractSRDServices {
	public SRDServices_DM(DM dm) {
		super(dm);
	}
}
