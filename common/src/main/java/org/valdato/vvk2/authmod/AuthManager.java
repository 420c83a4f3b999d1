package org.valdato.vvk2.authmod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

import org.valdato.vvk2.authmod.protocol.AuthChannel;
import org.valdato.vvk2.authmod.protocol.ProofSigner;
import org.valdato.vvk2.authmod.config.AuthConfig;
import org.valdato.vvk2.authmod.crypto.DeviceKeyStore;
import org.valdato.vvk2.authmod.pairing.AuthFlow;
import org.valdato.vvk2.authmod.pairing.AuthFlow.BindResult;
import org.valdato.vvk2.authmod.pairing.DesktopLinkOpener;
import org.valdato.vvk2.authmod.pairing.SiteUrls;
import org.valdato.vvk2.authmod.pairing.TokenGenerator;
import org.valdato.vvk2.authmod.session.ServerSettings;
import org.valdato.vvk2.authmod.session.SettingsFetcher;

/**
 * Central mod coordinator. Loads/creates the persisted {@link AuthConfig}, owns the device
 * {@link DeviceKeyStore} and the {@link AuthFlow}, and holds the {@link ServerSettings} fetched
 * from the site.
 */
public final class AuthManager {

  private final Path configFile;
  private final AuthConfig config;
  private final DeviceKeyStore keyStore;
  private final AuthFlow authFlow;

  /** Server settings fetched from the site. */
  private volatile ServerSettings settings = ServerSettings.empty();

  /** Counts settings fetches, so only the latest one stores its result. */
  private final AtomicLong settingsFetch = new AtomicLong();

  /** Last recorded server host, used when no current server is available. */
  private volatile String siteOverride = null;

  /**
   * This path must match the one create() reads. saveConfig is handed to AuthFlow so the flow can
   * persist its own config changes.
   */
  private AuthManager(Path dataDir, AuthConfig config, DeviceKeyStore keyStore) {
    this.configFile = dataDir.resolve("config.properties");
    this.config = config;
    this.keyStore = keyStore;
    this.authFlow =
        new AuthFlow(
            keyStore, config, new TokenGenerator(), new DesktopLinkOpener(), this::saveConfig);
  }

  /**
   * Bootstrap from {@code dataDir}: create dirs, load or create the config, ensure the device keys
   * exist, and persist the config.
   */
  public static AuthManager create(Path dataDir) throws IOException, GeneralSecurityException {
    // The key store and the config writes both need this directory to exist.
    Files.createDirectories(dataDir);
    Path configPath = dataDir.resolve("config.properties");
    AuthConfig config;
    // No file means first run, and defaults are used; they are written out below.
    if (Files.exists(configPath)) {
      try (Reader r = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
        config = AuthConfig.load(r);
      }
    } else {
      config = new AuthConfig();
    }
    DeviceKeyStore keyStore = new DeviceKeyStore(dataDir);
    // Runs before the first save, so a key failure aborts create() before any config is written.
    keyStore.ensureKeys();
    AuthManager manager = new AuthManager(dataDir, config, keyStore);
    manager.saveConfig(); // persist defaults
    return manager;
  }

  public AuthConfig getConfig() {
    return config;
  }

  public String getSiteUrl() {
    return config.getSiteUrl();
  }

  /** The device key store. */
  public DeviceKeyStore getKeyStore() {
    return keyStore;
  }

  public AuthConfig.BindStatus getStatus() {
    return config.getStatus();
  }

  /**
   * Address of the current server, or {@code null} when there is none or the Minecraft client
   * isn't available.
   */
  public static String getServerAddress() {
    // Catches Throwable, not just exceptions, so a call made when the client is unavailable yields
    // null instead of failing.
    try {
      ServerData data = Minecraft.getInstance().getCurrentServer();
      return data == null ? null : data.ip;
    } catch (Throwable t) {
      return null;
    }
  }

  /** Resolve the site URL for the current server, falling back to the configured site URL. */
  public String resolveSiteUrl() {
    String host = getServerAddress();
    // Prefer the active server's host; fall back to the recorded override and then the configured
    // site URL.
    if (host == null || host.isBlank()) {
      host = siteOverride;
    }
    // Receives null when there is neither a current server nor a recorded override.
    return SiteUrls.hostOrFallback(host, config.getSiteUrl());
  }

