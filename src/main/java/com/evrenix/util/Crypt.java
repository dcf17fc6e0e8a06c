package com.evrenix.util;

import com.evrenix.common.ObjectCommon;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * A utility for encrypting and decrypting data with the RSA, AES, Blowfish
 * or RC4 algorithms, depending upon the methods that are invoked.
 */
public class Crypt {
    private static final Logger logger = Logger.getLogger(Crypt.class);

    // RSA Algorithm
    public static final String RSA_CIPHER_ALG = "RSA/ECB/PKCS1Padding";

    // AES Algorithm (Advanced Encryption Standard)
    public static final String AES_CBC_CIPHER_ALG = "AES/PCBC/PKCS5Padding";
    public static final String AES_ECB_CIPHER_ALG = "AES/ECB/PKCS5Padding";

    // Blowfish Algorithm
    public static final String BLOWFISH_CIPHER_ALG = "Blowfish/ECB/PKCS5Padding";

    private static final int MODE_BLOWFISH = 0;
    private static final int MODE_AES = 1;
    private static final int MODE_BOTH = 2;

    private static final int RSA_ENCRYPT_BLOCK_SIZE = 192; // plain bytes per block
    private static final int RSA_DECRYPT_BLOCK_SIZE = 256; // 2048 bits

    private Crypt() {}
    
    /**
     * Given a Serializable and RSA public key, return RSA encrypted data.
     * The data chunks are devided up at a specific byte position because
     * an error is triggered if the cipher text is larger than the byte size
     * of the key used to initialize the cipher.
     */
    public static final byte[] rsaEncryptObject(Serializable obj,
            PublicKey publicKey) {
        byte[] rawBytes = ObjectCommon.convertToByteArrayUsingSerialization(obj);

        return rsaEncryptData(rawBytes, publicKey);
    }

    /**
     * Given a Serializable and RSA private key, return RSA encrypted data.
     * The data chunks are devided up at a specific byte position because
     * an error is triggered if the cipher text is larger than the byte size
     * of the key used to initialize the cipher.
     */
    public static final byte[] rsaEncryptObject(Serializable obj,
            PrivateKey privateKey) {
        byte[] rawBytes = ObjectCommon.convertToByteArrayUsingSerialization(obj);

        return rsaEncryptData(rawBytes, privateKey);
    }

    /**
     * Encrypt the data using RSA; the data chunks are devided up at a specific
     * byte position because an error is triggered if the cipher text is larger
     * than the byte size of the key used to initialize the cipher.
     */
    public static final byte[] rsaEncryptData(byte[] data,
            PublicKey publicKey) {

        return doRSAEncryptData(data, publicKey);
    }
    
    /**
     * Encrypt the data using RSA; the data chunks are devided up at a specific
     * byte position because an error is triggered if the cipher text is larger
     * than the byte size of the key used to initialize the cipher.
     */
    public static final byte[] rsaEncryptData(byte[] data,
            PrivateKey privateKey) {

        return doRSAEncryptData(data, privateKey);
    }
    

    /**
     * Given RSA encrypted data, return the decrypted Serializable object.
     */
    public static final Serializable rsaDecryptObject(byte[] encryptedObj,
            PrivateKey privateKey) {
        byte[] rawData = rsaDecryptData(encryptedObj, privateKey);

        return ObjectCommon
                .convertFromByteArrayUsingSerialization(rawData);
    }
    
    /**
     * Given RSA encrypted data, return the decrypted Serializable object.
     */
    public static final Serializable rsaDecryptObject(byte[] encryptedObj,
            PublicKey publicKey) {
        byte[] rawData = rsaDecryptData(encryptedObj, publicKey);

        return ObjectCommon
                .convertFromByteArrayUsingSerialization(rawData);
    }

    /**
     * Given RSA encrypted data, return the decrypted byte[] data.
     */
    public static final byte[] rsaDecryptData(byte[] encryptedData,
            PrivateKey privateKey) {

        return doRSADecryptData(encryptedData, privateKey);
    }
    
    
    /**
     * Given RSA encrypted data, return the decrypted byte[] data.
     */
    public static final byte[] rsaDecryptData(byte[] encryptedData,
            PublicKey publicKey) {

        return doRSADecryptData(encryptedData, publicKey);
    }
    
