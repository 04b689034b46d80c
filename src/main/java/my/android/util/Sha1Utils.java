/*
 * Hashes a string's default-charset bytes with SHA-1 and returns the digest as lowercase hex, or
 * an empty string if the algorithm is unavailable.
 */
package my.android.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1
 */
public class Sha1Utils {

    public static String sha1(String data) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA1");
            md.reset();
            md.update(data.getBytes());
            byte[] bytes = md.digest();
            return toHex(bytes);
        } catch (NoSuchAlgorithmException e) {

        }
        return "";
    }

    private static String toHex(byte[] bytes) {
        StringBuffer buffer = new StringBuffer();
        for (byte b : bytes) {
            // OR-ing 0x100 forces three hex digits, so the substring keeps a leading zero: 0x0A
            // becomes 10a, then 0a.
            buffer.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        }
        return buffer.toString();
    }


}
