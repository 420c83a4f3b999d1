package org.valdato.vvk2.authmod;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared module for the VVK2 auth mod. Holds the singleton {@link AuthManager} and
 * {@link #init(Path)} for one-time bootstrap.
 */
public final class AuthMod {

  public static final String DIR_NAME = "vvkauth";

  public static final Logger LOG = LoggerFactory.getLogger("VVK2-Auth");

  private static boolean initialized = false;
  private static AuthManager instance;

  private AuthMod() {}

  /**
   * Bootstrap the mod from the loader-supplied config directory. Idempotent — safe to call more than
   * once.
   */
  public static synchronized void init(Path configDir) {
    if (initialized) {
      return;
    }
    // Set before the attempt, so a failed init is never retried and getInstance() stays null.
    initialized = true;
    try {
      Path dir = configDir.resolve(DIR_NAME);
      AuthManager manager = AuthManager.create(dir);
      // Load the site's server settings.
      manager.reloadSettings();
      // Published only once nothing above has thrown, so a failed init leaves it null.
      instance = manager;
      LOG.info(
          "VVK2 Auth initialized (status={}, siteUrl={}, dir={})",
          instance.getStatus(),
          instance.getSiteUrl(),
          dir);
    } catch (Exception e) {
      LOG.error("VVK2 Auth init failed", e);
    }
  }

  /** The singleton manager, or {@code null} if {@link #init(Path)} hasn't run or failed. */
  public static AuthManager getInstance() {
    return instance;
  }
}
