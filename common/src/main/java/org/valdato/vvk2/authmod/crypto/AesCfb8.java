package org.valdato.vvk2.authmod.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CFB8 stream cipher helpers.
 *
 * <p>The IV is identical to the key (16 bytes).
 */
public final class AesCfb8 {

    public static final String TRANSFORMATION = "AES/CFB8/NoPadding";
    public static final int KEY_LENGTH = 16;

    private AesCfb8() {}

    /**
     * Creates an initialized {@link Cipher} in {@code mode} with the given 16-byte key
     * (used as both the AES key and the CFB IV).
     */
    public static Cipher createCipher(int mode, byte[] key) {
        if (key.length != KEY_LENGTH) {
            throw new IllegalArgumentException(
                "key must be " + KEY_LENGTH + " bytes, got " + key.length);
        }
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, keySpec, new IvParameterSpec(key));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/CFB8 init failed", e);
        }
    }

    /** Convenience: encrypt {@code data} with {@code key} (IV=key). */
    public static byte[] encrypt(byte[] key, byte[] data) {
        return process(createCipher(Cipher.ENCRYPT_MODE, key), data);
    }

    /** Convenience: decrypt {@code data} with {@code key} (IV=key). */
    public static byte[] decrypt(byte[] key, byte[] data) {
        return process(createCipher(Cipher.DECRYPT_MODE, key), data);
    }

    private static byte[] process(Cipher cipher, byte[] data) {
        try {
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES/CFB8 process failed", e);
        }
    }
}
