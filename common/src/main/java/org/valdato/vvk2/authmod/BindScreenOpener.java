package org.valdato.vvk2.authmod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.valdato.vvk2.authmod.config.AuthConfig;

/**
 * Decides when to auto-open {@link BindScreen}: once per game launch, only from the Main Menu, and
 * only when no account is bound.
 */
public final class BindScreenOpener {

    /**
     * Set only when the screen is actually shown, so calls made before the Title Screen appears
     * keep retrying. It is never reset, which limits the prompt to once per launch.
     */
    private static boolean screenOpened = false;

    private BindScreenOpener() {}

    /**
     * Show the bind prompt if needed.
     */
    public static void showBindPromptIfNeeded(AuthManager auth) {
        if (auth == null || screenOpened) {
            return;
        }

        AuthConfig.BindStatus status = auth.getStatus();
        if (status == AuthConfig.BindStatus.BOUND) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Screen currentScreen = mc.gui.screen();

        // Any other screen, including an in-game one, is skipped and the check runs again on the
        // next call.
        if (currentScreen instanceof TitleScreen) {
            screenOpened = true;
            mc.setScreenAndShow(new BindScreen(auth, currentScreen));
        }
    }
}
