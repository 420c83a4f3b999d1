package org.valdato.vvk2.authmod.crypto;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.EdECPublicKey;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;

/** Ed25519 keypair helpers. */
public final class Ed25519Keys {

    private Ed25519Keys() {}

    /** Generates a fresh Ed25519 keypair. */
    public static KeyPair generateKeyPair() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("JDK Ed25519 unavailable", e);
        }
    }

    /**
     * Encodes an Ed25519 public key as the raw 32-byte public key: the little-endian
     * encoding of the 255-bit y-coordinate with the sign of x in bit 255.
     */
    public static byte[] encodePublicKey(PublicKey publicKey) {
        EdECPoint point = ((EdECPublicKey) publicKey).getPoint();
        BigInteger y = point.getY();
        byte[] bigEndian = y.toByteArray(); // minimal two's-complement big-endian
        byte[] encoded = new byte[32];
        int src = bigEndian.length - 1;
        int maxBytes = Math.min(bigEndian.length, 32);
        for (int i = 0; i < maxBytes; i++, src--) {
            encoded[i] = bigEndian[src];
        }
        if (point.isXOdd()) {
            encoded[31] |= (byte) 0x80;
        }
        return encoded;
    }

    /** Decodes a 32-byte Ed25519 public key into a {@link PublicKey}. */
    public static PublicKey decodePublicKey(byte[] encoded) throws GeneralSecurityException {
        if (encoded.length != 32) {
            throw new IllegalArgumentException("expected 32 bytes, got " + encoded.length);
        }
        byte[] copy = encoded.clone();
        boolean xOdd = (copy[31] & 0x80) != 0;
        copy[31] &= 0x7f;
        byte[] bigEndian = new byte[32];
        for (int i = 0; i < 32; i++) {
            bigEndian[i] = copy[31 - i];
        }
        BigInteger y = new BigInteger(1, bigEndian);
        EdECPoint point = new EdECPoint(xOdd, y);
        return KeyFactory.getInstance("Ed25519").generatePublic(
            new EdECPublicKeySpec(NamedParameterSpec.ED25519, point));
    }
}
