package com.calsatro.common.plugin;

import java.util.List;

/**
 * Entry point of a plug-in jar: hands out the plug-ins the jar provides.
 */
public interface Factory<P>
{
	public List<P> getPlugins();
}
