/*
 * Supplies the version and cryptography constants shared by the launcher's AppDefinitions
 * implementations. It leaves the app class names and descriptions to subclasses, and rebuilds the
 * server's RSA public key from an embedded Base64 string.
 */
package com.calsatro.d20server;

import com.calsatro.common.launcher.AppDefinitions;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

public abstract class BasicAppDefinitions implements AppDefinitions {
	public static final String PRODUCT_NAME = "D20Server";
	
	public static final String VERSION = "1.0.0";
	
	/**
	 * Final, so every subclass reports the same VERSION constant.
	 */
	public final String getVersion() {
		return VERSION;
	}
	
	public static final String PUBLIC_PRIVATE_KEY_ALG = "RSA";
	
	private static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtSHmf5zenUM6Lxwxd5uTzdmAmR+BeMoe\n"
			+ "7lCp3r2wHNMt0u91NmA4uzghVHGg2J6k2rv82efdGDg4msjj3gQIexHNaIIBYUJxGRm9Yr3MOC/k\n"
			+ "3A/m9VDo4k56rO1MDgeU8G2UieHycJDwFox4f98oFOt2zhseq7ce2fsaacRvIUOIlH/vHoUYwctP\n"
			+ "1TS7KK7VF60Ndt5oUsSnZ6hxnbczflUFwNSTGzlyiDVAExYm/zTRAjtp7QIAnALU5m0IbxY//P6n\n"
			+ "GyyYa7lKHXNDQCH8K8c621wJtn2eDVQNTWcVAOwlwNM+JYsFIKdlo9CgN/rStBzrjK6nU0RRalJv\n"
			+ "fVMwxwIDAQAB";
	
	/**
	 * Decodes the embedded Base64 text into bytes, wraps them in an X.509 key spec and has an RSA
	 * KeyFactory build the key. A new key object is made on every call, and a bad encoding
	 * surfaces as an exception from the factory.
	 */
	public static PublicKey buildServerPublicKey() throws Exception {
		byte[] encKey = Base64.decodeBase64(SERVER_PUBLIC_KEY.getBytes());
		X509EncodedKeySpec pks = new X509EncodedKeySpec(encKey);
		KeyFactory kf = KeyFactory.getInstance(PUBLIC_PRIVATE_KEY_ALG);
		
		return kf.generatePublic(pks);
	}
	
}
