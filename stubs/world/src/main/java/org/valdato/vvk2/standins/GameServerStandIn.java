/*
 * Stand-in for the game server's side of the mod's protocol, which can't be had here. It holds the
 * Ed25519 key the site publishes; at login it sends the vvk:enc challenge and derives the channel
 * key from the client's reply; in play it sends the vvk:auth nonce and checks the client's proof
 * against the device key the site bound to the player. It uses the mod's own crypto classes.
 */
package org.valdato.vvk2.standins;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

import org.valdato.vvk2.authmod.crypto.AesCfb8;
import org.valdato.vvk2.authmod.crypto.Ed25519Keys;
import org.valdato.vvk2.authmod.crypto.Ed25519Verifier;
import org.valdato.vvk2.authmod.crypto.Hkdf;
import org.valdato.vvk2.authmod.crypto.LoginSignatures;
import org.valdato.vvk2.authmod.crypto.X25519Keys;
import org.valdato.vvk2.authmod.session.HandshakeCodec;

public final class GameServerStandIn {

    public static final Identifier ENC_CHANNEL = Identifier.fromNamespaceAndPath("vvk", "enc");
    public static final Identifier AUTH_CHANNEL = Identifier.fromNamespaceAndPath("vvk", "auth");

    private final SecureRandom random = new SecureRandom();
    private final KeyPair signingKey;
    private final byte[] publicKey;
    private final Function<String, byte[]> boundKeys;

    private KeyPair loginEphemeral;
    private byte[] loginSalt;
    private byte[] channelKey;
    private byte[] nonce;

    /**
     * @param signingKey the server's Ed25519 key, whose public half the site publishes
     * @param boundKeys  the device key the site bound to a nick, or null
     */
    public GameServerStandIn(KeyPair signingKey, Function<String, byte[]> boundKeys) {
        this.signingKey = signingKey;
        this.publicKey = Ed25519Keys.encodePublicKey(signingKey.getPublic());
        this.boundKeys = boundKeys;
    }

    /** A fresh vvk:enc challenge: ephemeral X25519 key, salt, and the signature over both. */
    public byte[] loginChallenge() {
        loginEphemeral = X25519Keys.generateKeyPair();
        loginSalt = randomBytes(32);
        channelKey = null;
        byte[] ephemeral = X25519Keys.encodePublicKey(loginEphemeral.getPublic());
        byte[] signature = LoginSignatures.sign(signingKey.getPrivate(),
                HandshakeCodec.challengeMessage(ephemeral, loginSalt));
        byte[] challenge = Arrays.copyOf(ephemeral, 128);
        System.arraycopy(loginSalt, 0, challenge, 32, 32);
        System.arraycopy(signature, 0, challenge, 64, 64);
        return challenge;
    }

    /** Derives the channel key from the client's reply to the last challenge, as the client does. */
    public void finishLogin(byte[] reply) throws GeneralSecurityException {
        byte[] secret = X25519Keys.agreeEncoded(loginEphemeral.getPrivate(), reply);
        channelKey = Hkdf.deriveKey(secret, loginSalt, HandshakeCodec.HKDF_INFO, AesCfb8.KEY_LENGTH);
    }

    /** Whether the client's first bytes on the wire decrypt to {@code sent} under the channel key. */
    public boolean readsClient(byte[] wire, byte[] sent) {
        return channelKey != null && Arrays.equals(AesCfb8.decrypt(channelKey, wire), sent);
    }

    /** A fresh 32-byte vvk:auth nonce. */
    public byte[] playChallenge() {
        nonce = randomBytes(32);
        return nonce.clone();
    }

    /**
     * Accepts {@code proof} (pubkey ‖ signature) only when its key is the one the site bound to
     * {@code nick} and the signature covers this server's key, the nick and the last nonce.
     */
    public boolean verifyProof(String nick, byte[] proof) {
        if (nonce == null || proof == null || proof.length != 96) {
            return false;
        }
        byte[] pubkey = Arrays.copyOfRange(proof, 0, 32);
        if (!Arrays.equals(pubkey, boundKeys.apply(nick))) {
            return false;
        }
        byte[] message = LoginSignatures.buildMessage(publicKey, nick.getBytes(StandardCharsets.UTF_8), nonce);
        return Ed25519Verifier.verify(pubkey, message, Arrays.copyOfRange(proof, 32, 96));
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
