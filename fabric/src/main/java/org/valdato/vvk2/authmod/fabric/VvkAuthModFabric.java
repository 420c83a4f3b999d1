package org.valdato.vvk2.authmod.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;

import org.valdato.vvk2.authmod.AuthManager;
import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.BindKeyHandler;
import org.valdato.vvk2.authmod.BindScreenOpener;
import org.valdato.vvk2.authmod.ServerTracker;

/**
 * Fabric entry point. Registers the payload channel, the key mapping and the per-tick handlers
 * ({@link BindKeyHandler}/{@link ServerTracker}/{@link BindScreenOpener}), then the login-query receiver.
 */
public final class VvkAuthModFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        AuthMod.init(FabricLoader.getInstance().getConfigDir());
        AuthManager authManager = AuthMod.getInstance();
        if (authManager != null) {
            AuthChannelHandler.registerChannels(authManager);
            KeyMapping bindKey = BindKeyHandler.createBindKeyMapping();
            KeyMappingHelper.registerKeyMapping(bindKey);
            // Runs the bind key, the server tracker and the bind prompt at the end of every client tick.
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                BindKeyHandler.handleBindKey(bindKey, authManager);
                ServerTracker.updateServer(authManager);
                BindScreenOpener.showBindPromptIfNeeded(authManager);
            });
        }
        EncryptionLoginHandler.register();
    }
}
