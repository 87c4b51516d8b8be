/*
 * Encrypts and decrypts short credential strings with AES under a caller-supplied text key,
 * carrying the ciphertext as single-line Base64. Both public methods get a fresh Cipher from
 * cipher(), so calls share no state, and decrypt only reverses encrypt when it is given the same
 * key.
 */
package com.dordefen.printerutility.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stored credentials' cipher: AES with the app's 16-character secret key, kept as Base64 text.
 */
public final class CredentialCipher {

    /** Decrypts a value stored by {@link #encrypt}; an empty or unreadable value gives "". */
    public static String decrypt(String value, String key) {
        // A null or empty stored value returns "" before the cipher is touched.
        if (value == null || value.length() == 0) {
            return "";
        }
        try {
            // Malformed Base64 throws IllegalArgumentException, and a wrong key or bad padding
            // throws a GeneralSecurityException; both are caught below and return "".
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(value, Base64.NO_WRAP));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /** Encrypts a value for storing; {@link #decrypt} with the same key gives it back. */
    public static String encrypt(String value, String key) {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key).doFinal(value.getBytes(StandardCharsets.UTF_8));
            // A 5-byte value pads to one 16-byte block, which NO_WRAP Base64 writes as 24
            // characters with no line breaks.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // A key whose UTF-8 length is not 16, 24 or 32 bytes fails in init and reaches the
            // caller here as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 bytes are the key material as they stand, so 16 ASCII characters give a
        // 16-byte key.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    private CredentialCipher() {
    }
}
