/*
 * Client-side proxy that turns each transport method into a RemoteStatement naming the server
 * method and its arguments. It sends the statement through the ServerInvoker and casts the reply
 * to the declared return type. Logon, auto-logon and logoff go to the invoker's own methods
 * instead. A server-side failure arrives as an InvocationTargetException and is handled in one of
 * three ways. ping and isRegistrationEnabled log it and return false; registerUser,
 * updateUserDetails and changePassword rethrow their declared checked exception; all other calls
 * log it and wrap it in UnexpectedTransportException. Six calls pass an extra true to
 * invokeServerMethod and the other five do not.
 */
package com.calsatro.userdb.client.transport;

import com.calsatro.transport2.client.BaseServerStub;
import com.calsatro.transport2.client.ServerInvoker;
import com.calsatro.transport2.common.RemoteStatement;
import com.calsatro.transport2.common.exceptions.TransportException;
import com.calsatro.transport2.common.exceptions.UnexpectedTransportException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.exceptions.ChangePasswordException;
import com.calsatro.userdb.communications.exceptions.RegistrationException;
import com.calsatro.userdb.communications.exceptions.UserDetailsException;
import com.calsatro.userdb.communications.messages.CalsatroUserAuthorizations;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;
import com.calsatro.userdb.communications.messages.CalsatroUserHomeUpdate;
import com.calsatro.userdb.communications.messages.CalsatroUserPaizoDetails;
import com.calsatro.userdb.communications.transport.AdminTransport;
import com.calsatro.userdb.communications.transport.AnonymousTransport;
import com.calsatro.userdb.communications.transport.Transport;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One stub serves the anonymous, user and admin transports. setInvoker must be called before any
 * other method, because each call goes through _invoker.
 */
public class ServerStub implements BaseServerStub, AnonymousTransport, Transport, AdminTransport {

	private static final Log logger = LogFactory.getLog(ServerStub.class);

	/**
	 * Null until setInvoker runs. Every call dereferences it, so a call made earlier fails with
	 * NullPointerException.
	 */
	protected ServerInvoker _invoker;

	@Override
	public void setInvoker(ServerInvoker invoker) {
		_invoker = invoker;
	}

	@Override
	public boolean ping() throws TransportException {
		try {
			// Null arguments means a call with no parameters. A server-side exception is logged
			// and returned as false, while a TransportException still propagates.
			return (Boolean) _invoker.invokeServerMethod(new RemoteStatement("ping", null));
		} catch (InvocationTargetException ite) {
			// The return value carries no cause, so the log entry is the only record of the
			// server's exception.
			logger.error("ping threw an unexpected exception", ite);
			// report failure instead of propagating the exception
			return false;
		}
	}

	@Override
	public boolean isRegistrationEnabled() throws TransportException {
		try {
			// A server-side exception reads as false, so callers cannot tell it apart from
			// registration being disabled.
			return (Boolean) _invoker.invokeServerMethod(new RemoteStatement("isRegistrationEnabled", null));
		} catch (InvocationTargetException ite) {
			logger.error("isRegistrationEnabled threw an unexpected exception", ite);
			return false;
		}
	}

	@Override
	public void registerUser(Credentials credentials, CalsatroUserDetails userInfo) throws TransportException,
			RegistrationException {
		try {
			_invoker.invokeServerMethod(new RemoteStatement("registerUser", new Object[] { credentials, userInfo }),
					true);
			// The reply value is discarded because the method is void.
			return;
		} catch (InvocationTargetException ite) {
			// Only the declared server exception is rethrown unwrapped. Any other cause is logged
			// and wrapped, so the method keeps its throws clause.
			Throwable t = ite.getCause();
			if (t instanceof RegistrationException) {
				throw (RegistrationException) t;
			} else {
				String err = "registerUser threw an unexpected exception.";
				logger.error(err, ite);
				// Wrapping ite, rather than its cause, keeps both the reflective wrapper and the
				// server's exception in the cause chain.
				throw new UnexpectedTransportException(err, ite);
			}
		}
	}

	@Override
	public CalsatroUserHomeUpdate logon(Credentials credentials, boolean createCookie) throws TransportException {
		// Logon goes through the invoker's logon rather than invokeServerMethod. A result of any
		// other type fails with ClassCastException.
		return (CalsatroUserHomeUpdate) _invoker.logon(credentials, Boolean.valueOf(createCookie));
	}
	
	@Override
	public CalsatroUserHomeUpdate autoLogon(String cookie) throws TransportException {
		// Passes true in the position where logon passes createCookie.
		return (CalsatroUserHomeUpdate) _invoker.logon(cookie, Boolean.valueOf(true));
	}

