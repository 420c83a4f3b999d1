package org.valdato.vvk2.authmod.fabric;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import org.valdato.vvk2.authmod.AuthConfig;
import org.valdato.vvk2.authmod.AuthConfigScreen;

/** Mod Menu hook — exposes {@link AuthConfigScreen}. */
public final class VvkModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> new AuthConfigScreen(AuthConfig.session(), parent);
    }
}
