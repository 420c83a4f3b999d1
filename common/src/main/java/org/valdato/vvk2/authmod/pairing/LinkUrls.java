package org.valdato.vvk2.authmod.pairing;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Сборка URL страницы {@code /link} сайта для сценария привязки устройства.
 *
 * <p>Query-параметры: {@code pubkey} (URL-safe Base64 без паддинга), {@code state},
 * {@code redirect} (loopback-URL клиента на {@code 127.0.0.1}), {@code mcname}.
 */
public final class LinkUrls {

    private LinkUrls() {
    }

    /**
     * Собирает URL привязки.
     *
     * @param siteBase       базовый URL сайта (завершающий {@code /} отбрасывается)
     * @param pubkey         публичный ключ устройства
     * @param state          {@code state} сессии привязки
     * @param port           порт loopback-листенера на {@code 127.0.0.1}
     * @param nick           MC-ник игрока
     * @return полный URL {@code /link?...}, готовый к открытию в браузере
     */
    public static String buildLinkUrl(String siteBase, byte[] pubkey, String state, int port, String nick) {
        String base = siteBase.endsWith("/") ? siteBase.substring(0, siteBase.length() - 1) : siteBase;
        // URL-safe Base64 without padding needs no percent-encoding. A 32-byte key becomes 43
        // characters.
        String pubkeyB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(pubkey);
        String redirect = "http://127.0.0.1:" + port + "/callback";
        // The redirect is percent-encoded so that its ':' and '/' stay inside the redirect value.
        return base + "/link?pubkey=" + pubkeyB64
                + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)
                + "&redirect=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8)
                + "&mcname=" + URLEncoder.encode(nick, StandardCharsets.UTF_8);
    }
}
