package net.neoforged.neoforgespi.language;

/** Stand-in for NeoForge's IModInfo: a mod's metadata from neoforge.mods.toml (here its version). */
public interface IModInfo {
    /** The version (an ArtifactVersion in NeoForge; here its text). */
    String getVersion();
}
