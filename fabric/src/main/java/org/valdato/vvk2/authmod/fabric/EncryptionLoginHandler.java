/*
 * Answers the server's encryption login query by turning the query bytes into a handshake reply
 * and then switching the connection to a cipher once that reply is written. Every path returns an
 * already completed future. On success it holds a buffer with the client's ephemeral public key.
 * Otherwise it is null, which declines the query and keeps the connection plaintext. A missing
 * AuthManager, an invalid handshake result or any thrown error all lead to that null reply.
 */
package org.valdato.vvk2.authmod.fabric;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.valdato.vvk2.authmod.AuthManager;
import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.session.ConnectionEncryption;
import org.valdato.vvk2.authmod.session.HandshakeResponder;

/**
 * Fabric receiver for the server's {@code vvk:enc} login query, registered through
 * {@link ClientLoginNetworking}.
 */
public final class EncryptionLoginHandler {
    public static final Identifier CHANNEL = Identifier.fromNamespaceAndPath("vvk", "enc");

    private EncryptionLoginHandler() {}

    /** Registers the login-query receiver. */
    public static void register() {
        ClientLoginNetworking.registerGlobalReceiver(CHANNEL, (client, handler, buf, listener) -> {
            try {
                AuthManager core = AuthMod.getInstance();
                if (core == null) return plaintextReply();

                // The whole remaining payload is taken as the challenge, so an empty payload
                // reaches the responder as a zero-length array.
                byte[] challenge = new byte[buf.readableBytes()];
                buf.readBytes(challenge);

                var result = HandshakeResponder.buildResponse(core.computeSettings(), challenge);
                // Declining here happens before any listener is attached, so no cipher can be
                // enabled for this connection.
                if (!result.getValid()) return plaintextReply();
                final byte[] secret = result.getSharedKey();

                // Enable the cipher only once the reply itself has been sent.
                listener.accept((ChannelFutureListener) f -> {
                    // This runs after the reply write completes. If it returns false, the link
                    // stays plaintext and only a warning is logged.
                    boolean enabled = ConnectionEncryption.enableListenerEncryption(handler, secret);
                    if (!enabled) AuthMod.LOG.warn("vvk:enc: reply sent but cipher not enabled (fail-open plaintext)");
                });

                // The buffer starts at the key's length, and the reply carries just the raw key
                // bytes with no length prefix.
                FriendlyByteBuf reply = new FriendlyByteBuf(Unpooled.buffer(result.getClientEphemeralPubkey().length));
                reply.writeBytes(result.getClientEphemeralPubkey());
                AuthMod.LOG.info("vvk:enc: handshake ok, sending Reply");
                return CompletableFuture.completedFuture(reply);
            } catch (Throwable t) {
                // Any failure falls back to plaintext.
                AuthMod.LOG.warn("vvk:enc: login handler error ({}) → plaintext", t.toString());
                return plaintextReply();
            }
        });
        AuthMod.LOG.info("vvk:enc: registered Fabric login-query receiver {}", CHANNEL);
    }

    /** Null response: the query is declined and the connection stays plaintext. */
    private static CompletableFuture<FriendlyByteBuf> plaintextReply() {
        return CompletableFuture.completedFuture(null);
    }
}
