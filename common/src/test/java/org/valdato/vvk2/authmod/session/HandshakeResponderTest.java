/*
 * Tests HandshakeResponder.buildResponse against a server built locally: an Ed25519 signing key
 * advertised through ServerSettings, plus an X25519 ephemeral key. A correctly signed challenge
 * must yield a 32-byte client key. From that key the server side, using X25519 and then HKDF with
 * the challenge salt, must derive the same 16-byte shared key. Tampered, wrongly signed or wrongly
 * sized challenges, and unusable settings, must give an invalid result rather than throwing.
 */
package org.valdato.vvk2.authmod.session;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.valdato.vvk2.authmod.crypto.Ed25519Keys;
import org.valdato.vvk2.authmod.crypto.Hkdf;
import org.valdato.vvk2.authmod.crypto.LoginSignatures;
import org.valdato.vvk2.authmod.crypto.X25519Keys;
import org.valdato.vvk2.authmod.session.HandshakeResponder.HandshakeResult;

class HandshakeResponderTest {

    private final KeyPair serverSigning = Ed25519Keys.generateKeyPair();
    private final KeyPair serverEphemeral = X25519Keys.generateKeyPair();
    /**
     * Exactly 32 ASCII bytes: six "salt-" and "32".
     */
    private final byte[] salt = "salt-salt-salt-salt-salt-salt-32".getBytes();
    private final ServerSettings settings =
            ServerSettings.of(true, Ed25519Keys.encodePublicKey(serverSigning.getPublic()));

    /** The server's challenge: ephemeral key ‖ salt ‖ signature, signed with {@code signer}. */
    private byte[] challenge(KeyPair signer) {
        byte[] ephemeral = X25519Keys.encodePublicKey(serverEphemeral.getPublic());
        byte[] signature = LoginSignatures.sign(signer.getPrivate(), HandshakeCodec.challengeMessage(ephemeral, salt));
        // copyOf pads the 32-byte key to 128 bytes; the salt then fills bytes 32..63 and the
        // signature 64..127, matching HandshakeCodec's layout.
        byte[] challenge = Arrays.copyOf(ephemeral, 128);
        System.arraycopy(salt, 0, challenge, 32, 32);
        System.arraycopy(signature, 0, challenge, 64, 64);
        return challenge;
    }

    @Test
    void signedChallengeGivesTheKeyTheServerDerives() throws Exception {
        HandshakeResult result = HandshakeResponder.buildResponse(settings, challenge(serverSigning));

        assertTrue(result.getValid());
        byte[] response = result.getClientEphemeralPubkey();
        assertEquals(32, response.length);
        byte[] serverSecret = X25519Keys.agreeEncoded(serverEphemeral.getPrivate(), response);
        // The server's side of the exchange: X25519 with the client's key, then HKDF over the salt
        // and HKDF_INFO down to 16 bytes.
        byte[] serverKey = Hkdf.deriveKey(serverSecret, salt, HandshakeCodec.HKDF_INFO, 16);
        assertArrayEquals(serverKey, result.getSharedKey());
    }

    @Test
    void badChallengesAndUnusableSettingsGiveAnInvalidResult() {
        byte[] tampered = challenge(serverSigning);
        // Byte 40 lies in the salt, so the signature no longer matches the message.
        tampered[40] ^= 1;
        assertFalse(HandshakeResponder.buildResponse(settings, tampered).getValid());
        // A valid signature made by a key other than the advertised one must still be rejected.
        assertFalse(HandshakeResponder.buildResponse(settings, challenge(Ed25519Keys.generateKeyPair())).getValid());

        byte[] signed = challenge(serverSigning);
        // 127 and 129 bytes sit on either side of the exact 128 that parseChallenge accepts.
        assertFalse(HandshakeResponder.buildResponse(settings, Arrays.copyOf(signed, 127)).getValid());
        assertFalse(HandshakeResponder.buildResponse(settings, Arrays.copyOf(signed, 129)).getValid());

        // The same key with the flag off, empty settings and null settings all refuse a properly
        // signed challenge.
        assertFalse(HandshakeResponder.buildResponse(
                ServerSettings.of(false, settings.getPubkey()), signed).getValid());
        assertFalse(HandshakeResponder.buildResponse(ServerSettings.empty(), signed).getValid());
        assertFalse(HandshakeResponder.buildResponse(null, signed).getValid());
    }
}
