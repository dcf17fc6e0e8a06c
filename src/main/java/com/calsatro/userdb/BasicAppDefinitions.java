/*
 * Shared application definitions that fix the version and embed the server's RSA public key as
 * Base64 X.509 text. Concrete subclasses supply the application class names and descriptions.
 */
package com.calsatro.userdb;

import com.calsatro.common.launcher.AppDefinitions;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

public abstract class BasicAppDefinitions implements AppDefinitions {

	public static final String PRODUCT_NAME = "CalsaTro UserDB";
	public static final String VERSION = "1.0.0";
	public static final String PUBLIC_PRIVATE_KEY_ALG = "RSA";
	/**
	 * The line breaks are part of the literal; buildServerPublicKey decodes this text.
	 */
	private static final String SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtSHmf5zenUM6Lxwxd5uTzdmAmR+BeMoe\n" + 
	"7lCp3r2wHNMt0u91NmA4uzghVHGg2J6k2rv82efdGDg4msjj3gQIexHNaIIBYUJxGRm9Yr3MOC/k\n" + 
	"3A/m9VDo4k56rO1MDgeU8G2UieHycJDwFox4f98oFOt2zhseq7ce2fsaacRvIUOIlH/vHoUYwctP\n" + 
	"1TS7KK7VF60Ndt5oUsSnZ6hxnbczflUFwNSTGzlyiDVAExYm/zTRAjtp7QIAnALU5m0IbxY//P6n\n" + 
	"GyyYa7lKHXNDQCH8K8c621wJtn2eDVQNTWcVAOwlwNM+JYsFIKdlo9CgN/rStBzrjK6nU0RRalJv\n" + 
	"fVMwxwIDAQAB";

	@Override
	public final String getVersion() {
		return VERSION;
	}
	
	/**
	 * Decodes the Base64 text, wraps the bytes as an X.509 key spec and has an RSA KeyFactory
	 * build the key. A new key object is made on each call, and encoding or algorithm failures
	 * reach the caller as exceptions.
	 */
	public static PublicKey buildServerPublicKey() throws Exception {
		byte[] encKey = Base64.decodeBase64(SERVER_PUBLIC_KEY.getBytes());

		X509EncodedKeySpec pks = new X509EncodedKeySpec(encKey);
		KeyFactory keyFactory = KeyFactory.getInstance(PUBLIC_PRIVATE_KEY_ALG);
		PublicKey pubKey = keyFactory.generatePublic(pks);
		return pubKey;
	}
}
