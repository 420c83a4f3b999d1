/*
 * Stand-in for Fabric API's client play networking: receivers per channel, and sending on the
 * current play connection. The host delivers a server payload with receive().
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True while connected, for a payload type registered for sending. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Minecraft.getInstance().getConnection() != null
                && PayloadTypeRegistry.serverboundPlay().codec(type.id()) != null;
    }

    public static void send(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("not connected to a server");
        }
        connection.send(new ServerboundCustomPayloadPacket(payload));
    }

    /**
     * Host side: the server's payload {@code data} on channel {@code id}, decoded with its
     * registered codec and handed to the receiver. False when nothing can take it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(Identifier id, byte[] data) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(id);
        StreamCodec<? super FriendlyByteBuf, T> codec = PayloadTypeRegistry.clientboundPlay().codec(id);
        if (handler == null || codec == null) {
            return false;
        }
        handler.receive(FriendlyByteBuf.decode(codec, data), Minecraft::getInstance);
        return true;
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
