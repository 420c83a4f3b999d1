/*
 * Without a launch, writes a config pointing at a fresh SiteStandIn, then checks that a signed
 * challenge gets a 32-byte response, a one-bit forgery gets null, and a 16-byte key, unlike a
 * 15-byte one, turns encryption on.
 */
package org.valdato.vvk2.standins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.crypto.Ed25519Keys;
import org.valdato.vvk2.authmod.neoforge.LoginEncryptionHandler;

/** Job 11: the NeoForge login core's public calls. */
class LoginEncryptionHandlerTest {

    @TempDir
    Path game;

    @Test
    void signedChallengeGetsTheResponseAndTheKeySwitchesEncryptionOn() throws Exception {
        KeyPair serverKey = Ed25519Keys.generateKeyPair();
        URI siteUrl = URI.create(Launched.freeSiteUrl());
        Path config = game.resolve("config/vvkauth/config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "siteUrl=" + siteUrl + "\n");
        try (SiteStandIn site = new SiteStandIn(new InetSocketAddress(siteUrl.getHost(), siteUrl.getPort()),
                Ed25519Keys.encodePublicKey(serverKey.getPublic()), game.resolve("site-stand-in"))) {
            GameServerStandIn server = new GameServerStandIn(serverKey, site::boundKey);
            AuthMod.init(game.resolve("config"));
            Launched.awaitSettings(true);

            byte[] response = LoginEncryptionHandler.handleLogin(server.loginChallenge());
            assertEquals(32, response.length);
            byte[] forged = server.loginChallenge();
            forged[100] ^= 1;
            assertNull(LoginEncryptionHandler.handleLogin(forged));
        }

        Connection connection = new Connection();
        ClientHandshakePacketListenerImpl listener = new ClientHandshakePacketListenerImpl(connection);
        assertFalse(LoginEncryptionHandler.enableEncryption(listener, new byte[15]));
        assertFalse(connection.isEncrypted());
        assertTrue(LoginEncryptionHandler.enableEncryption(listener, new byte[16]));
        assertTrue(connection.isEncrypted());
    }
}
