package org.valdato.vvk2.authmod.protocol;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.valdato.vvk2.authmod.crypto.LoginSignatures;

/**
 * Produces the client's authProof for one account. Given the server's challenge
 * nonce, it returns the fixed-length {@code pubkey‖signature} payload.
 *
 * <p>It reads no mutable state: every input is an argument. Invalid nonce,
 * pubkey or signature lengths throw {@link IllegalArgumentException}.
 */
public final class ProofSigner {
    private ProofSigner() {
    }

    /**
     * Produces {@code pubkey‖signature} proof for the given account over the server {@code nonce}.
     *
     * @param nonce      the server's 32-byte challenge nonce
     * @param serverPub  the server's 32-byte Ed25519 public key bound by the signature
     * @param name       the account/player name bound by the signature
     * @param privateKey this account's loaded Ed25519 PrivateKey
     * @param pubkey     this account's 32-byte Ed25519 public key
     * @return the proof payload
     */
    public static byte[] createProof(byte[] nonce, byte[] serverPub,
                                                       String name,
                                                       PrivateKey privateKey,
                                                       byte[] pubkey) {

        byte[] challengeNonce = ProofCodec.copyNonce(nonce);
        // Signature over this session's bound fields and the nonce.
        byte[] signature = LoginSignatures.signLogin(privateKey, serverPub,
                name.getBytes(StandardCharsets.UTF_8), challengeNonce);
        return ProofCodec.buildProof(pubkey, signature);
    }
}