    private static final byte[] doRSAEncryptData(byte[] data, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_CIPHER_ALG);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            int len = data.length;
            if (len == 0)
                throw new RuntimeException(
                        "Cannot encrypt data of length 0.");

            int numBlocks = (len / RSA_ENCRYPT_BLOCK_SIZE) + 1;
            int outLen = numBlocks * RSA_DECRYPT_BLOCK_SIZE;

            // Each encrypted block is written at its own fixed offset.
            byte[] encryptedData = new byte[outLen];
            for (int i = 0; i < numBlocks; i++) {

                int numAdded = 0;
                if (i < (numBlocks - 1))
                    numAdded = cipher.doFinal(data,
                            i * RSA_ENCRYPT_BLOCK_SIZE,
                            RSA_ENCRYPT_BLOCK_SIZE, encryptedData,
                            i * RSA_DECRYPT_BLOCK_SIZE);
                else {
                    int size = len % RSA_ENCRYPT_BLOCK_SIZE;
                    numAdded = cipher.doFinal(data, i
                            * RSA_ENCRYPT_BLOCK_SIZE, size, encryptedData, i
                            * RSA_DECRYPT_BLOCK_SIZE);
                }
                if (numAdded != RSA_DECRYPT_BLOCK_SIZE)
                    throw new 
                            RuntimeException("Invalid RSA encryption assumption. Output block size: "
                                    + numAdded
                                    + ", assumed: "
                                    + RSA_DECRYPT_BLOCK_SIZE);
            }

