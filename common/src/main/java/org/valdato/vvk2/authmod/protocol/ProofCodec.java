package org.valdato.vvk2.authmod.protocol;

/**
 * Codec for the fixed-length authProof payload.
 *
 * <p>The payload layout is:
 *
 * <pre>{@code
 * authProof = pubkey (32B) ‖ signature (64B)   // 96 bytes
 * }</pre>
 *
 * Field widths are fixed, so the payload is laid out positionally:
 * {@code pubkey = payload[0..32]}, {@code signature = payload[32..96]}.
 *
 * <p>The challenge nonce is 32 bytes and is not part of the payload. See
 * {@link ProofSigner} for the signing helper.
 */
public final class ProofCodec {
    /** Ed25519 public key length in bytes. */
    public static final int PUBKEY_LENGTH = 32;
    /** Ed25519 signature length in bytes. */
    public static final int SIGNATURE_LENGTH = 64;
    /** Fixed length of the server's challenge nonce. */
    public static final int NONCE_LENGTH = 32;

    /** Total length of the authProof payload. */
    public static final int PROOF_LENGTH = PUBKEY_LENGTH + SIGNATURE_LENGTH;

    private ProofCodec() {
    }

    /**
     * Returns a defensive copy of the server's challenge nonce after checking its length.
     */
    public static byte[] copyNonce(byte[] nonce) {
        if (nonce.length != NONCE_LENGTH) {
            throw new IllegalArgumentException(
                    "challenge nonce must be " + NONCE_LENGTH + " bytes, got " + nonce.length);
        }
        return nonce.clone();
    }

    /**
     * Assembles the fixed-length authProof ({@code pubkey‖signature}). The nonce is
     * not echoed.
     *
     * @param pubkey    the client's 32-byte public key
     * @param signature the 64-byte Ed25519 signature
     */
    public static byte[] buildProof(byte[] pubkey, byte[] signature) {
        if (pubkey.length != PUBKEY_LENGTH) {
            throw new IllegalArgumentException(
                    "pubkey must be " + PUBKEY_LENGTH + " bytes, got " + pubkey.length);
        }
        if (signature.length != SIGNATURE_LENGTH) {
            throw new IllegalArgumentException(
                    "signature must be " + SIGNATURE_LENGTH + " bytes, got " + signature.length);
        }
        byte[] proof = new byte[PROOF_LENGTH];
        System.arraycopy(pubkey, 0, proof, 0, PUBKEY_LENGTH);
        System.arraycopy(signature, 0, proof, PUBKEY_LENGTH, SIGNATURE_LENGTH);
        return proof;
    }
}
