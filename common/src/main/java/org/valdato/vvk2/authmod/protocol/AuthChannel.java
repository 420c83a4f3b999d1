package org.valdato.vvk2.authmod.protocol;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.valdato.vvk2.authmod.AuthMod;

/**
 * The {@code vvk:auth} play channel: the server's challenge nonce comes in on it, and the
 * authProof goes back on it. The payload body is the raw bytes.
 *
 * <p>Each loader registers the channel and installs the sender through
 * {@link #setResponseSender(Consumer)}; {@link #send(byte[])} goes through it.
 */
public final class AuthChannel {
    public static final Identifier CHANNEL_ID = Identifier.fromNamespaceAndPath("vvk", "auth");

    public static final CustomPacketPayload.Type<Payload> TYPE = new CustomPacketPayload.Type<>(CHANNEL_ID);

    /** The body is the whole remaining buffer. */
    public static final StreamCodec<FriendlyByteBuf, Payload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBytes(payload.data()),
            buf -> {
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                return new Payload(data);
            });

    private static volatile Consumer<byte[]> responseSender;

    private AuthChannel() {
    }

    /** Installs the loader's way of sending a payload to the server. */
    public static void setResponseSender(Consumer<byte[]> sender) {
        responseSender = sender;
    }

    /** Sends {@code data} to the server; with no sender installed, nothing is sent. */
    public static void send(byte[] data) {
        Consumer<byte[]> sender = responseSender;
        if (sender == null) {
            AuthMod.LOG.warn("vvk:auth: no response sender installed; response not sent");
            return;
        }
        sender.accept(data);
    }

    /** A {@code vvk:auth} payload in either direction. */
    public record Payload(byte[] data) implements CustomPacketPayload {
        @Override
        public Type<Payload> type() {
            return TYPE;
        }
    }
}
