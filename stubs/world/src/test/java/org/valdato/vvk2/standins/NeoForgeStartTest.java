package org.valdato.vvk2.standins;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 2, 5 and 9 on NeoForge: the start, binding by key, and the answer to the server's challenge. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NeoForgeStartTest extends Launched {

    @Override
    String loader() {
        return "neoforge";
    }

    @Test
    @Order(1)
    void configScreenFactoryIsRegistered() throws Exception {
        String out = launcher.command("menu");
        assertTrue(out.startsWith("== VVK2 — настройки =="), out);
        assertTrue(out.contains("Не привязан"), out);
        assertTrue(launcher.command("click Готово").startsWith("== Привязка аккаунта =="));
    }

    @Test
    @Order(2)
    void bindKeyBindsInTheBackground() throws Exception {
        launcher.command("key");
        waitForStatus("BOUND");
    }

    @Test
    @Order(3)
    void boundDeviceAnswersTheChallenge() throws Exception {
        String out = launcher.command("join play.example.net");
        // The NeoForge login transport isn't wired: the connection stays plaintext.
        assertTrue(out.contains("vvk:enc: query declined\nencryption: off"), out);
        assertTrue(out.contains("vvk:auth: proof of 96 bytes: accepted"), out);
    }
}
