package com.evrenix.util;

import com.evrenix.common.FileCommon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;

import org.apache.log4j.Logger;

public class CryptUtil {
    private static final Logger lg = Logger.getLogger(Encryptable.class);

    public static interface Encryptable extends Serializable {
        /**
         * @return "true" if the object has been detectably encrypted
         */
        boolean isEncrypted();

        /**
         * Marks whether the object is encrypted
         */
        void setEncrypted(boolean e);
    }

    /**
     * The encoded extension
     */
    public static final String ENCODED_EXTENSION = "enc";

    private static Image _imgMissing = new WritableImage(1, 1); // 1 pixel

    /**
     * @return the ".enc" extn
     */
    public static String addExtension() {
        return "." + ENCODED_EXTENSION;
    }

    /**
     * Whether a file is encoded, based on extension.
     * 
     * @param file
     *            the file to be checked
     * @return encoded
     */
    public static boolean isEncoded(File file) {
        return (ENCODED_EXTENSION.equals(FileCommon.getExtension(file)));
    }

    /**
     * Whether a file is encoded, based on extension. Useful where there is no
     * access to the backing file.
     * 
     * @param filename
     *            the filename to be checked
     * @return encoded
     */
    public static boolean isEncoded(String filename) {
        return filename.endsWith("." + ENCODED_EXTENSION);
    }

    /**
     * To retrieve the "native content" from a file, we first strip the
     * extension. We want to warn the developer if this is done in error.
     */
    public static String stripExtension(String filename) {
        String extension = addExtension();
        if (filename.endsWith(extension)) {
            return filename.substring(0, filename.length() - extension.length());
        } else {
            lg.warn("No extension to strip for: " + filename);
            return filename;
        }
    }

    private static void tripIfEmpty(InputStream is) throws IOException {
        if (0 == is.available()) // this data isn't available to the machine
                throw new EOFException("This data is not available.");
    }

    public static byte[] decrypt(File file, String userContentKey)
            throws IOException {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());

        try {
            fis = new FileInputStream(file);

            tripIfEmpty(fis);

            byte[] pass = null != userContentKey ? userContentKey.getBytes()
                    : new byte[0];

            // The raw 16-byte MD5 digest of the key:
            pass = Crypt.getRawMD5(pass);

            // Decrypt the file with a password given by the application:
            Crypt.largePasswordDecrypt(fis, baos, pass);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception e) {
            }
        }

        return baos.toByteArray();
    }

    public static byte[] decrypt(byte[] encryptedData, String userContentKey)
            throws IOException {
        ByteArrayInputStream bais = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream(encryptedData.length);

        try {
            bais = new ByteArrayInputStream(encryptedData);

            tripIfEmpty(bais);

            byte[] pass = null != userContentKey ? userContentKey.getBytes()
                    : new byte[0];

            // The raw 16-byte MD5 digest of the key:
            pass = Crypt.getRawMD5(pass);

            // Decrypt the data with a password given by the application:
            Crypt.largePasswordDecrypt(bais, baos, pass);
        } finally {
            try {
                if (bais != null)
                    bais.close();
            } catch (Exception e) {
            }
        }

        return baos.toByteArray();
    }

    public static void encrypt(byte[] data, File file, String userContentKey)
            throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        FileOutputStream fos = new FileOutputStream(file);

        try {
            byte[] pass = userContentKey.getBytes();

            // The raw 16-byte MD5 digest of the key:
            pass = Crypt.getRawMD5(pass);

            // Encrypt the file with a password given by the application:
            Crypt.largePasswordEncrypt(bais, fos, pass);
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * @return an Image that's used when the app MUST report something, but
     *         there's a security failure.
     */
    public static Image getMissingImage() {
        return _imgMissing;
    }

    /**
     * @param img
     *            the Image to use when the app MUST report something
     */
    public static void setMissingImage(Image img) {
        _imgMissing = img;
    }

    /**
     * @return whether the data starts with the ZIP magic number
     */
    public static boolean isZipped(byte[] data) {
        String magicZipNumber = "PK\u0003\u0004"; // standard number
        int magicLength = magicZipNumber.length();

        if (data.length < magicLength)
            return false;

        byte[] testcase = new byte[magicLength];

        System.arraycopy(data, 0, testcase, 0, magicLength);

        return (new String(testcase).equals(magicZipNumber));
    }

    // Not instantiable
    private CryptUtil() {
    }
}
