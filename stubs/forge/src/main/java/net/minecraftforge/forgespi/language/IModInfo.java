package net.minecraftforge.forgespi.language;

/** Stand-in for Forge's IModInfo: a mod's metadata from mods.toml (here its version). */
public interface IModInfo {
    /** The version (an ArtifactVersion in Forge; here its text). */
    String getVersion();
}
