package org.valdato.vvk2.authmod.neoforge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.valdato.vvk2.authmod.AuthManager;
import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.protocol.AuthChannel;

/**
 * Auth custom-payload channel handler for the NeoForge dist.
 *
 * <p>Registers the auth payload as an optional bidirectional play payload via
 * {@link RegisterPayloadHandlersEvent}. On receipt it hands the payload bytes to
 * {@link AuthManager#answerChallenge(byte[])} on the main thread
 * ({@link IPayloadContext#enqueueWork}); the response is sent back through the
 * play connection as a {@link ServerboundCustomPayloadPacket}.
 */
public final class AuthChannelHandler {
    private final AuthManager core;

    public AuthChannelHandler(AuthManager core) {
        this.core = core;
    }



    /**
     * Registers the auth payload with the NeoForge payload registry. Invoked
     * from the {@link RegisterPayloadHandlersEvent} listener in {@code VvkAuthModNeoForge}.
     */
    public void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar(AuthChannel.CHANNEL_ID.getNamespace())
                .optional()
                .playBidirectional(
                        AuthChannel.TYPE,
                        AuthChannel.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> core.answerChallenge(payload.data()))
                );

        AuthMod.LOG.info("registered NeoForge client channel {}", AuthChannel.CHANNEL_ID);
    }

    /**
     * Wires the core reply to send the computed bytes to the server over the
     * NeoForge play connection.
     */
    public static void installResponder() {
        AuthChannel.setResponseSender(response -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection == null) {
                AuthMod.LOG.warn("vvk:auth: no active connection; response not sent");
                return;
            }
            connection.send(new ServerboundCustomPayloadPacket(new AuthChannel.Payload(response)));
        });
    }
}
