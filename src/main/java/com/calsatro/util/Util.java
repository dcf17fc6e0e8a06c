package com.calsatro.util;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.common.exception.InvalidStateException;

import java.io.IOException;
import java.io.Serializable;
import java.net.ServerSocket;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class Util {

	private static final String RSA_CIPHER_ALG = "RSA/ECB/PKCS1Padding";
	private static final String AES_CIPHER_ALG = "AES/CBC/NoPadding";
	private static final byte SPACE_BYTE_VAL = (byte) ' ';
	private static final int AES_BLOCK_SIZE = 16;
	
	/**
	 * Assumes 2048-bit RSA keys: each plaintext block of up to 192 bytes
	 * encrypts to a block of 256 bytes.
	 */
	private static final int RSA_ENCRYPT_BLOCK_SIZE = 192;
	private static final int RSA_DECRYPT_BLOCK_SIZE = 256;
	
	
	private Util() {}
	
	/**
	 * @param obj Serializable object to be encrypted
	 * @param publicKey RSA 2048-bit public key to use for encryption
	 * @return encrypted object data
	 */
	public static final byte[] rsaEncryptObject(Serializable obj, PublicKey publicKey) {
		byte[] rawBytes = ObjectLibrary.convertToByteArrayUsingSerialization(obj);
		return rsaEncryptData(rawBytes, publicKey);
	}
	
	/**
	 * @param obj Serializable object to be encrypted
	 * @param privateKey RSA Private key corresponding to the public key of the intended party
	 * @return encrypted object data 
	 */
	public static final byte[] rsaEncryptObject(Serializable obj, PrivateKey privateKey) {
		byte[] rawBytes = ObjectLibrary.convertToByteArrayUsingSerialization(obj);
		return rsaEncryptData(rawBytes, privateKey);
	}
	
	/**
	 * @param data raw data to be encrypted
	 * @param publicKey RSA 2048-bit public key to use for encryption
	 * @return encrypted object data 
	 */
	public static final byte[] rsaEncryptData(byte[] data, PublicKey publicKey) {
		return doRSAEncryptData(data, publicKey);
	}
	
	/**
	 * @param data raw data to be encrypted
	 * @param privateKey RSA Private key corresponding to the public key of the intended party
	 * @return encrypted object data 
	 */
	public static final byte[] rsaEncryptData(byte[] data, PrivateKey privateKey) {
		return doRSAEncryptData(data, privateKey);
	}
	
	/**
	 * @param encryptedObj encrypted object data
	 * @param privateKey RSA Private Key private to the caller
	 * @return Serializable decrypted object data
	 */
	public static final Serializable rsaDecryptObject(byte[] encryptedObj, PrivateKey privateKey) {
		byte[] rawData = rsaDecryptData(encryptedObj, privateKey);
		return ObjectLibrary.convertFromByteArrayUsingSerialization(rawData);
	}
	
	/**
	 * @param encryptedObj encrypted object data
	 * @param publicKey RSA public key of the caller, as seen by another party.
	 * @return Serializable decrypted object data
	 */
	public static final Serializable rsaDecryptObject(byte[] encryptedObj, PublicKey publicKey) {
		byte[] rawData = rsaDecryptData(encryptedObj, publicKey);
		return ObjectLibrary.convertFromByteArrayUsingSerialization(rawData);
	}
	
	/**
	 * @param encryptedData encrypted object data
	 * @param privateKey RSA Private Key private to the caller
	 * @return decrypted data
	 */
	public static final byte[] rsaDecryptData(byte[] encryptedData, PrivateKey privateKey) {
		return doRSADecryptData(encryptedData, privateKey);
	}
	
	/**
	 * @param encryptedData encrypted object data
	 * @param publicKey RSA public key of the caller, as seen by another party.
	 * @return decrypted data
	 */
	public static final byte[] rsaDecryptData(byte[] encryptedData, PublicKey publicKey) {
		return doRSADecryptData(encryptedData, publicKey);
	}
	
	private static final byte[] doRSAEncryptData(byte[] data, Key key) {
		try {
			
			Cipher cipher = Cipher.getInstance(RSA_CIPHER_ALG);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			
			int len = data.length;
			if(len == 0)
				throw new InvalidStateException("Cannot encrypt data of length 0.");
			
			int numBlocks = (len / RSA_ENCRYPT_BLOCK_SIZE) + 1;
			int outLen = numBlocks * RSA_DECRYPT_BLOCK_SIZE;
			byte[] encryptedData = new byte[outLen];
			
			for(int i = 0; i < numBlocks; ++i) {
				int numAdded;
				
				//less than because we don't want to catch the equal case messing up if the data length is exactly equal to the block size
				if(i < numBlocks - 1) { 
					numAdded = cipher.doFinal(data, RSA_ENCRYPT_BLOCK_SIZE * i, RSA_ENCRYPT_BLOCK_SIZE, encryptedData, RSA_DECRYPT_BLOCK_SIZE * i);
				} else {  // i is the last block
					int size = (len % RSA_ENCRYPT_BLOCK_SIZE);
					numAdded = cipher.doFinal(data, RSA_ENCRYPT_BLOCK_SIZE * i, size, encryptedData, RSA_DECRYPT_BLOCK_SIZE * i);
				} 

				//ensure that the encryption/decryption blocks were the sizes we think they are
				if(numAdded != RSA_DECRYPT_BLOCK_SIZE) {
					throw new InvalidStateException(
							"Invalid RSA encryption assumption. Output block size: "
							+ numAdded + ", assumed: " + RSA_DECRYPT_BLOCK_SIZE);
				}
			}
			
			return encryptedData;
			
		} catch(InvalidStateException ise) {
			throw ise; //rethrow directly
		} catch(Exception e) {
			//if we're somehow not set up immediately then something is seriously configured wrong
			throw new InvalidStateException("Misconfigured security settings", e);
		}
	}
	
	private static final byte[] doRSADecryptData(byte[] data, Key key) {
		try {
			
			Cipher cipher = Cipher.getInstance(RSA_CIPHER_ALG);
			cipher.init(Cipher.DECRYPT_MODE, key);
			
			int len = data.length;
			
			if(len == 0) {
				throw new InvalidStateException("Cannot decrypt data of length 0.");
			}
			
			if((len % RSA_DECRYPT_BLOCK_SIZE) != 0) {
				//check our assumption against the current data
				throw new InvalidStateException(
						"Invalid RSA decryption assumption. Input data not a multiple of the assumed block size. Input data length: "
						+ len + ", assumed block size: " + RSA_DECRYPT_BLOCK_SIZE);
			}
			
			//size the array because we're assuming all blocks are the size we expect
			int numBlocks = len / RSA_DECRYPT_BLOCK_SIZE;
			byte[] decryptedData = new byte[numBlocks * RSA_DECRYPT_BLOCK_SIZE];
			
			int numDecrypted = 0;
			
			for(int i = 0; i < numBlocks; ++i) {
				numDecrypted = cipher.doFinal(data, RSA_DECRYPT_BLOCK_SIZE * i, RSA_DECRYPT_BLOCK_SIZE, decryptedData, RSA_ENCRYPT_BLOCK_SIZE * i);
				
				if((i < numBlocks - 1) //the last block may be shorter; its size is only known after decrypting
						&& (numDecrypted != RSA_ENCRYPT_BLOCK_SIZE)) {
					//checking our assumption against the actual decrypted block size
					throw new InvalidStateException(
							"Invalid RSA decryption assumption. Output block size: " + numDecrypted
							+ ", assumed: " + RSA_ENCRYPT_BLOCK_SIZE);
				}
			}
			
			//add the decrypted size of the last block (which could be less than the input block size, if padded) to what we've allocated
			int realOutputSize = (RSA_ENCRYPT_BLOCK_SIZE * (numBlocks - 1)) + numDecrypted;
			
			if(realOutputSize < decryptedData.length) {
				//make a compressed copy
				byte[] decryptedDataCopy = new byte[realOutputSize];
				System.arraycopy(decryptedData, 0, decryptedDataCopy, 0, realOutputSize);
				decryptedData = decryptedDataCopy;
			}
			
			return decryptedData;
			
		} catch(InvalidStateException ise) {
			throw ise;//rethrow directly; should only happen if assumptions were violated
		} catch(Exception e) {
			//if we're somehow not set up immediately then something is seriously configured wrong
			throw new InvalidStateException("Misconfigured security settings", e);
		}
	}
	
	/**
	 * @return the encrypted data
	 */
	public static final byte[] simpleAESEncryptString(String dataStr, SecretKey aesKey, IvParameterSpec ivParamSpec) {
		//trailing spaces would be lost when the space padding is trimmed on decryption
		if(dataStr.endsWith(" ")) {
			throw new InvalidStateException("Unable to AES encrypt a data string that ends in spaces");
		}
		
		byte[] dataBytes = dataStr.getBytes();
		int size = dataBytes.length;
		int mod = size % AES_BLOCK_SIZE;
		
		if(mod != 0) {
			//must create a copy and pad it
			int paddedSize = size + AES_BLOCK_SIZE - mod;
			byte[] padded = new byte[paddedSize];
			System.arraycopy(dataBytes, 0, padded, 0, size);
			
			//begin adding space bytes
			for(int i = size; i < paddedSize; ++i) {
				padded[i] = SPACE_BYTE_VAL;
			}
			
			//use the newly padded bytes in our encryption
			dataBytes = padded;
		}
		
		try {
			Cipher cipher = Cipher.getInstance(AES_CIPHER_ALG);
			cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParamSpec);
			byte[] encryptedBytes = cipher.doFinal(dataBytes);
			
			return encryptedBytes;
			
		} catch(Exception e) {
			//if we're somehow not set up immediately then something is seriously configured wrong
			throw new InvalidStateException("Misconfigured security settings", e);
		}
	}
	
	/**
	 * @return result string of decrypting
	 */
	public static final String simpleAESDecryptString(byte[] encryptedBytes, SecretKey aesKey, IvParameterSpec ivParamSpec) {
		try {
			Cipher cipher = Cipher.getInstance(AES_CIPHER_ALG);
			cipher.init(Cipher.DECRYPT_MODE, aesKey, ivParamSpec);
			byte[] dataBytes = cipher.doFinal(encryptedBytes);
			String dataStr = new String(dataBytes);
			int end = dataStr.length();
			while(end > 0 && (dataStr.charAt(end - 1) == ' ' || dataStr.charAt(end - 1) == '\0')) {
				--end;
			}
			dataStr = dataStr.substring(0, end);//trim off any padding spaces or null chars on end
			
			return dataStr;
			
		} catch(Exception e) {
			//if we're somehow not set up immediately then something is seriously configured wrong
			throw new InvalidStateException("Misconfigured security settings", e);
		}
	}

	/**
	 * True if a server socket can be bound to the port on this machine right now.
	 */
	public static boolean CheckForAvailablePort(int port) {
		try (ServerSocket socket = new ServerSocket(port)) {
			socket.setReuseAddress(true);
			return true;
		} catch (IOException ioe) {
			return false;
		}
	}
}
