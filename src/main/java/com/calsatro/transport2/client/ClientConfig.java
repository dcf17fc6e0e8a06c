package com.calsatro.transport2.client;

import com.calsatro.transport2.common.handshake.Credentials;

import java.security.PublicKey;
import java.util.List;

public class ClientConfig
{	
	private static final ServerLocator LOCALHOST_LOCATOR = new ServerLocator() {
		
		@Override
		public final ServerLocator.ServerLocation locateServer() {
			return new ServerLocation() {
				
				@Override
				public String getHost() {
					return "127.0.0.1";
				}
				
				@Override
				public int getPort() {
					return 14535;
				}
			};
		}
	};
	
	/**
	 * Client version for the client application
	 */
	private String _version;
	
	/**
	 * strategy for identifying which server to talk to.
	 */
	private ServerLocator _serverLocator;

	/**
	 * The class of the interface that the client provides to the server with 
	 * the intent of allowing the server to callback to the client
	 */
	private Class _serverCallbackInterface;
	
	/**
	 * The implementation bridging the callback interface on the client side of the application
	 */
	private Object _serverCallbackBridge;
	
	/**
	 * the outbound method call interceptor for the client
	 */
	private BaseServerStub _serverStub;
	
	/**
	 * Transport Credentials for identifying the remote connection under.
	 */
	private Credentials _credentials;
	
	/**
	 * The public key of the server against which the client will authenticate an authentication stream.  Can be null.
	 */
	private PublicKey _serverPublicKey;
	
	/**
	 * This indicates what the default security is for newly registered methods.
	 */
	private boolean _defaultMethodSecurity;
	
	private List<Class> _filteredExceptionClasses;
	
	public ClientConfig(String version) {
		_version = version;

		_serverLocator = LOCALHOST_LOCATOR;
		_defaultMethodSecurity = false;

		// Use implementation defaults
		_serverCallbackInterface = null;
		_serverCallbackBridge = null;
		_serverStub = null;
		
		_credentials = null;
		_serverPublicKey = null;
		
		_filteredExceptionClasses = null;
	}

	public String getVersion() {
		return _version;
	}
	public void setVersion(String version) {
		_version = version;
	}
	
	public ServerLocator getServerLocator() {
		return _serverLocator;
	}
	public void setServerLocator(ServerLocator serverLocator) {
		_serverLocator = serverLocator;
	}
	
	public boolean getDefaultMethodSecurity() {
		return _defaultMethodSecurity;
	}
	public void setDefaultMethodSecurity(boolean defaultMethodSecurity) {
		_defaultMethodSecurity = defaultMethodSecurity;
	}
	
	public Credentials getCredentials() {
		return _credentials;
	}
	public void setCredentials(Credentials credentials) {
		_credentials = credentials;
	}
	
	public Object getServerCallbackBridge() {
		return _serverCallbackBridge;
	}
	public void setServerCallbackBridge(Object serverCallbackBridge) {
		_serverCallbackBridge = serverCallbackBridge;
	}
	
	public Class getServerCallbackInterface() {
		return _serverCallbackInterface;
	}
	public void setServerCallbackInterface(Class serverCallbackInterface) {
		_serverCallbackInterface = serverCallbackInterface;
	}
	
	public BaseServerStub getServerStub() {
		return _serverStub;
	}
	public void setServerStub(BaseServerStub serverStub) {
		_serverStub = serverStub;
	}

	public PublicKey getServerPublicKey() {
		return _serverPublicKey;
	}
	public void setServerPublicKey(PublicKey serverPublicKey) {
		_serverPublicKey = serverPublicKey;
	}

    public List<Class> getFilteredExceptionClasses() {
        return _filteredExceptionClasses;
    }

    public void setFilteredExceptionClasses(List<Class> filteredExceptionClasses) {
        _filteredExceptionClasses = filteredExceptionClasses;
    }
}