	@Override
	public void logoff() {
		// Nothing is caught here, so whatever the invoker's logoff throws reaches the caller.
		_invoker.logoff();
	}

	@Override
	public void setRegistrationEnabled(boolean enabled) throws TransportException {
		try {
			// Boolean.valueOf boxes the flag because RemoteStatement takes its arguments as an
			// Object array.
			_invoker.invokeServerMethod(new RemoteStatement("setRegistrationEnabled", new Object[] { Boolean.valueOf(enabled) }), true);
		} catch (InvocationTargetException ite) {
			String err = "setRegistrationEnabled threw an unexpected exception.";
			logger.error(err, ite);
			// This method declares no checked server exception, so every server-side failure
			// becomes an UnexpectedTransportException.
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public CalsatroUserDetails getUserDetails() throws TransportException {
		try {
			// A null reply casts to null and is returned as is. A reply of another type fails with
			// ClassCastException, which is not caught.
			return (CalsatroUserDetails) _invoker.invokeServerMethod(new RemoteStatement("getUserDetails", null));
		} catch (InvocationTargetException ite) {
			String err = "getUserDetails threw an unexpected exception.";
			logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public void updateUserDetails(CalsatroUserDetails userDetails) throws TransportException, UserDetailsException {
		try {
			_invoker.invokeServerMethod(new RemoteStatement("updateUserDetails", new Object[] { userDetails }), true);
		} catch (InvocationTargetException ite) {
			Throwable t = ite.getCause();
			// A UserDetailsException thrown by the server method reaches the caller as itself. An
			// IllegalArgumentException, for example, arrives as an UnexpectedTransportException
			// whose cause is the InvocationTargetException.
			if (t instanceof UserDetailsException) {
				throw (UserDetailsException) t;
			} else {
				String err = "updateUserDetails threw an unexpected exception.";
				logger.error(err, ite);
				throw new UnexpectedTransportException(err, ite);
			}
		}
	}

	@Override
	public void changePassword(String encodedCurrentPassword, String encodedNewPassword) throws TransportException,
			ChangePasswordException {
		try {
			_invoker.invokeServerMethod(new RemoteStatement("changePassword", new Object[] { encodedCurrentPassword,
					encodedNewPassword }), true);
		} catch (InvocationTargetException ite) {
			// A null cause fails the instanceof test and is wrapped like any other unexpected
			// failure.
			Throwable t = ite.getCause();
			if (t instanceof ChangePasswordException) {
				throw (ChangePasswordException) t;
			} else {
				String err = "changePassword threw an unexpected exception.";
				logger.error(err, ite);
				throw new UnexpectedTransportException(err, ite);
			}
		}
	}

	@Override
	public CalsatroUserAuthorizations getUserAuthorizations() throws TransportException {
		try {
			// Unlike the writing calls, this passes no extra true. A reply that is not a
			// CalsatroUserAuthorizations throws ClassCastException, uncaught.
			return (CalsatroUserAuthorizations) _invoker.invokeServerMethod(new RemoteStatement(
					"getUserAuthorizations", null));
		} catch (InvocationTargetException ite) {
			String err = "getUserAuthorizations threw an unexpected exception.";
			logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public CalsatroUserPaizoDetails getPaizoDetails() throws TransportException {
		try {
			return (CalsatroUserPaizoDetails) _invoker.invokeServerMethod(new RemoteStatement("getPaizoDetails", null));
		} catch (InvocationTargetException ite) {
			String err = "getPaizoDetails threw an unexpected exception.";
			logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public void savePaizoDetails(String paizoDetails) throws TransportException {
		try {
			// The details are sent as a plain String, although getPaizoDetails returns a
			// CalsatroUserPaizoDetails.
			_invoker.invokeServerMethod(new RemoteStatement("savePaizoDetails", new Object[] { paizoDetails }), true);
		} catch (InvocationTargetException ite) {
			String err = "savePaizoDetails threw an unexpected exception.";
			logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}

	@Override
	public String validatePaizoAuthToken() throws TransportException {
		try {
			// Unlike the other getters, this one passes true to invokeServerMethod. The reply is
			// cast to String.
			return (String) _invoker.invokeServerMethod(new RemoteStatement("validatePaizoAuthToken", null), true);
		} catch (InvocationTargetException ite) {
			String err = "validatePaizoAuthToken threw an unexpected exception.";
			logger.error(err, ite);
			throw new UnexpectedTransportException(err, ite);
		}
	}
}
