package com.calsatro.common.systemextensions;

/**
 * Tells which operating system family the JVM runs on.
 */
public final class ExtensionFactory
{
	private static final int OS_OTHER = 0;
	private static final int OS_WINDOWS_9X = 1;
	private static final int OS_WINDOWS_NT = 2;
	private static final int OS_MAC = 3;
	private static final int OS_LINUX = 4;

	private ExtensionFactory()
	{
	}

	/**
	 * 1 for Windows 95/98/ME, 2 for the other Windows versions, 3 for Mac OS, 4 for Linux and 0
	 * for anything else.
	 */
	public static int classifyOS()
	{
		final String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
		{
			if (os.equals("windows 95") || os.equals("windows 98") || os.equals("windows me"))
				return OS_WINDOWS_9X;
			return OS_WINDOWS_NT;
		}
		if (os.startsWith("mac"))
			return OS_MAC;
		if (os.indexOf("linux") >= 0)
			return OS_LINUX;
		return OS_OTHER;
	}

	public static boolean isWindows()
	{
		final int os = classifyOS();
		return os == OS_WINDOWS_9X || os == OS_WINDOWS_NT;
	}
}
