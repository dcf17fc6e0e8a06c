/*
 * Runs a console daemon that serves one directory over HTTP. main hands this class and its
 * definitions to GenericApp.appMain, and any throwable from it ends the process.
 * initSimpleConsoleApp reads the command line: the first argument must be an existing directory,
 * and optional port: and adl: arguments, read by parseOptionalArg, override the defaults of port
 * 80 and no directory listing before an HTTPServer is built and started. shutdownSimpleConsoleApp
 * stops that server if one exists.
 */
package com.calsatro.common.util.net;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.launcher.AppDefinitions;
import com.calsatro.common.launcher.GenericApp;
import com.calsatro.common.launcher.SimpleConsoleApp;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HTTPServerDeamon
	extends SimpleConsoleApp
{
	private static final Log logger = LogFactory.getLog(HTTPServerDeamon.class);
	private HTTPServer _server;
	private int _port;
	private boolean _allowDirListing;
	
	/**
	 * The whole argument is lowercased first, so prefixes match in any case. A value that fails to
	 * parse leaves the field as it was: "PORT:8080" sets 8080, while "port:abc" keeps 80.
	 */
	private void parseOptionalArg(final String arg) {
		final String lower = arg.toLowerCase();
		if(lower.startsWith("port:")) {
			try {
				_port = Integer.parseInt(lower.substring("port:".length()));
			}
			catch(final Exception ex) {
				// Keep the current port.
			}
		}
		else if(lower.startsWith("adl:")) {
			try {
				// Boolean.parseBoolean never throws; it returns false for anything but "true" in
				// any case, so "adl:yes" turns listing off.
				_allowDirListing = Boolean.parseBoolean(lower.substring("adl:".length()));
			}
			catch(final Exception ex) {
				// Keep the current setting.
			}
		}
	}
	
	@Override
	protected final void initSimpleConsoleApp()
		throws Throwable
	{
		final String[] args = getCommandLineArguments();
		// With no arguments the usage text is printed and death is signalled before any server
		// exists, so the null check in shutdown skips stopping.
		if(args.length == 0) {
			System.out.println(getAppDescription());
			System.out.println("Usage: java -jar calsatro-common.jar com.calsatro.common.util.net.HTTPServerDeamon rootDir [port:<port>] [adl:<true|false>]");
			System.out.println("  port - Defines the port to listen on. Defaults to 80.");
			System.out.println("  adl  - 'AllowDirectoryListing'. Defaults to false.");
			signalDeath();
			return;
		}
		
		// Only args[0] is the web root. args[1] and args[2] may each hold either option, because
		// parseOptionalArg chooses by prefix, and arguments past the third are ignored.
		final File rootDir = new File(args[0]);
		if(!rootDir.isDirectory())
			throw new IOException("Specified root directory either does not exist or is not a directory: " + rootDir.getAbsolutePath());
		
		// Initialize default port and ADL
		_port = 80;
		_allowDirListing = false;
		
		// Set the port
		if(args.length >= 2)
			parseOptionalArg(args[1]);
		
		// Set the allow directory listing option.
		if(args.length >= 3)
			parseOptionalArg(args[2]);
		
		System.out.println("Starting " + getAppDescription());
		System.out.println("  Listening on port: " + _port);
		System.out.println("  Allows Directory Listing: " + _allowDirListing);
		System.out.println("  WebRoot: " + rootDir.getAbsolutePath());
		
		_server = new HTTPServer(_port, rootDir);
		// The listing flag is applied after construction but before start.
		_server.setAllowDirectoryListing(_allowDirListing);
		_server.start();
	}
	
	@Override
	protected final void shutdownSimpleConsoleApp()
		throws Throwable
	{
		// _server is cleared only after stop succeeds; if stop throws, the warning is logged and
		// the reference is kept.
		if(_server != null) {
			try {
				_server.stop();
				_server = null;
			}
			catch(final Exception ex) {
				logger.warn("Error stopping the " + getAppDescription(), ex);
			}
		}
	}
	
	/**
	 * Each array holds one entry, and main's fatal-error message reads SERVER_DESC[0].
	 */
	private static class HTTPServerDefs
		implements AppDefinitions
	{
		public static final String VERSION = "1.0.0";
		private static final String[] SERVER_CLASS_NAME = new String[] { HTTPServerDeamon.class.getName() };
		private static final String[] SERVER_DESC = new String[] { "Calsatro Lightweight HTTP Server Daemon" };
		
		public final String getVersion() {
			return VERSION;
		}
		
		public final String[] getAppClassNames() {
			return SERVER_CLASS_NAME;
		}
		
		public final String[] getAppDescriptions() {
			return SERVER_DESC;
		}
	}
	
	public static void main(final String[] args) {
		try {
			GenericApp.appMain(args, HTTPServerDeamon.class, new HTTPServerDefs());
		}
		catch(final Throwable t) {
			// Shows the collapsed exception chain under a header naming the daemon, then exits
			// with -1.
			final String linSep = System.getProperty("line.separator");
			displayFatalErrorMessage(false, "Fatal Error in " + HTTPServerDefs.SERVER_DESC[0] + "!" + linSep + linSep + ObjectLibrary.buildCollapsedExceptionMessage(t), t);
			exit(-1);
		}
	}
}
