package net.fabricmc.loader.api;

/** Stand-in for Fabric Loader's mod version. */
public record Version(String getFriendlyString) {
}
