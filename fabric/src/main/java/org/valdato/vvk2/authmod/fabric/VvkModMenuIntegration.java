/*
 * Gives Mod Menu a factory that opens the settings screen and returns to the screen it was opened
 * from.
 */
package org.valdato.vvk2.authmod.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.SettingsScreen;

/** Mod Menu hook — exposes {@link SettingsScreen}. */
public final class VvkModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The instance is looked up each time a screen is built, not when the factory is created.
        return parent -> new SettingsScreen(AuthMod.getInstance(), parent);
    }
}
