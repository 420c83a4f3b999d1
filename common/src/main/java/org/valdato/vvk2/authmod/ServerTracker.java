package org.valdato.vvk2.authmod;

/**
 * Tracks the current connected server and updates the site override so the auth flow
 * uses the correct site URL.
 */
public final class ServerTracker {

    /**
     * Reset to null while disconnected, so rejoining the same server fetches settings again.
     */
    private static String lastServerAddress = null;

    private ServerTracker() {}

    /**
     * Check if the connected server has changed and update the site override.
     */
    public static void updateServer(AuthManager authManager) {
        if (authManager == null) return;

        String currentAddress = AuthManager.getServerAddress();

        if (currentAddress == null) {
            // Not connected to a server
            lastServerAddress = null;
            return;
        }

        // Only a change of address calls setSiteOverride, and with it a settings refetch.
        if (!currentAddress.equals(lastServerAddress)) {
            lastServerAddress = currentAddress;
            authManager.setSiteOverride(currentAddress);
        }
    }
}
