/*
 * Computes MD5 digests of a string or of a file's contents and renders them as lowercase
 * hexadecimal. Both MD5_32 variants hash first, then pass each digest byte through byte2Hex,
 * giving 32 characters for the 16-byte digest. MD5_16 cuts a shorter form from the string result.
 */
package com.miui.userbook.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * Adding 128 back for negative bytes equals b & 0xFF: b = -1 gives 127 + 128 = 255, "ff", and
     * b = 10 gives "0a" through the padding zero.
     */
    private static String byte2Hex(final byte b) {
        int i = (b & 0x7F) + (b < 0 ? 128 : 0);
        return (i < 16 ? "0" : "") + Integer.toHexString(i).toLowerCase();
    }

    /**
     * Returns null only if the MD5 algorithm is unavailable.
     */
    public static String MD5_32(final String passwd) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        StringBuffer strbuf = new StringBuffer();
        md5.update(passwd.getBytes(), 0, passwd.length());

        byte[] bytesbuf = md5.digest();

        for (int i = 0; i < bytesbuf.length; i++) {
            strbuf.append(byte2Hex(bytesbuf[i]));
        }

        return strbuf.toString();
    }
	
    public static String MD5_16(final String passwd) {
        // Characters 8 to 23 of the 32-character hex form, the middle 16.
        return MD5_32(passwd).subSequence(8, 24).toString();
    }

    public static String MD5_32(final File file) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        StringBuffer strbuf = new StringBuffer();
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // available() sets the buffer size, and the loop reads until the buffer is filled or
            // the stream ends.
            int size = in.available();
            byte[] bytes = new byte[size];

            int readBytes = 0;
            while (size - readBytes > 0) {
                int currentReadBytes = in.read(bytes, readBytes, size - readBytes);
                if (currentReadBytes == -1) {
                    break;
                }
                readBytes += currentReadBytes;
            }

            md5.update(bytes, 0, size);

            byte[] bytesbuf = md5.digest();

            for (int i = 0; i < bytesbuf.length; i++) {
                strbuf.append(byte2Hex(bytesbuf[i]));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // If opening or reading fails, the exception is printed and the result is empty, since hex
        // is appended only after a full digest.
        return strbuf.toString();
    }
}
