/*
 * Opens a URL by first trying java.awt.Desktop's BROWSE action and, only if that is unsupported or
 * fails, launching the platform's opener command. URI.create throws on a malformed URL before
 * either attempt is made.
 */
package org.valdato.vvk2.authmod.pairing;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.valdato.vvk2.authmod.AuthMod;

/** Opens a URL in the local browser, falling back to the OS opener command. */
public final class DesktopLinkOpener implements Callback {

    @Override
    public void accept(String url) throws Exception {
        URI uri = URI.create(url);
        if (openWithDesktop(uri)) {
            return;
        }
        openWithOsCommand(url);
    }

    private static boolean openWithDesktop(URI uri) {
        try {
            if (!Desktop.isDesktopSupported()) {
                return false;
            }
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.BROWSE)) {
                return false;
            }
            desktop.browse(uri);
            return true;
        } catch (Throwable ex) {
            AuthMod.LOG.warn("Desktop.browse unavailable ({}), using OS opener", ex.toString());
            return false;
        }
    }

    private static void openWithOsCommand(String url) throws Exception {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        List<String> cmd;
        // Matches a substring of the lower-cased os.name: "Windows 11" picks rundll32, "Mac OS X"
        // picks open, and anything else gets xdg-open.
        if (os.contains("win")) {
            cmd = List.of("rundll32", "url.dll,FileProtocolHandler", url);
        } else if (os.contains("mac")) {
            cmd = List.of("open", url);
        } else {
            cmd = List.of("xdg-open", url);
        }
        // Does not wait for the process; if the command cannot be started, start throws an
        // IOException that propagates from accept.
        new ProcessBuilder(cmd).inheritIO().start();
    }
}
