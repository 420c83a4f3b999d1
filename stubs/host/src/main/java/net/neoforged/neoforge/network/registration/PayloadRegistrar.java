/*
 * Stand-in for NeoForge's payload registrar: the codec and handler of each channel. Every payload
 * here is optional to the other side, and versions aren't checked.
 */
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final Map<Identifier, Registration<?>> registrations;

    public PayloadRegistrar(Map<Identifier, Registration<?>> registrations) {
        this.registrations = registrations;
    }

    public PayloadRegistrar optional() {
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        registrations.put(type.id(), new Registration<>(codec, handler));
        return this;
    }

    /** A registered channel. */
    public record Registration<T>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }
}
