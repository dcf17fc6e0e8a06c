/*
 * Derives a 16-byte AES key and a 16-byte IV from a two-int master secret, then encrypts or
 * decrypts bytes through Crypt; both directions need the same master secret to round-trip.
 */
package com.calsatro.transport2.common;

import com.evrenix.util.Crypt;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptKeeper {
	private static final int KEY_SIZE = 16;
	
	private CryptKeeper() {
		
	}
	
	/**
	 * Repeats the decimal digits of secret from the last one backwards until 16 characters are
	 * filled, so 123 gives "3213213213213213"; a minus sign stays in as a character.
	 */
	private static byte[] convertToBytes(int secret) {
		String secretStr = String.valueOf(secret);
		int len = secretStr.length();
		StringBuilder buf = new StringBuilder(KEY_SIZE);
		for(int i=0; i<KEY_SIZE; i++) {
			buf.append(secretStr.charAt(len-(i%len)-1));
		}
		
		return buf.toString().getBytes();
	}
	
	private static byte[] convertToKey(int[] masterSecret) {
		int secretKey = masterSecret[0] ^ masterSecret[1];
		return convertToBytes(secretKey);
	}
	
	private static byte[] convertToIV(int[] masterSecret) {
		// The IV value is the key value with its low 31 bits flipped, so a key value of 0 gives
		// 2147483647.
		int secretIV = (masterSecret[0] ^ 0x7FFFFFFF) ^ masterSecret[1];
		return convertToBytes(secretIV);
	}
	
	public static byte[] aesEncrypt(byte[] data, int[] masterSecret) {
		SecretKey aesKey = new SecretKeySpec(convertToKey(masterSecret), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(convertToIV(masterSecret));
		
		return Crypt.aesEncrypt(data, aesKey, ivSpec);
	}

	public static byte[] aesDecrypt(byte[] data, int[] masterSecret) {
		SecretKey aesKey = new SecretKeySpec(convertToKey(masterSecret), "AES");
		IvParameterSpec ivSpec = new IvParameterSpec(convertToIV(masterSecret));
		
		return Crypt.aesDecrypt(data, aesKey, ivSpec);
	}
	
}
