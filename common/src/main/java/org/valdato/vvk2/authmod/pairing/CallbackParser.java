package org.valdato.vvk2.authmod.pairing;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Разбор query {@code GET /callback} от страницы {@code /link} (loopback-сценарий).
 *
 * <p>Контракт — {@code state=…&status=ok&serverpubkey=…&nick=…} при успехе,
 * {@code status=denied} при отказе, {@code status=nick_mismatch&expected=…} при расхождении
 * ников.
 *
 * <p>Парсинг независим от HTTP — это чистая функция {@code (String query, String expectedState)
 * → PairingResult}.
 *
 * <p>Анти-CSRF: {@code state} сверяется с {@code expectedState} через
 * {@link MessageDigest#isEqual(byte[], byte[])} — сравнение за постоянное время. Несовпадение
 * прерывает разбор исключением.
 */
public final class CallbackParser {

    private CallbackParser() {
    }

    /**
     * Проверить {@code query} callback'а против {@code expectedState} и вернуть {@link PairingResult}.
     *
     * @param query         raw query-строка колбэка (без ведущего {@code ?})
     * @param expectedState ожидаемый {@code state} для этой сессии
     * @return {@link PairingResult} с одним из трёх {@link PairingResult.Outcome}
     * @throws CallbackException при невалидном {@code state}, неизвестном {@code status},
     *                           отсутствующих полях или битом {@code serverpubkey}
     */
    public static PairingResult parse(String query, String expectedState) throws CallbackException {
        // A null or empty query yields an empty map, which then fails with "missing state".
        Map<String, String> params = parseQuery(query);

        String state = params.get("state");
        if (state == null) throw new CallbackException("missing state");
        // State is checked before status is read, so even a denial is accepted only for this
        // session.
        if (!stateMatches(state, expectedState)) throw new CallbackException("state mismatch");

        String status = params.get("status");
        // Status values are compared case-sensitively. A missing status falls through to "unknown
        // status: null".
        if ("denied".equals(status)) {
            return new PairingResult(PairingResult.Outcome.DENIED, null, null, null);
        }
        if ("nick_mismatch".equals(status)) {
            String expected = params.get("expected");
            if (expected == null || expected.isEmpty()) throw new CallbackException("missing expected");
            return new PairingResult(PairingResult.Outcome.NICK_MISMATCH, null, null, expected);
        }
        if (!"ok".equals(status)) {
            throw new CallbackException("unknown status: " + status);
        }

        String pubkeyB64 = params.get("serverpubkey");
        if (pubkeyB64 == null) throw new CallbackException("missing serverpubkey");
        byte[] pubkey = decodeBase64(pubkeyB64);
        // Length is checked after decoding, so both padded and unpadded forms of a 32-byte key
        // pass.
        if (pubkey.length != 32) throw new CallbackException("serverpubkey must be 32 bytes, got " + pubkey.length);

        String nick = params.get("nick");
        if (nick == null || nick.isEmpty()) throw new CallbackException("missing nick");

        return new PairingResult(PairingResult.Outcome.OK, nick, pubkey, null);
    }

    /** Разбирает query в {@link Map}; ключи и значения декодируются в UTF-8, первый ключ побеждает. */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        // Pairs with no '=' are skipped, and "a=" gives an empty value. A value may itself contain
        // '=', since only the first one splits.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String k = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            // The first occurrence wins, so a duplicate state appended later cannot replace the
            // earlier one.
            map.putIfAbsent(k, v);
        }
        return map;
    }

    private static byte[] decodeBase64(String s) throws CallbackException {
        String url = s.replace('+', '-').replace('/', '_');
        // Padding is counted on the length including any '=' already present. A 43-char key gives
        // pad 1, so one '=' is added. A 44-char key ending in '=' gives pad 0 and its '=' is
        // stripped, which the decoder accepts.
        int pad = (4 - url.length() % 4) % 4;
        // Принимаем и стандартный, и URL-safe алфавит; входящий паддинг отбрасывается
        // и дописывается заново.
        String stripped = url.replace("=", "") + "====".substring(0, pad);
        try {
            return Base64.getUrlDecoder().decode(stripped);
        } catch (IllegalArgumentException e) {
            throw new CallbackException("bad base64 serverpubkey");
        }
    }

    /** Сравнение {@code state} за постоянное время. */
    private static boolean stateMatches(String actual, String expected) {
        // Also returns false when the byte lengths differ.
        return MessageDigest.isEqual(
                actual.getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8));
    }

    /** Ошибка разбора callback'а (формат или базовая валидация). */
    public static final class CallbackException extends Exception {
        public CallbackException(String message) {
            super(message);
        }
    }
}
