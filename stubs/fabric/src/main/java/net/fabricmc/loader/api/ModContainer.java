package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;

/** Stand-in for Fabric Loader's loaded mod. */
public record ModContainer(ModMetadata getMetadata) {
}
