/*
 * Connects the vvk:auth channel to Fabric play networking. It registers the payload codec in both
 * directions, passes incoming challenge bytes to AuthManager.answerChallenge through the client's
 * executor, and installs the sender that AuthChannel.send uses.
 */
package org.valdato.vvk2.authmod.fabric;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

import org.valdato.vvk2.authmod.AuthManager;
import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.protocol.AuthChannel;

/** Registers the auth payload channel through Fabric API. */
public final class AuthChannelHandler {
    private AuthChannelHandler() {}

    public static void registerChannels(AuthManager authManager) {
        // Register the payload in both directions so it can be both received and sent.
        PayloadTypeRegistry.clientboundPlay().register(AuthChannel.TYPE, AuthChannel.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AuthChannel.TYPE, AuthChannel.STREAM_CODEC);
        ClientPlayNetworking.registerGlobalReceiver(AuthChannel.TYPE, (payload, ctx) ->
                ctx.client().execute(() -> authManager.answerChallenge(payload.data())));
        // With canSend false, the reply is logged and dropped rather than sent.
        AuthChannel.setResponseSender((bytes) -> {
            if (ClientPlayNetworking.canSend(AuthChannel.TYPE))
                ClientPlayNetworking.send(new AuthChannel.Payload(bytes));
            else
                AuthMod.LOG.warn("vvk:auth: server did not declare channel; response not sent");
        });
        AuthMod.LOG.info("registered Fabric client channel {}", AuthChannel.CHANNEL_ID);
    }
}
