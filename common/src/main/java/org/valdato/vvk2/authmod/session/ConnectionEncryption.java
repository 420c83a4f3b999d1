package org.valdato.vvk2.authmod.session;

import java.lang.reflect.Field;

import javax.crypto.Cipher;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.network.Connection;

import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.crypto.AesCfb8;

/**
 * Enables Minecraft's built-in channel encryption on the client {@link Connection}
 * once a symmetric key has been derived.
 *
 * <p>{@link Connection#setEncryptionKey} installs the AES-128/CFB8 ciphers for both
 * inbound and outbound packets.
 *
 * <p>The {@code Connection} is obtained from the login handshake listener via
 * reflection. Every step degrades to a no-op so a failure (missing field,
 * changed API) leaves the connection in plaintext rather than throwing into the
 * caller — the fail-open contract.
 */
public final class ConnectionEncryption {
    /** Field name of the Connection on the login handshake listener. */
    private static final String CONNECTION_FIELD = "connection";

    private ConnectionEncryption() {
    }

    /**
     * Installs encryption on {@code connection} from a 16-byte symmetric {@code
     * secret} by calling {@link Connection#setEncryptionKey} with a decrypt and an
     * encrypt AES-128/CFB8 cipher.
     *
     * @return {@code true} only if encryption was actually enabled
     */
    public static boolean enableConnectionEncryption(Connection connection, byte[] secret) {
        if (connection == null || secret == null || secret.length != AesCfb8.KEY_LENGTH) {
            return false;
        }
        try {
            connection.setEncryptionKey(
                    AesCfb8.createCipher(Cipher.DECRYPT_MODE, secret),
                    AesCfb8.createCipher(Cipher.ENCRYPT_MODE, secret));
            AuthMod.LOG.info("vvk:enc: channel encryption enabled (AES-128/CFB8)");
            return true;
        } catch (Throwable t) {
            AuthMod.LOG.warn("vvk:enc: failed to enable encryption ({})", t.toString());
            return false;
        }
    }

    /**
     * Convenience: locates the {@link Connection} from the handshake listener and
     * enables encryption with {@code secret}. Returns {@code true} only if the
     * connection was found and encryption applied.
     */
    public static boolean enableListenerEncryption(ClientHandshakePacketListenerImpl listener, byte[] secret) {
        Connection connection = findConnection(listener);
        if (connection == null) {
            return false;
        }
        return enableConnectionEncryption(connection, secret);
    }

    /**
     * Resolves the {@link Connection} from a login handshake listener. Uses
     * reflection to grab
     * the (non-public) field. Returns {@code null} if it can't be found.
     */
    public static Connection findConnection(ClientHandshakePacketListenerImpl listener) {
        if (listener == null) {
            return null;
        }
        try {
            Field field = ClientHandshakePacketListenerImpl.class.getDeclaredField(CONNECTION_FIELD);
            field.setAccessible(true);
            Object value = field.get(listener);
            return value instanceof Connection connection ? connection : null;
        } catch (Throwable t) {
            AuthMod.LOG.warn("vvk:enc: cannot access Connection from handshake listener ({})", t.toString());
            return null;
        }
    }
}
