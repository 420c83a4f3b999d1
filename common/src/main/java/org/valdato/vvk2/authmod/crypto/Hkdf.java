package org.valdato.vvk2.authmod.crypto;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HKDF-SHA256 key derivation (RFC 5869).
 */
public final class Hkdf {

    private static final String HMAC_ALGORITHM = "HmacSHA256";
    private static final int HASH_LENGTH = 32;

    private Hkdf() {}

    /**
     * RFC 5869 extract step: {@code PRK = HMAC-SHA256(salt, ikm)}.
     *
     * <p>A {@code null} or empty salt is replaced by {@code HashLen} (32) zero
     * bytes, as RFC 5869 prescribes.
     *
     * @param salt HKDF salt, or {@code null}/empty to use {@code HashLen} zero bytes
     * @param ikm  input keying material
     * @return the {@code HashLen} (32-byte) pseudorandom key
     */
    public static byte[] extract(byte[] salt, byte[] ikm) {
        try {
            byte[] hmacKey = (salt != null && salt.length != 0)
                ? salt
                : new byte[HASH_LENGTH]; // RFC 5869: zero-fill HashLen when salt is empty.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(hmacKey, HMAC_ALGORITHM));
            return mac.doFinal(ikm);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HKDF extract failed", e);
        }
    }

    /**
     * RFC 5869 expand step:
     *
     * <pre>
     *   T(0) = empty
     *   T(i) = HMAC-SHA256(prk, T(i-1) || info || byte(i))   for i = 1..N
     *   OKM  = first {@code length} bytes of T(1) || T(2) || ...
     * </pre>
     *
     * @param prk    pseudorandom key from {@link #extract}
     * @param info   context/application info, or {@code null} for none
     * @param length desired output length in bytes (0..255 * HashLen)
     * @return the {@code length}-byte output keying material
     */
    public static byte[] expand(byte[] prk, byte[] info, int length) {
        if (length < 0 || length > 255 * HASH_LENGTH) {
            throw new IllegalArgumentException("invalid HKDF length: " + length);
        }
        try {
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(prk, HMAC_ALGORITHM));

            byte[] infoBytes = info == null ? new byte[0] : info;
            ByteArrayOutputStream okm = new ByteArrayOutputStream(length);
            byte[] t = new byte[0];
            int i = 1;
            while (okm.size() < length) {
                mac.update(t);
                mac.update(infoBytes);
                mac.update((byte) i);
                t = mac.doFinal();
                okm.writeBytes(t);
                i++;
            }
            byte[] out = okm.toByteArray();
            byte[] result = new byte[length];
            System.arraycopy(out, 0, result, 0, length);
            return result;
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("HKDF expand failed", e);
        }
    }

    /** Convenience: extract then expand. */
    public static byte[] deriveKey(byte[] ikm, byte[] salt, byte[] info, int length) {
        byte[] prk = extract(salt, ikm);
        return expand(prk, info, length);
    }
}
