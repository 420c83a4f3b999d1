package org.valdato.vvk2.authmod.crypto;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

/** Ed25519 signature verifier on the JDK's built-in {@code Ed25519} signature. */
public final class Ed25519Verifier {

    private Ed25519Verifier() {}

    /**
     * Returns {@code true} if {@code signature} is a valid Ed25519 signature of
     * {@code message} under the raw 32-byte {@code publicKey}.
     *
     * <p>Never throws: any malformed key, signature, or parse failure yields
     * {@code false}.
     */
    public static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey == null || message == null || signature == null) {
            return false;
        }
        // Byte-length guards first.
        if (publicKey.length != 32 || signature.length != 64) {
            return false;
        }
        try {
            PublicKey key = Ed25519Keys.decodePublicKey(publicKey);
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(key);
            sig.update(message);
            return sig.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
