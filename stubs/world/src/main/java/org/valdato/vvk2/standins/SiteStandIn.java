/*
 * Stand-in for the auth site, which can't be had here: a JDK HttpServer on the address a setting
 * gives. It publishes the game server's key at /api/settings, and its /link page answers the mod's
 * loopback server as a player confirming on the site would, recording the bound device keys in
 * {@code bindings.properties} (nick → device key) in its state folder, so they outlast a restart.
 */
package org.valdato.vvk2.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SiteStandIn implements AutoCloseable {

    private final HttpServer server;
    private final byte[] serverPubkey;
    private final Path bindingsFile;
    private final Properties bindings = new Properties();

    private volatile boolean deny;
    /** The account signed in on the site; null means the player's own name. */
    private volatile String account;

    /** @param stateDir the folder that keeps the site's bindings across starts */
    public SiteStandIn(InetSocketAddress address, byte[] serverPubkey, Path stateDir) throws IOException {
        this.serverPubkey = serverPubkey.clone();
        bindingsFile = stateDir.resolve("bindings.properties");
        if (Files.exists(bindingsFile)) {
            try (Reader in = Files.newBufferedReader(bindingsFile, StandardCharsets.UTF_8)) {
                bindings.load(in);
            }
        }
        server = HttpServer.create(address, 0);
        server.createContext("/api/settings", this::settings);
        server.createContext("/link", this::link);
        server.start();
    }

    /** The next links are confirmed by the player's own account. */
    public void answerOk() {
        deny = false;
        account = null;
    }

    /** The next links are denied. */
    public void deny() {
        deny = true;
    }

    /** The site is signed in as {@code account} for the next links. */
    public void signInAs(String account) {
        deny = false;
        this.account = account;
    }

    /** The device key the site bound to {@code nick}, or null. */
    public byte[] boundKey(String nick) {
        String key = bindings.getProperty(nick);
        return key == null ? null : Base64.getDecoder().decode(key);
    }

    private synchronized void bind(String nick, byte[] deviceKey) {
        bindings.setProperty(nick, Base64.getEncoder().encodeToString(deviceKey));
        try {
            Files.createDirectories(bindingsFile.getParent());
            try (Writer out = Files.newBufferedWriter(bindingsFile, StandardCharsets.UTF_8)) {
                bindings.store(out, "nick = device key, bound by the site stand-in");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void settings(HttpExchange exchange) throws IOException {
        String json = "{\"encryptionEnabled\":true,\"encServerPubkey\":\""
                + Base64.getEncoder().encodeToString(serverPubkey) + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void link(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String pubkey = query.get("pubkey");
        String state = query.get("state");
        String redirect = query.get("redirect");
        String mcname = query.get("mcname");
        if (pubkey == null || state == null || redirect == null || mcname == null) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        String signedIn = account == null ? mcname : account;
        String answer;
        if (deny) {
            answer = "status=denied";
        } else if (!signedIn.equals(mcname)) {
            answer = "status=nick_mismatch&expected=" + encode(signedIn);
        } else {
            bind(mcname, Base64.getUrlDecoder().decode(pubkey));
            answer = "status=ok&serverpubkey="
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(serverPubkey)
                    + "&nick=" + encode(mcname);
        }
        exchange.getResponseHeaders().add("Location", redirect + "?state=" + encode(state) + "&" + answer);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
