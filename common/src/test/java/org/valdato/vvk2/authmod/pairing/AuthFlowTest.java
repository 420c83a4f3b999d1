/*
 * Drives AuthFlow.bind end to end against a real LoopbackServer. The link opener plays both
 * browser and site: it parses the link's query and sends the callback over HTTP. Only an ok
 * callback may write BOUND, the nick and the server key, and it must trigger exactly one save.
 * Mismatch, denied, timeout and a failing opener must map to their BindError and leave the config
 * untouched. The loopback port must be closed after each bind that gets that far.
 */
package org.valdato.vvk2.authmod.pairing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valdato.vvk2.authmod.config.AuthConfig;
import org.valdato.vvk2.authmod.crypto.DeviceKeyStore;
import org.valdato.vvk2.authmod.pairing.AuthFlow.BindError;
import org.valdato.vvk2.authmod.pairing.AuthFlow.BindResult;

class AuthFlowTest {

    private static final byte[] SERVER_KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path dir;

    private DeviceKeyStore keys;
    private AuthConfig config;
    /**
     * Counts calls of AuthFlow's save callback; any bind other than OK must leave it at 0.
     */
    private final AtomicInteger saves = new AtomicInteger();
    /** The query of the last link the opener got. */
    private Map<String, String> link;

    @BeforeEach
    void setUp() throws Exception {
        // The keys must exist before any bind, because bind puts keyStore.getPublicKey() into the
        // link.
        keys = new DeviceKeyStore(dir);
        keys.ensureKeys();
        config = new AuthConfig();
    }

    private BindResult bind(Callback opener, Duration timeout) {
        // Each call builds a new AuthFlow on the same config and counter, so several binds in one
        // test all see the same state.
        AuthFlow flow = new AuthFlow(keys, config, new TokenGenerator(), opener, saves::incrementAndGet);
        return flow.bind(timeout, "Steve", "https://site.example/");
    }

    /** Answers the link as the site would: the callback to the loopback server with {@code answer}. */
    private Callback site(String answer) {
        // Echoes the link's state back and appends answer, e.g. redirect?state=S&status=denied.
        return url -> {
            link = query(URI.create(url).getRawQuery());
            String callback = link.get("redirect") + "?state=" + link.get("state") + "&" + answer;
            // The send is synchronous, so the callback reaches the loopback before the opener
            // returns, and so before bind calls awaitResult.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(callback)).build(),
                    HttpResponse.BodyHandlers.discarding());
        };
    }

    @Test
    void okSavesTheBindingFromTheCallback() {
        // Unpadded URL-safe Base64: the 32 ASCII bytes of SERVER_KEY become 43 characters.
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(SERVER_KEY);
        BindResult result = bind(site("status=ok&serverpubkey=" + key + "&nick=Steve"), Duration.ofSeconds(10));

        assertEquals(BindError.BOUND, result.getError());
        assertEquals(AuthConfig.BindStatus.BOUND, config.getStatus());
        assertEquals("Steve", config.getBoundNick());
        assertArrayEquals(SERVER_KEY, config.getServerPubkey());
        // Exactly one save, from the OK branch after the three setters.
        assertEquals(1, saves.get());
        // The site got this device's key and the player's name.
        assertArrayEquals(keys.getPublicKey(), Base64.getUrlDecoder().decode(link.get("pubkey")));
        assertEquals("Steve", link.get("mcname"));
        assertLoopbackClosed();
    }

    @Test
    void everyOtherOutcomeLeavesTheConfigUnbound() {
        BindResult mismatch = bind(site("status=nick_mismatch&expected=Alex"), Duration.ofSeconds(10));
        assertEquals(BindError.NICK_MISMATCH, mismatch.getError());
        assertEquals("Alex", mismatch.getSiteNickname());
        assertLoopbackClosed();

        assertEquals(BindError.DENIED, bind(site("status=denied"), Duration.ofSeconds(10)).getError());
        assertLoopbackClosed();

        // This opener records the link but never calls back, so the 300 ms wait runs out and bind
        // maps the timeout to TIMEOUT.
        BindResult timeout = bind(url -> link = query(URI.create(url).getRawQuery()), Duration.ofMillis(300));
        assertEquals(BindError.TIMEOUT, timeout.getError());
        assertLoopbackClosed();

        // The opener's IOException falls into bind's catch-all Exception branch, giving ERROR with
        // no site nickname.
        BindResult failed = bind(url -> {
            throw new IOException("no browser");
        }, Duration.ofSeconds(10));
        assertEquals(BindError.ERROR, failed.getError());
        assertNull(failed.getSiteNickname());

        // After four non-OK binds on one config, nothing has been written and the save callback
        // never ran.
        assertEquals(AuthConfig.BindStatus.UNBOUND, config.getStatus());
        assertNull(config.getBoundNick());
        assertNull(config.getServerPubkey());
        assertEquals(0, saves.get());
    }

    private void assertLoopbackClosed() {
        URI redirect = URI.create(link.get("redirect"));
        // Connecting to the redirect's host and port must fail, which shows that bind's
        // try-with-resources closed the server.
        assertThrows(IOException.class, () -> new Socket(redirect.getHost(), redirect.getPort()).close());
    }

    /**
     * Splits a raw query on & and URL-decodes each value, leaving keys raw; every pair must
     * contain =.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
