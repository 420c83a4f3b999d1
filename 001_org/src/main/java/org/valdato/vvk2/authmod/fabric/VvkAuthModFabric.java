package org.valdato.vvk2.authmod.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;

import org.valdato.vvk2.authmod.AuthConfig;
import org.valdato.vvk2.authmod.AuthSession;
import org.valdato.vvk2.authmod.KeyBindingHandler;
import org.valdato.vvk2.authmod.SyncHandler;
import org.valdato.vvk2.authmod.TickHandler;

/**
 * Fabric entry point. Registers the payload channel, the key mapping and the per-tick handlers
 * ({@link KeyBindingHandler}/{@link SyncHandler}/{@link TickHandler}), then the login-query receiver.
 */
public final class VvkAuthModFabric implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        AuthConfig.init(FabricLoader.getInstance().getConfigDir());
        AuthSession session = AuthConfig.session();
        if (session != null) {
            AuthChannelHandler.registerChannels(session);
            KeyMapping toggle = KeyBindingHandler.create();
            KeyMappingHelper.registerKeyMapping(toggle);
            // Runs the key, sync and tick handlers at the end of every client tick.
            ClientTickEvents.END_CLIENT_TICK.register(mc -> {
                KeyBindingHandler.handle(toggle, session);
                SyncHandler.sync(session);
                TickHandler.tick(session);
            });
        }
        EncryptionLoginHandler.register();
    }
}
