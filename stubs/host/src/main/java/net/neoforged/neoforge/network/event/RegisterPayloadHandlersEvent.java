/*
 * Stand-in for NeoForge's payload registration event. The host keeps the posted event, delivers a
 * server payload with receive() and reads what the client sent with encode().
 */
package net.neoforged.neoforge.network.event;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class RegisterPayloadHandlersEvent extends Event {
    private final Map<Identifier, PayloadRegistrar.Registration<?>> registrations = new ConcurrentHashMap<>();

    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(registrations);
    }

    /**
     * Host side: the server's payload {@code data} on channel {@code id}, decoded and handed to its
     * handler, whose work runs on the next client tick. False when no handler is registered.
     */
    @SuppressWarnings("unchecked")
    public <T> boolean receive(Identifier id, byte[] data) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) registrations.get(id);
        if (registration == null) {
            return false;
        }
        registration.handler().handle(FriendlyByteBuf.decode(registration.codec(), data),
                task -> CompletableFuture.runAsync(task, Minecraft.getInstance()::execute));
        return true;
    }

    /** Host side: a payload the client sent, as it goes on the wire; null for an unknown channel. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> byte[] encode(T payload) {
        PayloadRegistrar.Registration<T> registration =
                (PayloadRegistrar.Registration<T>) registrations.get(payload.type().id());
        return registration == null ? null : FriendlyByteBuf.encode(registration.codec(), payload);
    }
}
