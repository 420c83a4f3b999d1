/*
 * Checks the Fabric start: owner-only device key, 32-byte public key, unbound status, bind key
 * mapping, usable settings, and the title-screen prompt.
 */
package org.valdato.vvk2.standins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.valdato.vvk2.authmod.BindKeyHandler;

/** Jobs 1 and 3: the Fabric start, and the bind prompt on the title screen. */
class FabricStartTest extends Launched {

    @Test
    void startWritesConfigAndKeysAndFetchesTheSettings() throws Exception {
        Path dir = game.resolve("config/vvkauth");
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("device.key"))));
        assertEquals(32, Files.size(dir.resolve("device.pub")));
        assertEquals("UNBOUND", config().getProperty("status"));
        assertNotNull(Minecraft.getInstance().keyMapping(BindKeyHandler.BIND_KEY_NAME));
        awaitSettings(true);
    }

    @Test
    void bindPromptOpensOnceOnTheTitleScreen() throws Exception {
        assertTrue(launcher.screen().startsWith("== Привязка аккаунта =="), launcher.screen());
        assertTrue(launcher.command("click Пропустить").startsWith("== Minecraft =="));
        // Further ticks on the title screen leave it there.
        assertTrue(launcher.command("leave").startsWith("== Minecraft =="));
    }
}
