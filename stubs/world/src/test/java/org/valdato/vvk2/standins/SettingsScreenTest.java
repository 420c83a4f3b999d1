/*
 * In order on one launch: each encryption click moves encMode to ON, OFF, then AUTO and saves it,
 * binding hides the bind button, and regenerating keys replaces device.pub and resets status to
 * UNBOUND.
 */
package org.valdato.vvk2.standins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 6 and 7: the settings screen from Mod Menu, and key regeneration. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsScreenTest extends Launched {

    @Test
    @Order(1)
    void encryptionCyclesAndEachPressIsSaved() throws Exception {
        String out = launcher.command("menu");
        assertTrue(out.contains("Не привязан\n"), out);
        assertTrue(out.contains("[Привязать]"), out);
        String label = "Авто";
        for (String[] next : new String[][] {{"Вкл", "ON"}, {"Выкл", "OFF"}, {"Авто", "AUTO"}}) {
            out = launcher.command("click Шифрование: " + label);
            assertTrue(out.contains("[Шифрование: " + next[0] + "]"), out);
            assertEquals(next[1], config().getProperty("encMode"));
            label = next[0];
        }
    }

    @Test
    @Order(2)
    void bindButtonShowsOnlyWhileUnbound() throws Exception {
        launcher.command("key");
        waitForStatus("BOUND");
        String out = launcher.command("menu");
        assertTrue(out.contains("Привязан к «Steve»"), out);
        assertFalse(out.contains("[Привязать]"), out);
    }

    @Test
    @Order(3)
    void regenerationMakesNewKeysAndResetsTheBinding() throws Exception {
        byte[] before = Files.readAllBytes(game.resolve("config/vvkauth/device.pub"));
        launcher.command("click Перегенерировать ключи");
        String out = launcher.command("click Пересоздать ключи");
        assertTrue(out.contains("Готово. Старая привязка сброшена."), out);
        assertFalse(Arrays.equals(before, Files.readAllBytes(game.resolve("config/vvkauth/device.pub"))));
        assertEquals("UNBOUND", config().getProperty("status"));
        assertTrue(launcher.command("click Привязать").startsWith("== Привязка аккаунта =="));
    }
}
