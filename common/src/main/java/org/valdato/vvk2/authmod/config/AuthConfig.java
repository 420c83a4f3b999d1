/*
 * Holds the bound account (status, nickname, server public key) and two user settings (site URL,
 * encryption mode), and round-trips them as java.util.Properties text through save and load. load
 * builds a fresh instance from a Reader and falls back to defaults for missing keys. It replaces a
 * blank or local site URL with the default and reads an unknown encryption mode as AUTO. The
 * server key is held as unpadded Base64url text, so it is written and read verbatim and only
 * decoded when getServerPubkey is called. EncMode.resolve merges the chosen mode with the settings
 * a server advertises.
 */
package org.valdato.vvk2.authmod.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;

import org.valdato.vvk2.authmod.session.ServerSettings;

/**
 * Persisted auth-mod state: the bound account (nickname + server pubkey) and
 * user settings (site URL, encryption mode).
 */
public final class AuthConfig {

    public enum BindStatus { UNBOUND, BOUND }

    public enum EncMode {
        AUTO, ON, OFF;

        /**
         * A null advertised value counts as ServerSettings.empty(). AUTO passes the server's
         * settings through unchanged. ON rebuilds them via ServerSettings.of(true, pub) only when
         * the server supplied a pubkey, else returns empty. OFF always returns empty.
         */
        public ServerSettings resolve(ServerSettings advertised) {
            ServerSettings server = advertised != null ? advertised : ServerSettings.empty();
            return switch (this) {
                case AUTO -> server;
                case ON -> {
                    byte[] pub = server.getPubkey();
                    yield pub != null ? ServerSettings.of(true, pub) : ServerSettings.empty();
                }
                case OFF -> ServerSettings.empty();
            };
        }
    }

    private static final String DEFAULT_SITE_URL = "https://auth-portal.example";

    private BindStatus status = BindStatus.UNBOUND;
    private String boundNick = null;
    private String serverPubkey = null; // base64url-encoded, null when not bound
    private String siteUrl = DEFAULT_SITE_URL;
    private EncMode encMode = EncMode.AUTO;

    public BindStatus getStatus() {
        return status;
    }

    public void setStatus(BindStatus status) {
        this.status = status;
    }

    public String getBoundNick() {
        return boundNick;
    }

    public void setBoundNick(String boundNick) {
        this.boundNick = boundNick;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public EncMode getEncMode() {
        return encMode;
    }

    public void setEncMode(EncMode encMode) {
        // Null maps to AUTO, so save can always call encMode.name().
        this.encMode = encMode == null ? EncMode.AUTO : encMode;
    }

    /** Clears the binding (back to UNBOUND); settings are kept. */
    public void reset() {
        status = BindStatus.UNBOUND;
        boundNick = null;
        serverPubkey = null;
    }

    /** Returns the decoded server pubkey, or null if none stored. */
    public byte[] getServerPubkey() {
        // Decodes the unpadded text written by setServerPubkey; a malformed stored value, for
        // example one edited by hand in the file, makes decode throw IllegalArgumentException.
        return serverPubkey == null ? null : Base64.getUrlDecoder().decode(serverPubkey);
    }

    /** Stores {@code pubkey} (Base64url-encoded), or clears it if null. */
    public void setServerPubkey(byte[] pubkey) {
        serverPubkey = pubkey == null ? null :
            Base64.getUrlEncoder().withoutPadding().encodeToString(pubkey);
    }

    public void save(Writer writer) throws IOException {
        Properties props = new Properties();
        props.setProperty("status", status.name());
        props.setProperty("siteUrl", siteUrl);
        props.setProperty("encMode", encMode.name());
        // Properties rejects null values, so optional fields are written only when set; load then
        // reads the absent keys back as null.
        if (boundNick != null) {
            props.setProperty("boundNick", boundNick);
        }
        if (serverPubkey != null) {
            props.setProperty("serverPubkey", serverPubkey);
        }
        props.store(writer, "VVK2 Auth mod config");
    }

    public static AuthConfig load(Reader reader) throws IOException {
        Properties props = new Properties();
        props.load(reader);
        AuthConfig config = new AuthConfig();
        // An unrecognised status string makes valueOf throw IllegalArgumentException out of load,
        // unlike encMode, which falls back to AUTO.
        config.status = BindStatus.valueOf(
            props.getProperty("status", BindStatus.UNBOUND.name()));
        config.siteUrl = sanitizeSiteUrl(
            props.getProperty("siteUrl", DEFAULT_SITE_URL));
        config.encMode = parseEncMode(props.getProperty("encMode"));
        config.boundNick = props.getProperty("boundNick");
        // Stored without validation; a bad value only surfaces when getServerPubkey decodes it.
        config.serverPubkey = props.getProperty("serverPubkey");
        return config;
    }

    private static EncMode parseEncMode(String value) {
        if (value == null) {
            return EncMode.AUTO;
        }
        try {
            // Case and surrounding spaces are ignored, so " on " yields ON; anything unmatched
            // yields AUTO.
            return EncMode.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return EncMode.AUTO;
        }
    }

    /** Falls back to the default site URL when blank or pointing at the local machine. */
    private static String sanitizeSiteUrl(String url) {
        if (url == null || url.isBlank()) {
            return DEFAULT_SITE_URL;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.contains("localhost") || lower.contains("127.0.0.1")) {
            return DEFAULT_SITE_URL;
        }
        // The caller's original casing is kept; only the comparison used lower case.
        return url;
    }
}
