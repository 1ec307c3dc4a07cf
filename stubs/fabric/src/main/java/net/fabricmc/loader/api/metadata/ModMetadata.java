package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** Stand-in for Fabric Loader's mod metadata: the mod's id and version from its fabric.mod.json. */
public record ModMetadata(String getId, Version getVersion) {
}