            return encryptedData;
        } catch (RuntimeException ise) {
            throw ise;
        } catch (Exception e) {
            throw new RuntimeException("Misconfigured security settings", e);   //NOPMD
        }
    }
    
    private static final byte[] doRSADecryptData(byte[] data, Key key) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_CIPHER_ALG);
            cipher.init(Cipher.DECRYPT_MODE, key);

            int len = data.length;
            if (len == 0)
                throw new RuntimeException(
                        "Cannot decrypt data of length 0.");

            int excess = (len % RSA_DECRYPT_BLOCK_SIZE);
            if (excess != 0)
                throw new RuntimeException(
                        "Invalid RSA decryption assumption. Input data not a multiple of the assumed block size. "
                                + "Input data length: "
                                + len
                                + ", assumed block size: "
                                + RSA_DECRYPT_BLOCK_SIZE);

            int numBlocks = len / RSA_DECRYPT_BLOCK_SIZE;
            byte[] decryptedData = 
                    new byte[numBlocks * RSA_DECRYPT_BLOCK_SIZE];
            int numDecrypted = 0;

            for (int i = 0; i < numBlocks; i++) {
                numDecrypted = cipher.doFinal(data, i
                        * RSA_DECRYPT_BLOCK_SIZE, RSA_DECRYPT_BLOCK_SIZE,
                        decryptedData, i * RSA_ENCRYPT_BLOCK_SIZE);

                if (i < (numBlocks - 1) && numDecrypted != RSA_ENCRYPT_BLOCK_SIZE)
                    throw new RuntimeException(
                            "Invalid RSA decryption assumption. Output block size: "
                                    + numDecrypted
                                    + ", assumed: "
                                    + RSA_ENCRYPT_BLOCK_SIZE);
            }

            int realOutputSize = ((numBlocks - 1) * RSA_ENCRYPT_BLOCK_SIZE)
                    + numDecrypted;

            if (realOutputSize < decryptedData.length) {
                byte[] decryptedDataCopy = new byte[realOutputSize];
                System.arraycopy(decryptedData, 0, decryptedDataCopy, 0,
                        realOutputSize);
                decryptedData = decryptedDataCopy;
            }

            return decryptedData;
        } catch (RuntimeException ise) {
            throw ise;
        } catch (Exception e) {
            throw new RuntimeException("Misconfigured security settings", e);   //NOPMD
        }

    }

    public static final byte[] aesEncrypt(byte[] data, SecretKey aesKey,
            IvParameterSpec ivParamSpec) {
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_CIPHER_ALG);
            cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParamSpec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new RuntimeException("Misconfigured security settings", e);   //NOPMD
        }
    }

    public static final byte[] aesDecrypt(byte[] encryptedBytes,
            SecretKey aesKey, IvParameterSpec ivParamSpec) {
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_CIPHER_ALG);
            cipher.init(Cipher.DECRYPT_MODE, aesKey, ivParamSpec);
            return cipher.doFinal(encryptedBytes);
        } catch (Exception e) {
            throw new RuntimeException("Misconfigured security settings", e);   //NOPMD
        }
    }
    
    public static final byte[] aesEncrypt(byte[] data, String password) {
        return Crypt.aesEncrypt(data, buildValid128BitKey(password));
    }
    
    public static final byte[] aesEncrypt(byte[] data, byte[] password16Bytes) {
        return Crypt.doEncrypt(MODE_AES, data, password16Bytes);
    }
    
    public static final byte[] blowfishEncrypt(byte[] data, String password) {
        return Crypt.blowfishEncrypt(data, buildValid128BitKey(password));
    }
    
    public static final byte[] blowfishEncrypt(byte[] data, 
            byte[] password16Bytes) {
        return Crypt.doEncrypt(MODE_BLOWFISH, data, password16Bytes);
    }
    
    public static final byte[] doubleEncrypt(byte[] data, String password) {
        return Crypt.doubleEncrypt(data, buildValid128BitKey(password));
    }

    
    public static final byte[] doubleEncrypt(byte[] data, 
            byte[] password16Bytes) {
        return Crypt.doEncrypt(MODE_BOTH, data, password16Bytes);
    }

    
    
    /**
     * Encrypt with AES, Blowfish, or AES followed by Blowfish (depending on
     * the mode), using the 16-byte password as the key.
     */
    private static final byte[] doEncrypt(
            int mode,
            byte[] data, 
            byte[] password16Bytes) {
        try {
            if((MODE_AES == mode)||(MODE_BOTH == mode)) {
                SecretKeySpec skeySpec = new SecretKeySpec(password16Bytes,
                        "AES");
                Cipher cipher;

                cipher = Cipher.getInstance(AES_ECB_CIPHER_ALG);

                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                data = cipher.doFinal(data);
                
                if(MODE_AES == mode) 
                    return data;
            }

            if((MODE_BLOWFISH == mode)||(MODE_BOTH == mode)) {
                SecretKeySpec skeySpec = new SecretKeySpec(password16Bytes,
                        "Blowfish");
                Cipher cipher;

                cipher = Cipher.getInstance(BLOWFISH_CIPHER_ALG);
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

                return cipher.doFinal(data);
            }
        } catch (Exception e) {
            throw new RuntimeException("Misconfigured security settings", e);   //NOPMD
        }

        throw new RuntimeException("Invalid encryption mode: "+mode);
    }
    
    public static final byte[] aesDecrypt(byte[] data, String password) {
        return Crypt.aesDecrypt(data, buildValid128BitKey(password));
    }
    
    public static final byte[] aesDecrypt(byte[] data, byte[] password16Bytes) {
        return Crypt.doDecrypt(MODE_AES, data, password16Bytes);
    }
    
    public static final byte[] blowfishDecrypt(byte[] data, String password) {
        return Crypt.blowfishDecrypt(data, buildValid128BitKey(password));
    }
    
    public static final byte[] blowfishDecrypt(byte[] data, 
            byte[] password16Bytes) {
        return Crypt.doDecrypt(MODE_BLOWFISH, data, password16Bytes);
    }
    
    public static final byte[] doubleDecrypt(byte[] data, String password) {
        return Crypt.doubleDecrypt(data, buildValid128BitKey(password));
    }

    
    public static final byte[] doubleDecrypt(byte[] data, 
            byte[] password16Bytes) {
        return Crypt.doDecrypt(MODE_BOTH, data, password16Bytes);
    }
    
    private static byte[] doDecrypt(int mode, byte[] data, 
            byte[] password16Bytes) {
        try {
            if((MODE_BLOWFISH == mode)||(MODE_BOTH == mode)) {
                SecretKeySpec skeySpec = new SecretKeySpec(password16Bytes,
                        "Blowfish");
                Cipher cipher = Cipher.getInstance(BLOWFISH_CIPHER_ALG);

                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                data = cipher.doFinal(data);
                
                if(MODE_BLOWFISH == mode) 
                    return data;
            }


            if((MODE_AES == mode)||(MODE_BOTH == mode)) {
                SecretKeySpec skeySpec = new SecretKeySpec(password16Bytes,
                        "AES");
                Cipher cipher;
                cipher = Cipher.getInstance(AES_ECB_CIPHER_ALG);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);

                return cipher.doFinal(data);
            }
        } catch (Exception e) {
            throw new RuntimeException(
                    "Error decrypting data.  Verify your password.", e);
        }

        throw new RuntimeException("Invalid decryption mode: "+mode);
    }
    
    /**
     * @return a valid 128-bit key to use in crypto algorithms (may throw out some data). be consistent!
     */
    public static byte[] buildValid128BitKey(String password) {
        /*
         * Where 128 bits == 16 bytes
         */
        int numBytes = 16;
        byte[] passBytes = password.getBytes();
        int passLen = passBytes.length;

        if (passLen < numBytes) // Build a longer byte array
        {
            byte[] passCpy = new byte[numBytes];
            byte pad = (byte) 0;
            // 1) Copy the password, XOR-ing its bytes into the pad
            for (int i = 0; i < passLen; i++) {
                passCpy[i] = passBytes[i];
                // Helps us find something better in the byte array than 0x00:
                pad ^= passCpy[i];
            }
            // 2) Fill the rest with the pad, changing it on each iteration
            for (int i = passLen; i < numBytes; i++) {
                passCpy[i] = pad;
                if (i % 3 == 0)
                    pad |= passCpy[i];
                else
                    pad += 7;
            }
            passBytes = passCpy;
        } else if (passLen > numBytes) // One that's trimmed
        {
            byte[] passCpy = new byte[numBytes];
            System.arraycopy(passBytes, 0, passCpy, 0, numBytes);
            passBytes = passCpy;
        }
        
        return passBytes;
    }
    
    /**
     * @return the raw MD5 digest of the data
     */
    public static byte[] getRawMD5(byte[] data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data);
            return md5.digest();
        } catch(Exception e) {
            throw new RuntimeException("Error with MD5 digest.", e);
        }
    }
    
    public static final void largePasswordDecrypt(InputStream streamToDecrypt,
    		OutputStream out, byte[] md5BytesPass) {
        CipherInputStream cis;
        GZIPInputStream gis = null;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(md5BytesPass, "RC4");
            Cipher cipher = Cipher.getInstance("RC4");

            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            cis = new CipherInputStream(streamToDecrypt, cipher);
            gis = new GZIPInputStream(cis, 8192);

            ObjectCommon.pipeStreams(gis, out, 8192, false);
        } catch (Exception e) {
            throw new RuntimeException("Error decrypting data.  Verify your password.", e);   //NOPMD
        } finally {
            if (null != gis) {
                try {
                	logger.debug("Closing GZIPInputStream");
                    gis.close();
                } catch (IOException ioe) {
                	logger.warn("Failed to close GZIPInputStream", ioe);
                }
            }
        }
    }

    public static final void largePasswordEncrypt(InputStream streamToCrypt,
            OutputStream out, byte[] md5BytesPass) {
        CipherOutputStream cos;
        GZIPOutputStream gos = null;

        try {
            SecretKeySpec skeySpec = new SecretKeySpec(md5BytesPass, "RC4");
            Cipher cipher = Cipher.getInstance("RC4");

            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            cos = new CipherOutputStream(out, cipher);
            gos = new GZIPOutputStream(cos, 8192);

            ObjectCommon.pipeStreams(streamToCrypt, gos, 8192, false);
            gos.finish();
        } catch (Exception e) {
            throw new RuntimeException("Misconfigured security settings", e);   //NOPMD
        } finally {
            if (gos != null) {
                try {
                	logger.debug("Closing GZIPOutputStream");
                    gos.close();
                } catch (IOException ioe) {
                	logger.warn("Failed to close GZIPOutputStream", ioe);
                }
            }
        }
    }

}
