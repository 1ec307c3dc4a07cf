/*
 * getInstance gives null until a loader is built, and each later build replaces it.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Fabric Loader: the loaded mods and the game's config folder. */
public final class FabricLoader {
    private static FabricLoader instance;

    private final Path configDir;
    private final Map<String, ModContainer> mods;

    public FabricLoader(Path gameDir, Map<String, ModContainer> mods) {
        this.configDir = gameDir.resolve("config");
        this.mods = mods;
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Path getConfigDir() {
        return configDir;
    }
}
