package org.valdato.vvk2.authmod.session;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Fetches {@code <siteUrl>/api/settings} asynchronously and parses it into
 * {@link ServerSettings}, using the Java HTTP client's {@code sendAsync} with a
 * short connect/request timeout.
 *
 * <p>The returned future never completes exceptionally — any network failure,
 * non-2xx response, or malformed body yields {@link ServerSettings#empty()}
 * (encryption off, fail-open).
 */
public final class SettingsFetcher {
    /** Bounded so a slow/unreachable site can't stall the request indefinitely. */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(8);

    private SettingsFetcher() {
    }

    /**
     * Asynchronously GETs {@code <siteUrl>/api/settings} and parses the JSON into
     * {@link ServerSettings}. Never completes exceptionally (fail-open to empty).
     *
     * @param siteUrl the site base URL; a single trailing slash is stripped
     */
    public static CompletableFuture<ServerSettings> fetchSettings(String siteUrl) {
        final URI uri;
        try {
            String base = normalizeBaseUrl(siteUrl);
            uri = URI.create(base + "/api/settings");
        } catch (RuntimeException bad) {
            return CompletableFuture.completedFuture(ServerSettings.empty());
        }

        final HttpClient client;
        try {
            client = HttpClient.newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build();
        } catch (RuntimeException bad) {
            return CompletableFuture.completedFuture(ServerSettings.empty());
        }
        final HttpRequest request;
        try {
            request = HttpRequest.newBuilder(uri)
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
        } catch (RuntimeException bad) {
            return CompletableFuture.completedFuture(ServerSettings.empty());
        }

        try {
            return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        int status = response.statusCode();
                        if (status / 100 != 2) {
                            return ServerSettings.empty();
                        }
                        return ServerSettings.parse(response.body());
                    })
                    // Any I/O or timeout failure => fail-open, encryption off.
                    .exceptionally(thrown -> ServerSettings.empty());
        } catch (RuntimeException bad) {
            return CompletableFuture.completedFuture(ServerSettings.empty());
        }
    }

    /** Strips a single trailing slash so the path appended below is well-formed. */
    private static String normalizeBaseUrl(String siteUrl) {
        if (siteUrl == null) {
            return "";
        }
        return siteUrl.endsWith("/") ? siteUrl.substring(0, siteUrl.length() - 1) : siteUrl;
    }
}
