package org.valdato.vvk2.authmod.pairing;

import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.valdato.vvk2.authmod.AuthMod;
import org.valdato.vvk2.authmod.config.AuthConfig;
import org.valdato.vvk2.authmod.crypto.DeviceKeyStore;

/**
 * Device binding flow: opens the site's {@code /link} page for this device's key and waits for the
 * site's callback on a {@link LoopbackServer}.
 *
 * <p>Only a successful callback changes the config (BOUND, nick and server key), which is then
 * persisted through the save callback.
 */
public final class AuthFlow {

    public enum BindError {
        BOUND,
        NICK_MISMATCH,
        TIMEOUT,
        DENIED,
        ERROR
    }

    private final DeviceKeyStore keyStore;
    private final AuthConfig config;
    private final TokenGenerator tokenGenerator;
    private final Callback linkOpener;
    private final Runnable saveConfig;

    public AuthFlow(DeviceKeyStore keyStore, AuthConfig config, TokenGenerator tokenGenerator,
                    Callback linkOpener, Runnable saveConfig) {
        this.keyStore = keyStore;
        this.config = config;
        this.tokenGenerator = tokenGenerator;
        this.linkOpener = linkOpener;
        this.saveConfig = saveConfig;
    }

    /**
     * Runs one binding: a fresh state, the loopback server, the link handed to the opener, then the
     * wait for the callback. The loopback server is closed whatever the outcome.
     */
    public BindResult bind(Duration timeout, String nick, String siteUrl) {
        String state = tokenGenerator.generate();
        try (LoopbackServer server = new LoopbackServer(state)) {
            int port = server.start();
            linkOpener.accept(LinkUrls.buildLinkUrl(siteUrl, keyStore.getPublicKey(), state, port, nick));
            PairingResult result = server.awaitResult(timeout);
            return switch (result.outcome()) {
                case OK -> {
                    config.setStatus(AuthConfig.BindStatus.BOUND);
                    config.setBoundNick(result.nick());
                    config.setServerPubkey(result.serverPubkey());
                    saveConfig.run();
                    yield BindResult.of(BindError.BOUND);
                }
                case NICK_MISMATCH -> new BindResult(BindError.NICK_MISMATCH, result.expected());
                case DENIED -> BindResult.of(BindError.DENIED);
            };
        } catch (TimeoutException e) {
            return BindResult.of(BindError.TIMEOUT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return BindResult.of(BindError.ERROR);
        } catch (Exception e) {
            AuthMod.LOG.warn("vvk:auth: device binding failed ({})", e.toString());
            return BindResult.of(BindError.ERROR);
        }
    }

    /** Outcome of {@link #bind}: the error code, and the site's nickname on a mismatch. */
    public static final class BindResult {
        private final BindError error;
        private final String siteNickname;

        private BindResult(BindError error, String siteNickname) {
            this.error = error;
            this.siteNickname = siteNickname;
        }

        public static BindResult of(BindError error) {
            return new BindResult(error, null);
        }

        public BindError getError() {
            return error;
        }

        /** The nickname the site is signed in as, for {@link BindError#NICK_MISMATCH}; else null. */
        public String getSiteNickname() {
            return siteNickname;
        }
    }
}
