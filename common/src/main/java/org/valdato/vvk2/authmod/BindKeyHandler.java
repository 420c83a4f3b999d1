package org.valdato.vvk2.authmod;

import com.mojang.blaze3d.platform.InputConstants;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.valdato.vvk2.authmod.pairing.AuthFlow.BindError;

/** Creates the keybind (default B) that starts the device binding flow, and handles its presses. */
public final class BindKeyHandler {

    public static final String BIND_KEY_NAME = "key.vvkauth.bind";

    /** Set while a bind started by the key is pending. */
    private static final AtomicBoolean BIND_PENDING = new AtomicBoolean();

    private BindKeyHandler() {}

    public static KeyMapping createBindKeyMapping() {
        // The name is also the translation key. B is only the default, and the player can rebind
        // it.
        return new KeyMapping(
                BIND_KEY_NAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, createKeyCategory());
    }

    public static void handleBindKey(KeyMapping keyMapping, AuthManager authManager) {
        // Drains every queued press. Only a press while no bind is pending starts a bind thread.
        while (keyMapping.consumeClick()) {
            if (!BIND_PENDING.compareAndSet(false, true)) {
                continue;
            }
            Thread t =
                    new Thread(
                            () -> {
                                AuthMod.LOG.info("device binding started (opening browser)…");
                                // Longer than the screen's 180 s wait. The outcome here is only
                                // logged and not shown to the player.
                                var result = authManager.bind(Duration.ofMinutes(5));
                                if (result.getError() == BindError.NICK_MISMATCH) {
                                    AuthMod.LOG.info(
                                            "device binding outcome: {} (site account: {})",
                                            result.getError(),
                                            result.getSiteNickname());
                                } else {
                                    AuthMod.LOG.info("device binding outcome: {}", result.getError());
                                }
                                // AuthFlow.bind returns every failure as a result, so this is
                                // reached and the key works again.
                                BIND_PENDING.set(false);
                            },
                            "vvk-bind");
            // Daemon, so a pending bind does not block exit.
            t.setDaemon(true);
            t.start();
        }
    }

    private static KeyMapping.Category createKeyCategory() {
        // If registering the custom category throws, the keybind still works under MISC.
        try {
            Identifier categoryId = Identifier.fromNamespaceAndPath("vvkauth", "auth");
            return KeyMapping.Category.register(categoryId);
        } catch (RuntimeException e) {
            AuthMod.LOG.warn(
                    "custom keybind category unavailable ({}); using MISC", e.toString());
            return KeyMapping.Category.MISC;
        }
    }
}
