package org.valdato.vvk2.authmod.session;

import java.security.KeyPair;

import org.valdato.vvk2.authmod.crypto.AesCfb8;
import org.valdato.vvk2.authmod.crypto.Ed25519Verifier;
import org.valdato.vvk2.authmod.crypto.Hkdf;
import org.valdato.vvk2.authmod.crypto.X25519Keys;

/**
 * Client-side builder of the response to the server's encryption challenge.
 *
 * <p>The challenge carries the server's ephemeral X25519 pubkey, a salt and a
 * signature over both, made with the server's Ed25519 key published in
 * {@link ServerSettings}. After verifying that signature the client generates its
 * own ephemeral X25519 keypair, completes
 * {@code sharedSecret = X25519(clientEphemeralPriv, serverEphemeralPubkey)},
 * derives {@code sharedKey = HKDF(sharedSecret, salt, info, 16)} and encodes its
 * own ephemeral public key as the response for the server. The resulting
 * {@code sharedKey} is the AES-128/CFB8 key for the channel.
 *
 * <p>It never throws: on malformed input or a failed check it returns a
 * {@link HandshakeResult} with {@code valid=false} and the caller falls back to
 * plaintext (fail-open).
 */
public final class HandshakeResponder {
    private HandshakeResponder() {
    }

    /**
     * Constructs the handshake response from the server's settings and challenge
     * bytes. The result carries the encoded client ephemeral public key (to be sent
     * to the server) together with the derived symmetric key.
     *
     * @return a {@link HandshakeResult}; {@code valid=false} (fail-open) on any
     *         malformed input, failed signature check or crypto error
     */
    public static HandshakeResult buildResponse(ServerSettings settings, byte[] serverChallenge) {
        // Fail-open: any unexpected crypto/parse error yields an invalid result.
        try {
            if (settings == null || !settings.isUsable()) {
                return HandshakeResult.failure();
            }
            byte[] serverSignPubkey = settings.getPubkey();
            if (serverSignPubkey == null) {
                return HandshakeResult.failure();
            }
            // Parse the packed challenge (ephemeral pubkey, salt, signature).
            HandshakeCodec.Challenge challenge = HandshakeCodec.parseChallenge(serverChallenge);

            // The challenge must be signed with the server's published Ed25519 key.
            if (!Ed25519Verifier.verify(serverSignPubkey,
                    HandshakeCodec.challengeMessage(challenge.serverEphemeralPubkey(), challenge.salt()),
                    challenge.signature())) {
                return HandshakeResult.failure();
            }

            // Generate this session's client ephemeral X25519 keypair.
            KeyPair clientEphemeral = X25519Keys.generateKeyPair();

            // sharedSecret = X25519(clientEphemeralPriv, serverEphemeralPubkey)
            byte[] sharedSecret = X25519Keys.agreeEncoded(clientEphemeral.getPrivate(),
                    challenge.serverEphemeralPubkey());

            // sharedKey = HKDF(sharedSecret, salt, info, 16)
            byte[] sharedKey = Hkdf.deriveKey(sharedSecret, challenge.salt(), HandshakeCodec.HKDF_INFO, AesCfb8.KEY_LENGTH);

            byte[] clientEphemeralPubkey = HandshakeCodec.encodeResponse(
                    X25519Keys.encodePublicKey(clientEphemeral.getPublic()));

            return new HandshakeResult(true, clientEphemeralPubkey, sharedKey);
        } catch (Exception anyFailure) {
            return HandshakeResult.failure();
        }
    }

    /**
     * Result of {@link #buildResponse(ServerSettings, byte[])}. {@code clientEphemeralPubkey}
     * is the encoded response for the server; {@code sharedKey} is the 16-byte
     * AES key for the subsequent channel encryption. {@code valid=false} means
     * the handshake could not be completed (plaintext fallback).
     */
    public static final class HandshakeResult {
        private final boolean valid;
        private final byte[] clientEphemeralPubkey;
        private final byte[] sharedKey;

        private HandshakeResult(boolean valid, byte[] clientEphemeralPubkey, byte[] sharedKey) {
            this.valid = valid;
            this.clientEphemeralPubkey = clientEphemeralPubkey;
            this.sharedKey = sharedKey;
        }

        public static HandshakeResult failure() {
            return new HandshakeResult(false, null, null);
        }

        public boolean getValid() {
            return valid;
        }

        public byte[] getClientEphemeralPubkey() {
            return clientEphemeralPubkey == null ? null : clientEphemeralPubkey.clone();
        }

        public byte[] getSharedKey() {
            return sharedKey == null ? null : sharedKey.clone();
        }
    }

}
