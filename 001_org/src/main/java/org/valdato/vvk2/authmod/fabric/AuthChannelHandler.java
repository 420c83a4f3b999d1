package org.valdato.vvk2.authmod.fabric;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.valdato.vvk2.authmod.AuthConfig;
import org.valdato.vvk2.authmod.AuthSession;
import org.valdato.vvk2.authmod.network.AuthPayloads;

/** Registers the auth payload channel through Fabric API. */
public final class AuthChannelHandler {
    private AuthChannelHandler() {}

    public static void registerChannels(AuthSession session) {
        // Register the payload in both directions so it can be both received and sent.
        PayloadTypeRegistry.clientboundPlay().register(AuthPayloads.TYPE, AuthPayloads.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AuthPayloads.TYPE, AuthPayloads.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(AuthPayloads.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> session.onPayload(payload.bytes())));
        AuthPayloads.setSender((bytes) -> {
            if (ClientPlayNetworking.canSend(AuthPayloads.TYPE))
                ClientPlayNetworking.send(new AuthPayloads.ReplyPayload(bytes));
            else
                AuthConfig.LOGGER.warn("vvk:auth: server did not declare channel; response not sent");
        });
        AuthConfig.LOGGER.info("registered Fabric client channel {}", AuthPayloads.CHANNEL);
    }
}