  /**
   * Record the host of the server being joined so {@link #resolveSiteUrl()} can use it, then
   * reload the settings.
   */
  public void setSiteOverride(String currentHost) {
    // A blank host never clears an earlier override.
    if (currentHost != null && !currentHost.isBlank()) {
      siteOverride = currentHost;
    }
    // Settings are reloaded even when the host is blank.
    reloadSettings();
  }

  public ServerSettings getSettings() {
    return settings;
  }

  /** Server settings with the configured encryption mode applied. */
  public ServerSettings computeSettings() {
    // The local encryption mode is applied over the fetched values. getSettings() still returns
    // them unchanged.
    return config.getEncMode().resolve(settings);
  }

  /** Regenerate the device keys, reset the config and persist it. */
  public void reset() throws IOException, GeneralSecurityException {
    // Keys are regenerated first, so if that throws, the config is neither reset nor saved.
    keyStore.regenerateKeys();
    config.reset();
    saveConfig();
  }

  /** (Re)fetch the server settings from the site for the active server. */
  public void reloadSettings() {
    // Resolved once, so the log line names the site that was actually queried.
    String siteUrl = resolveSiteUrl();
    long fetch = settingsFetch.incrementAndGet();
    try {
      // The field changes only in these callbacks. Until the fetch completes, readers see the
      // previous settings.
      SettingsFetcher.fetchSettings(siteUrl)
          .thenAccept(s -> {
            // A slower fetch for an earlier server must not overwrite the current server's settings.
            if (fetch != settingsFetch.get()) {
              return;
            }
            // A null result is stored as empty, so getSettings() never returns null.
            settings = s != null ? s : ServerSettings.empty();
            AuthMod.LOG.info(
                "vvk:enc: settings loaded from {} (encryptionEnabled={}, hasServerKey={})",
                siteUrl,
                settings.getEnabled(),
                settings.getPubkey() != null);
          })
          .exceptionally(
              t -> {
                // A failed latest fetch drops back to empty settings instead of keeping the
                // previous server's values.
                if (fetch == settingsFetch.get()) {
                  settings = ServerSettings.empty();
                }
                return null;
              });
    } catch (RuntimeException e) {
      // A synchronous throw from starting the fetch is handled the same way as an async failure.
      settings = ServerSettings.empty();
    }
  }

  /** Run the device binding flow for the current player and site. Delegates to {@link AuthFlow#bind}. */
  public BindResult bind(Duration timeout) {
    // The nick is read on every call, so the current game account is what gets bound.
    String nick = Minecraft.getInstance().getUser().getName();
    return authFlow.bind(timeout, nick, resolveSiteUrl());
  }

  /**
   * Answer a server challenge with a keypair-signed proof of possession. No-op unless this device is
   * bound and we know the server's public key.
   */
  public void answerChallenge(byte[] challenge) {
    // Either guard returns without sending anything to the server.
    if (config.getStatus() != AuthConfig.BindStatus.BOUND) {
      return;
    }
    byte[] serverPk = config.getServerPubkey();
    if (serverPk == null) {
      return;
    }
    String nick = Minecraft.getInstance().getUser().getName();
    try {
      byte[] proof =
          ProofSigner.createProof(
              challenge,
              serverPk,
              nick,
              keyStore.getPrivateKey(),
              keyStore.getPublicKey());
      AuthChannel.send(proof);
      AuthMod.LOG.info("vvk:auth: signed challenge for {}", nick);
    } catch (RuntimeException e) {
      AuthMod.LOG.warn("vvk:auth: failed to answer challenge ({})", e.toString());
    }
  }

  /** Persist the current config to disk. */
  public void saveConfig() {
    // Rewrites the whole file. Failures are only logged, because this also runs as AuthFlow's save
    // callback.
    try (Writer w = Files.newBufferedWriter(configFile, StandardCharsets.UTF_8)) {
      config.save(w);
    } catch (IOException e) {
      AuthMod.LOG.warn("failed to persist vvkauth config", e);
    }
  }
}
