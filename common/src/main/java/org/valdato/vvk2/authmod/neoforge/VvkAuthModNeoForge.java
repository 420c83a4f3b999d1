package org.valdato.vvk2.authmod.neoforge;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import org.valdato.vvk2.authmod.AuthManager;
import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.BindKeyHandler;
import org.valdato.vvk2.authmod.BindScreenOpener;
import org.valdato.vvk2.authmod.ServerTracker;
import org.valdato.vvk2.authmod.SettingsScreen;

/**
 * NeoForge client entry point.
 *
 * <p>Inits the core via {@code AuthMod.init}, registers the settings
 * {@link IConfigScreenFactory} and, when a manager is available, the
 * {@link net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent}
 * listener for the auth custom-payload channel, the bind key mapping and the
 * client tick handler.
 *
 * <p>The login-phase encryption transport is <em>not</em> wired here;
 * {@link LoginEncryptionHandler} carries the crypto core and connections stay in
 * plaintext (fail-open).
 */
@Mod(value = "vvkauth", dist = Dist.CLIENT)
public final class VvkAuthModNeoForge {

    public VvkAuthModNeoForge(final IEventBus modEventBus, final ModContainer modContainer) {
        // Core init.
        AuthMod.init(FMLPaths.CONFIGDIR.get());
        AuthManager core = AuthMod.getInstance();

        // Config screen.
        modContainer.registerExtensionPoint(
                IConfigScreenFactory.class,
                (container, parent) -> new SettingsScreen(AuthMod.getInstance(), parent));


        if (core != null) {
            // auth custom-payload channel.
            AuthChannelHandler channel = new AuthChannelHandler(core);
            modEventBus.addListener(channel::registerPayloads);
            AuthChannelHandler.installResponder();

            // Click-bind open hotkey + tick poll.
            KeyMapping mapping = BindKeyHandler.createBindKeyMapping();
            modEventBus.addListener((RegisterKeyMappingsEvent registerEvent) ->
                    registerEvent.register(mapping));
            NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Post tickEvent) -> {
                BindKeyHandler.handleBindKey(mapping, core);
                ServerTracker.updateServer(core);
                BindScreenOpener.showBindPromptIfNeeded(core);
            });
        }


        AuthMod.LOG.info("vvk:enc: core ready; NeoForge login-phase transport not wired "
                + "(fail-open plaintext)");
    }
}
