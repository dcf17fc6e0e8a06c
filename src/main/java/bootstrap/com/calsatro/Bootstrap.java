/*
 * Starts an application named by system properties inside a new class loader, or, when given a
 * command argument, runs it as a service that later calls can stop or handshake with. main reads
 * the first argument and decides the mode. startApp builds a sorted URL classpath from the
 * BootstrapClasspath property, loads the BootstrapClass class and invokes its main. In service
 * mode it also keeps the app instance and its stop and handshake methods in static fields. Later
 * stop or handshake calls in the same JVM then dispatch to that instance through those fields.
 */
package bootstrap.com.calsatro;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

// **********************************************************************************
public final class Bootstrap

// **********************************************************************************
{
	private static final String BOOTSTRAP_CLASS_KEY = "BootstrapClass";
	private static final String BOOTSTRAP_CP_KEY = "BootstrapClasspath";

	/**
	 * Set only by a start in service mode; later calls to main in the same JVM read these to
	 * dispatch stop and handshake commands, so they are volatile for visibility across threads.
	 */
	private static volatile Object _app = null;
	private static volatile Method _serviceHandshakeMeth;
	private static volatile Method _serviceShutdownMeth;

	/** Simplifies and validates the command argument specified during invocation.*/
	private static String validateCommandArg(
		String arg )
	{
		// Null, blank or unrecognised input yields null, which main treats as a plain non-service
		// launch.
		if (arg == null)
		{	return null;		}
	
		// Matching is case-insensitive because the value is lowercased first, so "START" and "
		// Start " both give "start".
		String argLower =  arg.trim().toLowerCase();
		if (argLower.length() == 0)
		{	return null;		}
		
		if (argLower.equals( "start" ) )
		{	return "start";		}
		
		if (argLower.equals( "stop" ) )
		{	return "stop";		}
		
		// Returns only the text after the prefix, e.g. "Handshake-7" gives "7", which main later
		// parses as an int.
		if (argLower.startsWith( "handshake-" ) )
		{	return argLower.substring( "handshake-".length() );		}
		
		return null;
	}

	/** Retrieves the property associated with the bootstrap settings.*/
	private static String getBootstrapSystemProperty(
		String key )
	throws Exception
	{
		String val = System.getProperty( key );
		
		// Missing or whitespace-only values fail with an exception, which makes startApp abort
		// before any class loader is built.
		if (val == null || val.trim().length() == 0)
		{	throw new Exception( "Required system property not specified for key: " + key );		}
		
		return val.trim();
	}
	
	/** Recursive search for all jars and zips beneath the given directory, for use in a
	 * classpath.
	 * @param	top	This value should be 'true' for the first call, so that the
	 * immediate subdirectories of the directory argument are included as well.*/
	public static final ArrayList locateAllJarsRecursivelyAsURLs(
		File dir, boolean top )
	throws Exception
	{
		ArrayList list = new ArrayList();
		
		// A non-directory argument yields an empty list.
		if (dir.isDirectory())
		{
			File[] files = dir.listFiles();
			for (int ii = 0, n = files.length; ii < n; ii++)
			{
				File file = files[ii];
				
				// Only subdirectories directly under the first directory are added as classpath
				// roots, and only if their names contain no space; deeper subdirectories
				// contribute only the archives found inside them.
				if (file.isDirectory())
				{
					// the file is a dir
					// - append its children
					
					if (top && file.getName().indexOf( ' ' ) < 0)
					{	// immediate subdirectories without spaces in their name are directly included
						
						list.add( file.toURI().toURL() );
					}
					
					list.addAll( locateAllJarsRecursivelyAsURLs( file, false ) );
				}
				else if (file.isFile())
				{
					// the file is a non-directory
					// - append
					
					String absPath = file.getAbsolutePath();
					// The extension test is case-sensitive, so ".JAR" or ".Zip" files are skipped.
					if (absPath.endsWith( ".jar" ) || absPath.endsWith( ".zip" ))
					{
						list.add( file.toURI().toURL() );
					}
				}
				
				// no need to accomodate any other cases
			}
		}
		
		return list;
	}
	
	/**
	 * Splits the classpath on the platform path separator and keeps only entries that exist. A
	 * directory entry also pulls in its archives and direct subdirectories, e.g. "lib" holding
	 * "a.jar" and "ext/b.zip" gives lib/, lib/a.jar, lib/ext/ and lib/ext/b.zip.
	 */
	private static URL[] generateClasspath(
		String classpath )
	throws Exception
	{
		ArrayList urls = new ArrayList();
		StringTokenizer tok = new StringTokenizer( classpath, File.pathSeparator );
		while (tok.hasMoreTokens())
		{
			String path = tok.nextToken();
			File filePath = new File( path );
			
			if (filePath.exists())
			{
				// only support URLs for existing files
				
				urls.add( filePath.toURI().toURL() );
			}
			
			if (filePath.isDirectory())
			{
				// also include the jars nested in the directory
				
				urls.addAll( locateAllJarsRecursivelyAsURLs( filePath, true ) );
			}
		}
		
		// The URLs are sorted by their string form, so lookup order follows lexicographic URL
		// order, not the order the entries were listed in the property.
		Collections.sort( urls, new Comparator()
		{
			public final int compare(Object o1, Object o2)
			{
				String url1Str = o1.toString();
				String url2Str = o2.toString();
				
				return url1Str.compareTo( url2Str );
			}
		});

		final int numURLs = urls.size();
		URL[] urlArray = new URL[ numURLs ];
		return (URL[])urls.toArray( urlArray );
	}
	
	private static Object startApp( boolean asSerivice, String[] args )
	throws Exception
	{
		Object app;
		
		final String mainClass = getBootstrapSystemProperty( BOOTSTRAP_CLASS_KEY );
		final String classpath = getBootstrapSystemProperty( BOOTSTRAP_CP_KEY );

		// Becomes the parent of the new loader and is restored in the finally block, so the
		// caller's context loader is unchanged after the app's main returns.
		final ClassLoader parentCL = Thread.currentThread().getContextClassLoader();
		try
		{
			final URL[] urls = generateClasspath( classpath );
			URLClassLoader classLoader = new URLClassLoader( urls, parentCL );
			
			// The app's main runs with the new loader as context loader, so code that looks up
			// classes through the context loader sees the generated classpath.
			Thread.currentThread().setContextClassLoader( classLoader );
			
			Class appClass = classLoader.loadClass( mainClass );
			Method mainMeth = appClass.getMethod( "main", new Class[] { String[].class } );
			
			Method getAppMeth = null;
			if (asSerivice)
			{
				// getApp is invoked with a null target, so it has to be a static method. The stop
				// and handshake methods are looked up now, so a missing one makes start fail
				// before main is invoked.
				getAppMeth = appClass.getMethod( "getApp", (Class[])null );
				_serviceHandshakeMeth = appClass.getMethod( "serviceHandshake", int.class );
				_serviceShutdownMeth = appClass.getMethod( "serviceStop", (Class[])null );
			}
			
			// The full argument array, including the command word, is passed on to the
			// application's main.
			mainMeth.invoke( null, new Object[] { args } );
			
			app = null;
			if (asSerivice)
			{
				// Polls getApp every 100 ms until it returns non-null, and loops for as long as it
				// keeps returning null.
				while (app == null)
				{
					app = getAppMeth.invoke( null, (Object[])null );
					if (app == null)
					{
						try
						{	Thread.sleep( 100L );	}
						catch( Exception ignore )
						{	}
					}
				}
			}
		}
		finally
		{
			Thread.currentThread().setContextClassLoader( parentCL );
		}
		
		// Always null outside service mode, which tells main to return instead of blocking.
		return app;
	}
	
	public static void main( String[] args )
	{
		Thread mainThread = Thread.currentThread();
		
		ClassLoader sysCL = mainThread.getContextClassLoader();
		// Without this fallback startApp would hand a null parent to URLClassLoader, which then
		// delegates only to the bootstrap loader and cannot see classes on the system classpath.
		if (sysCL == null)
		{
			mainThread.setContextClassLoader( ClassLoader.getSystemClassLoader() );
		}

		String commandArg = null;
		if (args.length > 0)
		{
			commandArg = validateCommandArg( args[0] );
		}
		
		// Any recognised command, including a handshake, counts as service mode.
		final boolean asSerivice = commandArg != null;
		
		try
		{
			if (!asSerivice || commandArg.equals( "start" ))
			{
				try
				{	_app = startApp( asSerivice, args );	}
				catch( Exception xx )
				{
					_app = null;
					
					System.err.println( "Error starting application via bootstrap." );
					xx.printStackTrace( System.err );
					
					return;
				}
				
				if (_app != null)
				{
					// Keeps the main thread alive forever in service mode. Interrupts are
					// swallowed so the thread goes back to sleep.
					while( true )
					{
						try
						{	Thread.sleep( Long.MAX_VALUE );	}
						catch( Exception ignore )
						{	}
					}
				}
				
				return;
			}

			// Stop and handshake only work if an earlier start in this JVM filled in the static
			// fields; otherwise this message is printed.
			if (_app == null || _serviceHandshakeMeth == null || _serviceShutdownMeth == null)
			{
				System.err.println( "Application not started, unable to dispatch '" + commandArg + "' command." );
				return;
			}
			
			if (commandArg.equals( "stop" ))
			{
				_serviceShutdownMeth.invoke( _app, (Object[])null );
				return;
			}
			
			// A non-numeric handshake suffix throws NumberFormatException here, and the catch
			// below reports it.
			final int handshakeCode = Integer.parseInt( commandArg );
			_serviceHandshakeMeth.invoke( _app, new Object[] { new Integer( handshakeCode ) } );
		}
		catch( Throwable t )
		{
			System.err.println( "Error dispatching commandArg: '" + commandArg + "'" );
			t.printStackTrace( System.err );
		}
	}
}
