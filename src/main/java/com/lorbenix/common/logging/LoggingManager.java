package com.lorbenix.common.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Static front to log4j: each call logs to the logger named after the given class. Levels given as
 * numbers are log4j's (10000 debug, 20000 info, 30000 warn, 40000 error, 50000 fatal); severe is
 * log4j's ERROR.
 */
public final class LoggingManager
{
	private static final LoggingManager INSTANCE = new LoggingManager();

	private LoggingManager()
	{
	}

	public static LoggingManager getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Sends all logging at or above the level to System.out, replacing the root logger's
	 * appenders.
	 */
	public static void initSysOutImpl(int level)
	{
		final Logger root = Logger.getRootLogger();
		root.removeAllAppenders();
		root.addAppender(new ConsoleAppender(new PatternLayout("[%d{dd MMM yyyy HH:mm:ss,SSS}] %-6p %-25c{1} | %m%n"), ConsoleAppender.SYSTEM_OUT));
		root.setLevel(Level.toLevel(level, Level.DEBUG));
	}

	public static boolean isLoggingEnabled(Class<?> cls, int level)
	{
		return Logger.getLogger(cls).isEnabledFor(Level.toLevel(level, Level.DEBUG));
	}

	public static void log(Class<?> cls, int level, Object msg, Throwable t)
	{
		Logger.getLogger(cls).log(Level.toLevel(level, Level.DEBUG), msg, t);
	}

	public static void debug(Class<?> cls, Object msg)
	{
		Logger.getLogger(cls).debug(msg);
	}

	public static void debug(Class<?> cls, Object msg, Throwable t)
	{
		Logger.getLogger(cls).debug(msg, t);
	}

	public static void info(Class<?> cls, Object msg)
	{
		Logger.getLogger(cls).info(msg);
	}

	public static void info(Class<?> cls, Object msg, Throwable t)
	{
		Logger.getLogger(cls).info(msg, t);
	}

	public static void warn(Class<?> cls, Object msg)
	{
		Logger.getLogger(cls).warn(msg);
	}

	public static void warn(Class<?> cls, Object msg, Throwable t)
	{
		Logger.getLogger(cls).warn(msg, t);
	}

	public static void severe(Class<?> cls, Object msg)
	{
		Logger.getLogger(cls).error(msg);
	}

	public static void severe(Class<?> cls, Object msg, Throwable t)
	{
		Logger.getLogger(cls).error(msg, t);
	}

	public static void fatal(Class<?> cls, Object msg, Throwable t)
	{
		Logger.getLogger(cls).fatal(msg, t);
	}
}
