package org.valdato.vvk2.standins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;
import org.valdato.vvk2.authmod.AuthMod;

/**
 * One launch of the mod for a whole test class, with the site on a free port of 127.0.0.2. The
 * mod keeps per-launch state, so each test class runs in a JVM of its own.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class Launched {

    Path game;
    Launcher launcher;

    /** The loader to start on. */
    String loader() {
        return "fabric";
    }

    @BeforeAll
    void start(@TempDir Path game) throws Exception {
        this.game = game;
        launcher = Launcher.start(loader(), "Steve", game, freeSiteUrl());
    }

    @AfterAll
    void stop() {
        launcher.close();
    }

    static String freeSiteUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.2"))) {
            return "http://127.0.0.2:" + socket.getLocalPort();
        }
    }

    /** Types "wait" until the screen shows {@code text}; returns that output. */
    String waitFor(String text) throws Exception {
        String out = "";
        for (int i = 0; i < 20 && !out.contains(text); i++) {
            out = launcher.command("wait");
        }
        assertTrue(out.contains(text), out);
        return out;
    }

    /** Types "wait" until config.properties says {@code status}. */
    Properties waitForStatus(String status) throws Exception {
        for (int i = 0; i < 20 && !status.equals(config().getProperty("status")); i++) {
            launcher.command("wait");
        }
        Properties config = config();
        assertEquals(status, config.getProperty("status"));
        return config;
    }

    Properties config() throws Exception {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(game.resolve("config/vvkauth/config.properties"))) {
            props.load(reader);
        }
        return props;
    }

    /** Waits until the mod's fetched settings are usable, or not. */
    static void awaitSettings(boolean usable) throws InterruptedException {
        for (int i = 0; i < 150 && AuthMod.getInstance().getSettings().isUsable() != usable; i++) {
            Thread.sleep(100);
        }
        assertEquals(usable, AuthMod.getInstance().getSettings().isUsable());
    }
}
