/* Stand-in for FML's paths: the game directory and its config directory. */
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR,
    CONFIGDIR;

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    public Path get() {
        return this == GAMEDIR ? gameDir : gameDir.resolve("config");
    }

    /** Host side: where the game runs. */
    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath();
    }
}
