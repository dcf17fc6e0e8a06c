/*
 * Builds the TLS server socket that BaseSocketHandler accepts on. The key store is read from a
 * file or from bytes, one per constructor, and the key password then unlocks the server key. A TLS
 * context made from those keys creates the listening socket. Any failure other than an IOException
 * is wrapped in an IOException that names the port.
 */
package com.calsatro.common.util.net;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts HTTPS connections, with the server certificate taken from a key store given as a file
 * or as raw bytes.
 */
class HTTPSSocketHandler
	extends BaseSocketHandler
{
	private final File _certStore;
	private final byte[] _certStoreBytes;
	private final String _storePW;
	private final String _certPW;

	HTTPSSocketHandler(final int port, final int socketBacklog, final HTTPSessionHandler sessionHandler, final File certStore, final String storePW, final String certPW) {
		super("HTTPServer.HTTPSSocketHandler", "HTTPS", port, socketBacklog, sessionHandler);
		_certStore = certStore;
		_certStoreBytes = null;
		_storePW = storePW;
		_certPW = certPW;
	}

	HTTPSSocketHandler(final int port, final int socketBacklog, final HTTPSessionHandler sessionHandler, final byte[] certStoreBytes, final String storePW, final String certPW) {
		super("HTTPServer.HTTPSSocketHandler", "HTTPS", port, socketBacklog, sessionHandler);
		_certStore = null;
		_certStoreBytes = certStoreBytes;
		_storePW = storePW;
		_certPW = certPW;
	}

	@Override
	protected final ServerSocket constructServerSocket(final int port, final int socketBacklog)
		throws IOException
	{
		try
		{
			final KeyStore keyStore = KeyStore.getInstance(HTTPServer.KEYSTORE_TYPE);
			// Uses the file when one was given, otherwise the raw bytes.
			final InputStream in = (_certStore != null) ? new FileInputStream(_certStore) : new ByteArrayInputStream(_certStoreBytes);
			try
			{
				keyStore.load(in, _storePW.toCharArray());
			}
			finally
			{
				// Closes the stream even when load fails, for example on a wrong store password.
				in.close();
			}

			final KeyManagerFactory kmf = KeyManagerFactory.getInstance(HTTPServer.KEY_MANAGER_FACTORY_TYPE);
			// The key password is separate from the store password and unlocks the private key.
			kmf.init(keyStore, _certPW.toCharArray());

			final SSLContext ctx = SSLContext.getInstance("TLS");
			// Passing null trust managers and a null random source leaves those choices to the
			// platform's defaults.
			ctx.init(kmf.getKeyManagers(), null, null);

			final SSLServerSocketFactory factory = ctx.getServerSocketFactory();
			final ServerSocket serverSocket = factory.createServerSocket(port, socketBacklog);
			// Zero means accept blocks with no time limit; BaseSocketHandler.shutdown closes the
			// socket to end the wait.
			serverSocket.setSoTimeout(0);
			return serverSocket;
		}
		catch (IOException ioe)
		{
			// IOExceptions are rethrown unchanged so the next catch does not wrap them.
			throw ioe;
		}
		catch (Exception ex)
		{
			throw new IOException("Unable to set up the secure socket on port: " + port, ex);
		}
	}
}
