/*
 * Holds one remote call as it travels: a request number, the synchronous, secure and zip flags,
 * and the statement in one of three forms that the constructor chooses and getStatement reverses.
 * When secure, the statement is gzipped and then AES-encrypted with the master secret, whatever
 * the zip flag says. Otherwise it is gzipped only if requestZipped is set, or kept as the object
 * itself.
 */
package com.calsatro.transport2.common;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.transport2.common.exceptions.LocalException;
import com.calsatro.transport2.common.exceptions.TransportException;

import java.io.Serializable;

public class Request implements Serializable {
	private short _reqNum;
	private boolean _synchronous;
	private boolean _secure;
	private boolean _requestZipped;
	private boolean _responseZipped;
	/**
	 * Either a RemoteStatement or a byte array, depending on _secure and _requestZipped.
	 */
	private Serializable _remoteMethod;
	
	public Request(short reqNum, RemoteStatement remoteMethod, boolean synchronous, boolean secure, int[] masterSecret, boolean requestZipped, boolean responseZipped) throws LocalException {
		_reqNum = reqNum;
		_synchronous = synchronous;
		_secure = secure;
		_requestZipped = requestZipped;
		_responseZipped = responseZipped;
		try {
			if(secure) {
				if(masterSecret == null) {
					throw new TransportException("Cannot create secure request without a valid masterSecret");
				}
				
				byte[] zipped = ObjectLibrary.gzipObject(remoteMethod);
				_remoteMethod = CryptKeeper.aesEncrypt(zipped, masterSecret);
				
			}
			else if(requestZipped) {
				_remoteMethod = ObjectLibrary.gzipObject(remoteMethod);
			}
			else {
				_remoteMethod = remoteMethod;
			}
		} catch(Exception e) {
			throw new LocalException("Error encoding request's statement: "+this.toString(), e);
		}
	}
	
	public short getRequestNumber() {
		return _reqNum;
	}
	
	public boolean isSynchronous() {
		return _synchronous;
	}
	
	public boolean isResponseZipped() {
		return _responseZipped;
	}
	
	public boolean isSecure() {
		return _secure;
	}
	
	/**
	 * The branch order mirrors the constructor, so secure is checked before zipped, and the master
	 * secret must match the one used to encode.
	 */
	public RemoteStatement getStatement(int[] masterSecret) throws Exception {
		if(_secure) {
			if(masterSecret == null) {
				throw new TransportException("Cannot access secure request without a valid masterSecret");
			}
			
			byte[] decrypted = CryptKeeper.aesDecrypt((byte[])_remoteMethod, masterSecret);
			return (RemoteStatement)ObjectLibrary.gunzipObject(decrypted);
		}
		else if(_requestZipped) {
			return (RemoteStatement)ObjectLibrary.gunzipObject((byte[])_remoteMethod);
		}
		else {
			return (RemoteStatement)_remoteMethod;
		}
	}
	
	// Overridden
	public String toString() {
		String remoteMethodStr;
		// Encoded statements are not decrypted or unzipped just to build a description.
		if(_secure) {
			remoteMethodStr = "Statement secured";
		}
		else if(_requestZipped) {
			remoteMethodStr = "Statement zipped";
		}
		else {
			remoteMethodStr = _remoteMethod.toString();
		}
		
		return "Request (" + _reqNum + "): " + remoteMethodStr;
	}
}
