/*
 * Stand-in for Fabric API's client login networking: a receiver per login-query channel. The host
 * delivers a server query with receiveQuery(), which sends the reply and then runs the listeners
 * the receiver handed in.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

public final class ClientLoginNetworking {
    private static final Map<Identifier, LoginQueryRequestHandler> RECEIVERS = new ConcurrentHashMap<>();

    private ClientLoginNetworking() {}

    public static boolean registerGlobalReceiver(Identifier channel, LoginQueryRequestHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /**
     * Host side: the server's login query on {@code channel}. Returns the reply's bytes, or null
     * when the query is declined (no receiver, or a null reply).
     */
    public static byte[] receiveQuery(Identifier channel, ClientHandshakePacketListenerImpl handler, byte[] query)
            throws Exception {
        LoginQueryRequestHandler receiver = RECEIVERS.get(channel);
        if (receiver == null) {
            return null;
        }
        List<ChannelFutureListener> listeners = new CopyOnWriteArrayList<>();
        FriendlyByteBuf reply = receiver.receive(Minecraft.getInstance(), handler,
                new FriendlyByteBuf(Unpooled.wrappedBuffer(query)), listeners::add).get();
        if (reply == null) {
            return null;
        }
        byte[] bytes = new byte[reply.readableBytes()];
        reply.readBytes(bytes);
        // The reply is on its way: the receiver's listeners run now.
        ChannelFuture sent = new EmbeddedChannel().newSucceededFuture();
        for (ChannelFutureListener listener : listeners) {
            listener.operationComplete(sent);
        }
        return bytes;
    }

    public interface LoginQueryRequestHandler {
        CompletableFuture<FriendlyByteBuf> receive(Minecraft client, ClientHandshakePacketListenerImpl handler,
                FriendlyByteBuf buf, Consumer<ChannelFutureListener> callbacksConsumer);
    }
}
