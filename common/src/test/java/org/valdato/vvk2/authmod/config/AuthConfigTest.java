/*
 * Tests AuthConfig in two ways. A config saved through AuthManager must read back the same through
 * a second manager on the same directory. AuthConfig.load must fall back to defaults for blank or
 * loopback site URLs, unknown encMode values and missing keys. The last test checks how EncMode
 * turns ServerSettings into usable or unusable encryption.
 */
package org.valdato.vvk2.authmod.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valdato.vvk2.authmod.AuthManager;
import org.valdato.vvk2.authmod.config.AuthConfig.EncMode;
import org.valdato.vvk2.authmod.session.ServerSettings;

class AuthConfigTest {

    @TempDir
    Path dir;

    @Test
    void savedConfigLoadsBackThroughTheManager() throws Exception {
        byte[] serverKey = new byte[32];
        serverKey[5] = 42;
        AuthManager manager = AuthManager.create(dir);
        AuthConfig config = manager.getConfig();
        config.setStatus(AuthConfig.BindStatus.BOUND);
        config.setBoundNick("Steve");
        config.setServerPubkey(serverKey);
        config.setSiteUrl("https://mc.example.net");
        config.setEncMode(EncMode.OFF);
        manager.saveConfig();

        // A second create on the same directory can only get these values from the file saveConfig
        // wrote, not from the first manager's memory.
        AuthConfig loaded = AuthManager.create(dir).getConfig();
        assertEquals(AuthConfig.BindStatus.BOUND, loaded.getStatus());
        assertEquals("Steve", loaded.getBoundNick());
        assertArrayEquals(serverKey, loaded.getServerPubkey());
        assertEquals("https://mc.example.net", loaded.getSiteUrl());
        assertEquals(EncMode.OFF, loaded.getEncMode());
    }

    @Test
    void blankOrLocalSiteUrlAndUnknownEncModeFallBack() throws Exception {
        String defaultUrl = new AuthConfig().getSiteUrl();
        assertEquals(defaultUrl, AuthConfig.load(new StringReader("siteUrl=  \n")).getSiteUrl());
        assertEquals(defaultUrl, AuthConfig.load(new StringReader("siteUrl=http://LocalHost:8080\n")).getSiteUrl());
        assertEquals(defaultUrl, AuthConfig.load(new StringReader("siteUrl=http://127.0.0.1:8080\n")).getSiteUrl());
        assertEquals("http://127.0.0.2:8085",
                AuthConfig.load(new StringReader("siteUrl=http://127.0.0.2:8085\n")).getSiteUrl());

        // An unknown value falls back to AUTO, while a lowercase "on" with spaces around it still
        // gives ON.
        assertEquals(EncMode.AUTO, AuthConfig.load(new StringReader("encMode=sometimes\n")).getEncMode());
        assertEquals(EncMode.ON, AuthConfig.load(new StringReader("encMode= on \n")).getEncMode());
        // An empty reader gives every default: AUTO, UNBOUND and no server key.
        AuthConfig empty = AuthConfig.load(new StringReader(""));
        assertEquals(EncMode.AUTO, empty.getEncMode());
        assertEquals(AuthConfig.BindStatus.UNBOUND, empty.getStatus());
        assertNull(empty.getServerPubkey());
    }

    @Test
    void encModeResolvesTheAdvertisedSettings() {
        byte[] key = new byte[32];
        ServerSettings off = ServerSettings.of(false, key);

        // AUTO follows the settings' flag. ON ignores a false flag but still needs a key, since
        // empty settings stay unusable. OFF stays off even with the flag and a key. AUTO with null
        // settings is unusable rather than failing.
        assertFalse(EncMode.AUTO.resolve(off).isUsable());
        assertTrue(EncMode.AUTO.resolve(ServerSettings.of(true, key)).isUsable());
        // ON turns encryption on whenever the site publishes a key.
        assertTrue(EncMode.ON.resolve(off).isUsable());
        assertFalse(EncMode.ON.resolve(ServerSettings.empty()).isUsable());
        assertFalse(EncMode.OFF.resolve(ServerSettings.of(true, key)).isUsable());
        assertFalse(EncMode.AUTO.resolve(null).isUsable());
    }
}
