package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Stand-in for Fabric Loader's FabricLoader: knows the game folder the host started in. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    /** Host: set up the loader for a launch in this game folder. */
    public static void start(Path gameDir) {
        instance = new FabricLoader(gameDir.toAbsolutePath());
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
