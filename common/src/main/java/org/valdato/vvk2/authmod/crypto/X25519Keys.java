package org.valdato.vvk2.authmod.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

/** X25519 (RFC 7748) keypair helpers on the JDK native provider. */
public final class X25519Keys {

    /** Length of an X25519 public key, private key, and raw shared secret. */
    public static final int KEY_LENGTH = 32;

    private X25519Keys() {}

    /** Generates a fresh X25519 keypair. */
    public static KeyPair generateKeyPair() {
        try {
            return KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("JDK X25519 unavailable", e);
        }
    }

    /**
     * Encodes an X25519 public key as the RFC 7748 32-byte u-coordinate
     * (little-endian).
     */
    public static byte[] encodePublicKey(PublicKey publicKey) {
        BigInteger u = ((XECPublicKey) publicKey).getU();
        byte[] le = new byte[KEY_LENGTH];
        byte[] bigEndian = u.toByteArray(); // minimal two's-complement big-endian
        for (int i = 0; i < Math.min(bigEndian.length, KEY_LENGTH); i++) {
            le[i] = bigEndian[bigEndian.length - 1 - i];
        }
        return le;
    }

    /** Decodes a 32-byte RFC 7748 u-coordinate into a {@link PublicKey}. */
    public static PublicKey decodePublicKey(byte[] uCoordinate) throws GeneralSecurityException {
        if (uCoordinate.length != KEY_LENGTH) {
            throw new IllegalArgumentException("expected 32 bytes, got " + uCoordinate.length);
        }
        byte[] bytes = uCoordinate.clone();
        bytes[31] &= 0x7f; // per RFC 7748 mask the high (255th) bit
        byte[] bigEndian = new byte[KEY_LENGTH];
        for (int i = 0; i < KEY_LENGTH; i++) {
            bigEndian[i] = bytes[KEY_LENGTH - 1 - i];
        }
        return KeyFactory.getInstance("XDH").generatePublic(
            new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, bigEndian)));
    }

    /** Computes the raw 32-byte X25519 shared secret. */
    public static byte[] agree(PrivateKey privateKey, PublicKey publicKey) {
        try {
            KeyAgreement ka = KeyAgreement.getInstance("X25519");
            ka.init(privateKey);
            ka.doPhase(publicKey, true);
            return ka.generateSecret();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("X25519 key agreement failed", e);
        }
    }

    /** Convenience: agree with a raw 32-byte peer public key. */
    public static byte[] agreeEncoded(PrivateKey privateKey, byte[] peerPublicKeyLe)
            throws GeneralSecurityException {
        return agree(privateKey, decodePublicKey(peerPublicKeyLe));
    }
}
