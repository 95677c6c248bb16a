/*
 * Splits delimited strings and reads whole input streams into memory. Both conversion routes share
 * convertStreamToByteArrayOutputStream, which fills an in-memory buffer; callers get bytes or text
 * and keep ownership of the stream.
 */
package com.miui.userbook.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class StringUtil {
    private static final String LOGTAG = "Userbook";

    /**
     * Returns null, not an empty list, for null or empty input. The separator is a regular
     * expression, so "|" must be passed as "\\|", and trailing empty values are dropped: "a,b,,"
     * gives [a, b].
     */
    public static final List<String> seperateValues(String strValues, String seperator) {
        List<String> ret = null;

        if ((strValues != null) && (strValues.length() > 0)) {
            ret = new ArrayList<String>();

            String[] values = strValues.split(seperator);

            for (String value : values) {
                ret.add(value);
            }
        }

        return ret;
    }

    public static String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = convertStreamToByteArrayOutputStream(is);

        // Decodes with the platform default charset; the overload with an encoding gives a fixed
        // one.
        String ret = baos.toString();
        baos.close();

        return ret;
    }

    public static String convertStreamToString(InputStream is, String encoding) throws IOException {
        byte[] bytes = convertStreamToBytes(is);

        // An unknown encoding name throws UnsupportedEncodingException, which is an IOException.
        return new String(bytes, encoding);
    }

    public static byte[] convertStreamToBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = convertStreamToByteArrayOutputStream(is);

        byte[] ret = baos.toByteArray();
        baos.close();

        return ret;
    }

    /**
     * Reads to the end in 512-byte chunks and leaves is open. A read error is logged and thrown
     * on to the caller.
     */
    private static ByteArrayOutputStream convertStreamToByteArrayOutputStream(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] buffer = new byte[512];
        try {
            int length;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
        } catch (IOException e) {
            Log.e(LOGTAG, e.toString());
            throw e;
        }
        return baos;
    }

    /**
     * Whitespace-only strings count as non-empty.
     */
    public static final boolean isNullOrEmpty(String str) {
        return null == str || str.length() == 0;
    }
}
