/*
 * Encrypts and decrypts UTF-8 strings with AES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text without line breaks. Both directions derive the key from the
 * passphrase through deriveKey and use the same static IV array, so a string decrypts only with
 * the passphrase and IV contents it was encrypted with.
 */
package com.seldetec.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    private static boolean initialized;
    /**
     * Shared by encrypt and decrypt; changing its contents between the two calls changes the
     * decrypted text.
     */
    private static byte[] iv = new byte[16];

    public static String encrypt(String key, String data) throws GeneralSecurityException {
        try {
            SecretKeySpec deriveKey = deriveKey(key);
            byte[] bytes = data.getBytes("UTF-8");
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            instance.init(Cipher.ENCRYPT_MODE, deriveKey, new IvParameterSpec(iv));
            return Base64.encodeToString(instance.doFinal(bytes), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            // Wraps the checked encoding error so callers handle only GeneralSecurityException.
            throw new GeneralSecurityException(e);
        }
    }

    // The AES key is the SHA-256 digest of the UTF-8 passphrase.
    private static SecretKeySpec deriveKey(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest instance = MessageDigest.getInstance("SHA-256");
        byte[] bytes = key.getBytes("UTF-8");
        instance.update(bytes, 0, bytes.length);
        return new SecretKeySpec(instance.digest(), "AES");
    }

    public static String decrypt(String key, String data) throws GeneralSecurityException {
        try {
            SecretKeySpec deriveKey = deriveKey(key);
            byte[] decode = Base64.decode(data, Base64.NO_WRAP);
            Cipher instance = Cipher.getInstance("AES/CBC/PKCS5Padding");
            instance.init(Cipher.DECRYPT_MODE, deriveKey, new IvParameterSpec(iv));
            // A wrong passphrase usually shows up here as a padding failure from doFinal, which is
            // a GeneralSecurityException subtype.
            return new String(instance.doFinal(decode), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new GeneralSecurityException(e);
        }
    }

}
