/*
 * Turns a host string into an https URL only when it is SITE_HOST or a subdomain of it, and
 * otherwise returns the caller's fallback URL unchanged.
 */
package org.valdato.vvk2.authmod.pairing;

import java.util.Locale;

public final class SiteUrls {
    private static final String SITE_HOST = "auth-portal.example";
    private static final String SITE_SUFFIX = ".auth-portal.example";

    private SiteUrls() {}

    public static String hostOrFallback(String host, String fallbackUrl) {
        String normalized = normalizeHost(host);
        // For example, " Play.SITE_HOST:443 " normalizes to "play.SITE_HOST" and passes. A host
        // that merely ends in the same letters without the dot falls back.
        if (normalized != null && (normalized.equals(SITE_HOST) || normalized.endsWith(SITE_SUFFIX))) {
            return "https://" + normalized;
        }
        return fallbackUrl;
    }

    /** Trims and lower-cases the host and strips any ":port" part; null when nothing is left. */
    private static String normalizeHost(String host) {
        if (host == null) {
            return null;
        }
        String value = host.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) {
            return null;
        }
        // Cuts at the first colon, so "host:25565" becomes "host".
        int port = value.indexOf(':');
        if (port >= 0) {
            value = value.substring(0, port).trim();
        }
        return value.isEmpty() ? null : value;
    }
}
