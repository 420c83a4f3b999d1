package org.valdato.vvk2.authmod.neoforge;

import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;

import org.valdato.vvk2.authmod.AuthManager;
import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.session.ConnectionEncryption;
import org.valdato.vvk2.authmod.session.HandshakeResponder;
import org.valdato.vvk2.authmod.session.ServerSettings;

/**
 * Login-phase shared-key handshake core for the NeoForge dist.
 *
 * <p>The login-phase packet transport is not implemented here. This class
 * carries the crypto core via {@link HandshakeResponder}:
 * {@link #handleLogin(byte[])} builds the client response from the server's
 * challenge bytes, and {@link #enableEncryption} applies the derived key to the
 * connection.
 *
 * <p>Without a wired transport the client never receives the server challenge,
 * so connections stay in plaintext (fail-open). The crypto core lives in
 * {@link org.valdato.vvk2.authmod.session.HandshakeResponder} /
 * {@link org.valdato.vvk2.authmod.session.ConnectionEncryption}.
 */
public final class LoginEncryptionHandler {
    /** Namespace of the {@code vvk:enc} channel. */
    public static final String CHANNEL_NAMESPACE = "vvk";
    /** Path of the {@code vvk:enc} channel. */
    public static final String CHANNEL_PATH = "enc";

    private LoginEncryptionHandler() {
    }

    /**
     * Runs the client side of the handshake against the current server settings and
     * the server's challenge buffer.
     *
     * @return the encoded client response to send to the server, or {@code null}
     *         (fail-open → plaintext)
     */
    public static byte[] handleLogin(byte[] serverChallenge) {
        try {
            AuthManager core = AuthMod.getInstance();
            if (core == null) {
                return null;
            }
            ServerSettings settings = core.computeSettings();
            HandshakeResponder.HandshakeResult result = HandshakeResponder.buildResponse(
                    settings, serverChallenge);
            if (!result.getValid()) {
                return null;
            }


            return result.getClientEphemeralPubkey();
        } catch (Throwable t) {
            AuthMod.LOG.warn("vvk:enc (neoforge): handler error ({}) → plaintext",
                    t.toString());
            return null;
        }
    }

    /**
     * Installs encryption on the pending login connection.
     */
    public static boolean enableEncryption(ClientHandshakePacketListenerImpl listener,
                                                      byte[] sharedKey) {
        return ConnectionEncryption.enableListenerEncryption(listener,
                sharedKey);
    }
}
