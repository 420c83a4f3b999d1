/*
 * Checks that a site nick mismatch leaves the device unbound and that a retry, after "site ok",
 * binds it.
 */
package org.valdato.vvk2.standins;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.valdato.vvk2.authmod.AuthMod;

/** Job 4: binding from BindScreen through the browser and the site. */
class BindScreenTest extends Launched {

    @Test
    void mismatchLeavesTheDeviceUnboundAndRetryBindsIt() throws Exception {
        launcher.command("site account Alex");
        launcher.command("click Привязать");
        String out = waitFor("Ник не совпадает.");
        assertTrue(out.contains("В игре ты «Steve», а на сайте залогинен как «Alex»."), out);
        assertTrue(out.contains("[Повторить]\n  [Закрыть]"), out);
        assertEquals("UNBOUND", config().getProperty("status"));

        launcher.command("site ok");
        launcher.command("click Повторить");
        waitFor("✓ Привязано к Steve!");
        Properties config = config();
        assertEquals("BOUND", config.getProperty("status"));
        assertEquals("Steve", config.getProperty("boundNick"));
        awaitSettings(true);
        assertArrayEquals(AuthMod.getInstance().getSettings().getPubkey(),
                Base64.getUrlDecoder().decode(config.getProperty("serverPubkey")));
    }
}
