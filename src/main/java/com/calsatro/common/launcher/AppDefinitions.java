package com.calsatro.common.launcher;

/**
 * Version and the launchable app classes with their descriptions. Both arrays are parallel: the
 * description at index i belongs to the class name at index i.
 */
public interface AppDefinitions
{
	public String getVersion();

	public String[] getAppClassNames();

	public String[] getAppDescriptions();
}
