package org.valdato.vvk2.authmod.session;

import java.util.Base64;

/**
 * The parsed result of {@code GET <siteUrl>/api/settings}.
 *
 * <p>We only need two fields: {@code encryptionEnabled} (server switch) and
 * {@code encServerPubkey} (the server's base64 Ed25519 public key). The JSON is
 * parsed by a tiny tolerant scanner; anything malformed simply
 * yields {@link #empty()} (encryption off).
 */
public final class ServerSettings {
    private final boolean enabled;
    private final byte[] pubkey;

    private ServerSettings(boolean enabled, byte[] pubkey) {
        this.enabled = enabled;
        this.pubkey = pubkey;
    }

    /** Fail-open default: encryption off, no key. */
    public static ServerSettings empty() {
        return new ServerSettings(false, null);
    }

    /** Builds a {@link ServerSettings} from already-decoded parts. */
    public static ServerSettings of(boolean enabled, byte[] pubkey) {
        return new ServerSettings(enabled, pubkey);
    }

    /**
     * Encryption is usable only when the server enables it AND publishes a valid
     * 32-byte sign pubkey. Anything else falls back to plaintext (fail-open).
     */
    public boolean isUsable() {
        return enabled && pubkey != null && pubkey.length == 32;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /** The 32-byte Ed25519 pubkey, or {@code null} when absent/invalid. */
    public byte[] getPubkey() {
        return pubkey == null ? null : pubkey.clone();
    }

    /**
     * Parses the {@code /api/settings} JSON body. Any malformed input yields
     * {@link #empty()} (fail-open / plaintext). The only recognized forms are
     * {@code
     * "encryptionEnabled":true|false} and {@code "encServerPubkey":"<base64>"};
     * other
     * fields are ignored.
     */
    public static ServerSettings parse(String json) {
        if (json == null) {
            return empty();
        }
        // Fail-open: a malformed body yields encryption off.
        try {
            boolean enabled = readBoolean(json, "encryptionEnabled");
            byte[] pubkey = decodeBase64(readString(json, "encServerPubkey"));
            if (pubkey != null && pubkey.length != 32) {
                pubkey = null;
            }
            return new ServerSettings(enabled, pubkey);
        } catch (RuntimeException malformed) {
            return empty();
        }
    }

    /** Reads a top-level {@code "name": true|false}. Returns false if absent or false. */
    private static boolean readBoolean(String json, String name) {
        int idx = findValueStart(json, name);
        if (idx < 0) {
            return false;
        }
        return json.startsWith("true", idx);
    }

    /** Reads a top-level {@code "name": "string"}. Returns null if absent/non-string. */
    private static String readString(String json, String name) {
        int idx = findValueStart(json, name);
        if (idx < 0) {
            return null;
        }
        if (json.charAt(idx) != '"') {
            return null;
        }
        int end = json.indexOf('"', idx + 1);
        if (end < 0) {
            return null;
        }
        return json.substring(idx + 1, end);
    }

    /**
     * Locates the first character of the value for {@code "name"}: finds
     * {@code "name"}, then the
     * {@code :}, then skips whitespace. Returns {@code -1} if not found.
     */
    private static int findValueStart(String json, String name) {
        String key = "\"" + name + "\"";
        int keyIdx = json.indexOf(key);
        if (keyIdx < 0) {
            return -1;
        }
        int colon = json.indexOf(':', keyIdx + key.length());
        if (colon < 0) {
            return -1;
        }
        int i = colon + 1;
        while (i < json.length() && Character.isWhitespace(json.charAt(i))) {
            i++;
        }
        return i < json.length() ? i : -1;
    }

    /** Base64-decodes (standard, then URL-safe alphabet); null on any failure. */
    private static byte[] decodeBase64(String b64) {
        if (b64 == null || b64.isEmpty()) {
            return null;
        }
        try {
            return Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException ignored) {
            try {
                return Base64.getUrlDecoder().decode(b64);
            } catch (IllegalArgumentException ignored2) {
                return null;
            }
        }
    }
}
