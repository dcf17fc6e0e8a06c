package com.calsatro.transport2.common.handshake;

import com.calsatro.transport2.common.exceptions.AuthenticationException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * The logon handshake. The client seals its half of the session secret with its credentials (or
 * cookie) under the server's public key; the server answers with a ClientIdentification carrying
 * its own half, and the two halves form the master secret that secure calls are encrypted with.
 */
public class ClientIdentification extends Handshake {
	private static final long serialVersionUID = 1L;

	private static final String SEAL_ALGORITHM = "RSA/ECB/PKCS1Padding";
	private static final byte KIND_CREDENTIALS = 1, KIND_COOKIE = 2;
	private static final SecureRandom RANDOM = new SecureRandom();

	private short _reqNum = -1;
	private boolean _reconnect;
	private byte[] _sealed;
	private Serializable _extraRequestData;

	/** Set by the server in its answer. */
	private int _serverSecret;
	private Serializable _extraResponseData;

	private transient Credentials _credentials;
	private transient String _cookie;
	private transient int _clientSecret;
	private transient int[] _masterSecret;

	public ClientIdentification() {
	}

	public void setCredentials(Credentials credentials) {
		_credentials = credentials;
		_cookie = null;
	}

	public void setCredentials(String cookie) {
		_cookie = cookie;
		_credentials = null;
	}

	/**
	 * Fills in this message for one handshake: a new client secret, sealed with the credentials
	 * when the server's key is known.
	 */
	public void prepareHandshake(short reqNum, PublicKey serverPubKey, Object extraRequestData, boolean reconnect) throws AuthenticationException {
		_reqNum = reqNum;
		_reconnect = reconnect;
		_timestamp = System.currentTimeMillis();
		if (extraRequestData != null && !(extraRequestData instanceof Serializable))
			throw new AuthenticationException("Logon data is not Serializable: " + extraRequestData.getClass().getName());
		_extraRequestData = (Serializable) extraRequestData;
		_clientSecret = RANDOM.nextInt();
		_masterSecret = null;
		try {
			byte[] plain = encodeSecretAndCredentials();
			if (serverPubKey == null) {
				_sealed = plain;
			}
			else {
				Cipher cipher = Cipher.getInstance(SEAL_ALGORITHM);
				cipher.init(Cipher.ENCRYPT_MODE, serverPubKey);
				_sealed = cipher.doFinal(plain);
			}
		}
		catch (Exception e) {
			throw new AuthenticationException("Unable to prepare the logon handshake.", e);
		}
	}

	private byte[] encodeSecretAndCredentials() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeLong(_timestamp);
		out.writeInt(_clientSecret);
		if (_credentials != null) {
			out.writeByte(KIND_CREDENTIALS);
			out.writeUTF(_credentials.getUsername());
			out.writeUTF(_credentials.getEncodedPassword());
		}
		else if (_cookie != null) {
			out.writeByte(KIND_COOKIE);
			out.writeUTF(_cookie);
		}
		else {
			out.writeByte(0);
		}
		out.close();
		return bytes.toByteArray();
	}

	/**
	 * Takes the server's answer: checks its age and forms the master secret from both halves.
	 */
	public void decodeAndCaptureResponse(ClientIdentification fromServer) throws AuthenticationException {
		fromServer.validateTimestamp();
		_masterSecret = new int[] { _clientSecret, fromServer._serverSecret };
	}

	public Object getExtraResponseData() {
		return _extraResponseData;
	}

	/**
	 * Secure calls need this; null until a handshake succeeded.
	 */
	public int[] getMasterSecret() {
		return _masterSecret;
	}

	public void autheticationFailure() {
		_masterSecret = null;
	}

	/**
	 * Drops what was only needed while the handshake was in flight.
	 */
	public void clearHandshakeData() {
		_sealed = null;
		_extraRequestData = null;
		_clientSecret = 0;
	}

	@Override
	public String toString() {
		return "ClientIdentification (req #" + _reqNum + (_reconnect ? ", reconnect" : "") + ")";
	}
}
