package com.calsatro.util;

import com.calsatro.common.FileLibrary;
import com.evrenix.util.Crypt;
import com.lorbenix.common.logging.LoggingManager;
import com.lorbenix.jadvanced.graphics.JAdvImageFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class CryptUtil {
    public static final String ENCODED_EXTENSION = "enc";
    private static BufferedImage _imgMissing;

    static {
        int dim = 100;
        int dimmy = dim - 1;
        _imgMissing = JAdvImageFactory.newImageARGB(dim, dim);
        Graphics2D g = (Graphics2D) _imgMissing.getGraphics();
        g.setColor(Color.RED);
        g.setStroke(new BasicStroke(3f));
        g.drawLine(0, 0, dimmy, dimmy);
        g.drawLine(0, dimmy, dimmy, 0);
    }

    public static String addExtension() {
        return "." + ENCODED_EXTENSION;
    }

    public static boolean isEncoded(File file) {
        return ENCODED_EXTENSION.equals(FileLibrary.getExtension(file));
    }

    public static boolean isEncoded(String filename) {
        return filename.endsWith("." + ENCODED_EXTENSION);
    }

    public static String stripExtension(String filename) {
        String extension = addExtension();
        if (filename.endsWith(extension)) {
            return filename.substring(0, filename.length() - extension.length());
        } else {
            LoggingManager.warn(CryptUtil.class, "No extension to strip for: " + filename);
            return filename;
        }
    }

    private static void tripIfEmpty(InputStream is) throws IOException {
        if (0 == is.available())
            throw new EOFException("This data is not available.");
    }

    public static byte[] decrypt(File file, String userContentKey)
            throws IOException {
        FileInputStream fis = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());
        try {
            fis = new FileInputStream(file);
            tripIfEmpty(fis);
            byte[] pass = (null != userContentKey) ? userContentKey.getBytes() : new byte[0];
            pass = Crypt.getRawMD5(pass);
            Crypt.largePasswordDecrypt(fis, baos, pass);
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (Exception inner) {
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
            byte[] pass = (null != userContentKey) ? userContentKey.getBytes() : new byte[0];
            pass = Crypt.getRawMD5(pass);
            Crypt.largePasswordDecrypt(bais, baos, pass);
        } finally {
            try {
                if (bais != null) {
                    bais.close();
                }
            } catch (Exception inner) {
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
            pass = Crypt.getRawMD5(pass);
            Crypt.largePasswordEncrypt(bais, fos, pass);
        } finally {
            try {
                if (fos != null)
                    fos.close();
            } catch (Exception inner) {
            }
        }
    }

    public static BufferedImage getMissingImage() {
        return _imgMissing;
    }

    public static void setMissingImage(BufferedImage img) {
        CryptUtil._imgMissing = img;
    }

    public static boolean isZipped(byte[] data) {
        String magicZipNumber = "PK\u0003\u0004";
        int magicLength = magicZipNumber.length();
        if (data.length < magicLength)
            return false;
        byte[] testcase = new byte[magicLength];
        System.arraycopy(data, 0, testcase, 0, magicLength);
        return new String(testcase).equals(magicZipNumber);
    }

    private CryptUtil() {
    }

    /**
     * An object that may be stored encrypted.
     */
    public interface Encryptable extends Serializable {

        /**
         * @return is this object encrypted
         */
        boolean isEncrypted();

        /**
         * @param encrypted does this object represent an encrypted file
         */
        void setEncrypted(boolean encrypted);
    }
}
