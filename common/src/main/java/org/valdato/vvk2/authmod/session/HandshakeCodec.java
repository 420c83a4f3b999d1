package org.valdato.vvk2.authmod.session;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.valdato.vvk2.authmod.crypto.X25519Keys;

/**
 * Wire format of the {@code vvk:enc} login handshake.
 *
 * <p>The server's challenge is:
 * <pre>
 *   serverEphemeralPubkey(32, X25519) || salt(32) || signature(64, Ed25519)   // 128 bytes
 * </pre>
 * where the signature covers {@code ENC_TAG("VVK2-ENC-v1") || serverEphemeralPubkey || salt}.
 * The client's response is its 32-byte ephemeral X25519 public key as it is.
 */
public final class HandshakeCodec {

    private static final byte[] ENC_TAG = "VVK2-ENC-v1".getBytes(StandardCharsets.UTF_8);

    /** HKDF {@code info} for the channel key: the same tag. */
    public static final byte[] HKDF_INFO = ENC_TAG;

    private static final int SALT_LENGTH = 32;
    private static final int SIGNATURE_LENGTH = 64;
    private static final int CHALLENGE_LENGTH = X25519Keys.KEY_LENGTH + SALT_LENGTH + SIGNATURE_LENGTH;

    private HandshakeCodec() {
    }

    /** The parts of the server's challenge. */
    public record Challenge(byte[] serverEphemeralPubkey, byte[] salt, byte[] signature) {
    }

    /**
     * Splits the server's challenge into its parts.
     *
     * @throws IllegalArgumentException if it isn't exactly 128 bytes
     */
    public static Challenge parseChallenge(byte[] bytes) {
        if (bytes == null || bytes.length != CHALLENGE_LENGTH) {
            throw new IllegalArgumentException("challenge must be " + CHALLENGE_LENGTH + " bytes, got "
                    + (bytes == null ? "null" : bytes.length));
        }
        int saltEnd = X25519Keys.KEY_LENGTH + SALT_LENGTH;
        return new Challenge(
                Arrays.copyOfRange(bytes, 0, X25519Keys.KEY_LENGTH),
                Arrays.copyOfRange(bytes, X25519Keys.KEY_LENGTH, saltEnd),
                Arrays.copyOfRange(bytes, saltEnd, CHALLENGE_LENGTH));
    }

    /** The message the server signs: {@code ENC_TAG || pubkey || salt}. */
    public static byte[] challengeMessage(byte[] pubkey, byte[] salt) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(ENC_TAG.length + pubkey.length + salt.length);
        out.writeBytes(ENC_TAG);
        out.writeBytes(pubkey);
        out.writeBytes(salt);
        return out.toByteArray();
    }

    /** The client's response: its ephemeral public key as it is. */
    public static byte[] encodeResponse(byte[] clientPubkey) {
        return clientPubkey.clone();
    }
}
