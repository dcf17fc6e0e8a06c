/*
 * Resolves the d20Server host and port for the transport client. When both system properties are
 * set they take precedence. Otherwise a locator resource is fetched over HTTPS and its text is
 * read as host:port. Each locateServer call does a fresh lookup and wraps the result in a fixed
 * ServerLocation.
 */
package com.calsatro.d20server.client;

import com.calsatro.common.exception.InvalidStateException;
import com.calsatro.transport2.client.ServerLocator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerLocatorImpl implements ServerLocator {
	
	private static final Log logger = LogFactory.getLog(ServerLocatorImpl.class);
	
	private static final String LOCATOR_HOST_OVERRIDE = "d20ServerHostOverride";
	private static final String LOCATOR_PORT_OVERRIDE = "d20ServerPortOverride";
	private static final String SERVER_LOCATOR = "http://locator.example/d20Server.locator";
	private static final String SECURE_SERVER_LOCATOR = "https://locator.example/d20Server.locator";
	
	@Override
	public ServerLocation locateServer() {
		// The lookup runs once here; the returned ServerLocation only reads the captured Loc.
		final Loc loc = locatD20Server();
		
		return new ServerLocation(){
			@Override
			public String getHost() {
				return loc._host;
			}
			@Override
			public int getPort() {
				return loc._port;
			}
		};
	}
	
	private static class Loc {
		private final String _host;
		private final int _port;
		
		private Loc(String host, int port) {
			_host = host;
			_port = port;
		}		
	}
	
	/**
	 * Uses a readable link to navigate to the
	 * current location of d20Server for communication
	 * with the client.
	 */
	private static Loc locatD20Server() {
		BufferedReader bufferedReader = null;
		StringBuilder content = new StringBuilder();
		try {
			//Checking for overrides via system properties
			String hostOverride = System.getProperty(LOCATOR_HOST_OVERRIDE);
			String portOverride = System.getProperty(LOCATOR_PORT_OVERRIDE);
			// Both overrides are required, and with only one set the remote lookup is used. Values
			// are trimmed, and a non-numeric port ends in InvalidStateException through the catch
			// below.
			if(hostOverride!=null && portOverride!=null) {
				logger.info("Using d20Server overrides: "+hostOverride+":"+portOverride);
				return new Loc(hostOverride.trim(), Integer.parseInt(portOverride.trim()));				
			}
			logger.info("Looking up d20Server location...");
			//Locating the current location
			URL url = new URL(SECURE_SERVER_LOCATOR);
			URLConnection urlConnection = url.openConnection();
			//Reading the provided information.
			bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while( (line = bufferedReader.readLine()) != null)
				content.append(line);
			bufferedReader.close();
			String location = "locator.example:8034";
			// An empty response falls back to the built-in default location.
			if(!(content.toString().isEmpty()))
				location = content.toString();
			
			// Splits at the first colon, so "host:8034" yields host "host" and port 8034. With no
			// colon, indexOf returns -1, substring throws, and the catch wraps the error.
			final int split = location.indexOf(':');
			Loc loc = new Loc(new String(location.substring(0, split)), Integer.parseInt(location.substring(split+1)));
			logger.info("Located d20Server location: "+location);
			return loc;
		} catch (Exception e) {
			logger.warn("Error Locating d20Server location.");
			// Any failure, network or parsing, surfaces as InvalidStateException with the cause
			// attached.
			throw new InvalidStateException("Error locating d20Server.", e);
		} finally {
			if(bufferedReader != null)
				try { bufferedReader.close(); } catch (Exception ignored) {}
		}		
	}
}
