// Stand-in for NeoForge's FMLPaths: the config folder under the game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path = Path.of("config").toAbsolutePath();

    public static void loadAbsolutePaths(Path gameDir) {
        CONFIGDIR.path = gameDir.resolve("config").toAbsolutePath();
    }

    public Path get() {
        return path;
    }
}
