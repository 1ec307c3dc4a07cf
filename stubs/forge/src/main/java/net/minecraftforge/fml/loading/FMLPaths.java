package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** Stand-in for FML's game paths: the config folder under the game folder. */
public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Set by the launcher from the game folder. */
    public static void setup(Path gameDir) {
        for (FMLPaths p : values()) p.path = gameDir.resolve(p.relative);
    }

    public Path get() {
        return path;
    }
}
