/* Stand-in for Fabric API's payload type registry: the codec of each channel, per direction. */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry SERVERBOUND_PLAY = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<? super FriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

    private PayloadTypeRegistry() {}

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public <T extends CustomPacketPayload> void register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec) {
        // Registering an id again silently replaces its codec here, whereas Fabric API throws
        // IllegalArgumentException for an id already registered.
        codecs.put(type.id(), codec);
    }

    /** Host side: the codec registered for {@code id}, or null. */
    @SuppressWarnings("unchecked")
    public <T> StreamCodec<? super FriendlyByteBuf, T> codec(Identifier id) {
        return (StreamCodec<? super FriendlyByteBuf, T>) codecs.get(id);
    }
}
