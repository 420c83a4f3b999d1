package org.valdato.vvk2.authmod.crypto;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Ed25519 helpers for the login challenge.
 *
 * <p>The signed message is:
 * <pre>
 *   LOGIN_TAG("VVK2-LOGIN-v1") || serverPub(32) || context || nonce(32)
 * </pre>
 */
public final class LoginSignatures {

    public static final byte[] LOGIN_TAG = "VVK2-LOGIN-v1".getBytes(StandardCharsets.UTF_8);

    private LoginSignatures() {}

    /**
     * Builds the message to sign for a login challenge.
     *
     * @throws IllegalArgumentException if {@code serverPub} is not 32 bytes or {@code nonce}
     *                                  is not 32 bytes
     */
    public static byte[] buildMessage(byte[] serverPub, byte[] context, byte[] nonce) {
        if (serverPub.length != 32) {
            throw new IllegalArgumentException("serverPub must be 32 bytes");
        }
        if (nonce.length != 32) {
            throw new IllegalArgumentException("nonce must be 32 bytes");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(
            LOGIN_TAG.length + 32 + context.length + 32);
        out.writeBytes(LOGIN_TAG);
        out.writeBytes(serverPub);
        out.writeBytes(context);
        out.writeBytes(nonce);
        return out.toByteArray();
    }

    /** Signs {@code message} with the given Ed25519 private key. */
    public static byte[] sign(PrivateKey privateKey, byte[] message) {
        try {
            Signature sig = Signature.getInstance("Ed25519");
            sig.initSign(privateKey);
            sig.update(message);
            return sig.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Ed25519 signing failed", e);
        }
    }

    /** Builds the message and signs it in a single call. */
    public static byte[] signLogin(PrivateKey privateKey, byte[] serverPub,
                                    byte[] context, byte[] nonce) {
        return sign(privateKey, buildMessage(serverPub, context, nonce));
    }
}
