package org.valdato.vvk2.authmod.fabric;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;

import java.util.concurrent.CompletableFuture;

import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

import org.valdato.vvk2.authmod.AuthConfig;
import org.valdato.vvk2.authmod.AuthSession;
import org.valdato.vvk2.authmod.crypto.CipherSetup;
import org.valdato.vvk2.authmod.crypto.CipherUtil;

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
                AuthSession session = AuthConfig.session();
                if (session == null) return plaintextReply();

                byte[] key = new byte[buf.readableBytes()];
                buf.readBytes(key);

                var result = CipherUtil.process(session.publicKey(), key);
                if (!result.ok()) return plaintextReply();
                final byte[] secret = result.secret();

                // Enable the cipher only once the reply itself has been sent.
                listener.accept((ChannelFutureListener) f -> {
                    boolean enabled = CipherSetup.enable(handler, secret);
                    if (!enabled) AuthConfig.LOGGER.warn("vvk:enc: reply sent but cipher not enabled (fail-open plaintext)");
                });

                FriendlyByteBuf reply = new FriendlyByteBuf(Unpooled.buffer(result.reply().length));
                reply.writeBytes(result.reply());
                AuthConfig.LOGGER.info("vvk:enc: handshake ok, sending Reply");
                return CompletableFuture.completedFuture(reply);
            } catch (Throwable t) {
                // Any failure falls back to plaintext.
                AuthConfig.LOGGER.warn("vvk:enc: login handler error ({}) → plaintext", t.toString());
                return plaintextReply();
            }
        });
        AuthConfig.LOGGER.info("vvk:enc: registered Fabric login-query receiver {}", CHANNEL);
    }

    /** Null response: the query is declined and the connection stays plaintext. */
    private static CompletableFuture<FriendlyByteBuf> plaintextReply() {
        return CompletableFuture.completedFuture(null);
    }
}
