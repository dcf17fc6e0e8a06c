package com.calsatro.d20.dm.command;

import com.calsatro.d20.common.command.CommandTemplate;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.options.WhatIsMyIPAddressWRP;

/**
 * "/whatismyip" opens the connection details (link code, public and local IP, port).
 */
public class WhatIsMyIpCommand implements CommandTemplate {
	private final DM _dm;

	public WhatIsMyIpCommand(DM dm) {
		_dm = dm;
	}

	@Override
	public void execute(String parameters) {
		new WhatIsMyIPAddressWRP(_dm).showDialog(_dm.accessFrame());
	}

	@Override
	public String getName() {
		return "whatismyip";
	}
}
