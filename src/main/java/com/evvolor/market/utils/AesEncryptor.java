/*
 * Encrypts a string with AES in ECB mode with PKCS5 padding, using the bytes of the key string as
 * the key, and returns the ciphertext bytes passed through StringUtils.bytesToUtf8.
 */
package com.evvolor.market.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import my.android.util.StringUtils;

public class AesEncryptor {
    private static String ALGORITHM = "AES";

    public static String encrypt(String content, String key) {
        byte[] cipherText = null;

        try {
            // Create key and cipher
            SecretKeySpec aesKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // encrypt the text
            cipher.init(Cipher.ENCRYPT_MODE, aesKey);

            cipherText = cipher.doFinal(content.getBytes());
            System.out.print(cipherText);

        } catch (Exception e) {

            // On any failure cipherText is still null when it reaches bytesToUtf8.
            LogUtil.debug(ALGORITHM, "encrypt: " + e.toString());

        }

        return StringUtils.bytesToUtf8(cipherText);
    }
}
