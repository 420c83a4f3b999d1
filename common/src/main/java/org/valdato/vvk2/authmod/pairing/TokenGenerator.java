package org.valdato.vvk2.authmod.pairing;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * Generates an opaque, URL-safe random token.
 *
 * <p>32 bytes from {@link SecureRandom} encoded with the URL-safe base64 alphabet (no
 * padding) yield a 43-character string that is safe to place directly in a query
 * parameter.
 */
public final class TokenGenerator {

    private static final int TOKEN_BYTES = 32;
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    private final SecureRandom random = new SecureRandom();

    /** Returns a fresh URL-safe random token. */
    public String generate() {
        byte[] bytes = new byte[TOKEN_BYTES];
        random.nextBytes(bytes);
        return ENCODER.encodeToString(bytes);
    }
}
