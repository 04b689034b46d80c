/*
 * Rounds doubles to a number of decimal places and turns byte arrays into strings by a named
 * charset, where an unsupported charset yields an empty string.
 */
package my.android.util;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class StringUtils {

    public static double round(double value, int digitsAfterComma) {
        // Example: round(3.14159, 2) scales by 100 to 314.159, rounds that to 314, and divides
        // back to 3.14.
        double numToPow = Math.round(Math.pow(10, digitsAfterComma));
        return ((double) Math.round(value * numToPow)) / numToPow;
    }

    public static String bytesToUtf8(byte[] bytes) {
        return bytesToTrimmedString(bytes, "UTF-8");
    }

    public static String bytesToTrimmedString(byte[] data, String charset) {
        // The bytes are Base64-encoded before decoding, and the result is trimmed of surrounding
        // whitespace.
        byte[] convertedBytes = new Base64().encode(data);
        return decodeBytes(convertedBytes, charset).trim();
    }

    public static String decodeBytes(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
