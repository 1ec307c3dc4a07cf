package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/** Stand-in for FML's ModContainer: one loaded mod and its metadata. */
public class ModContainer {
    private final IModInfo modInfo;

    public ModContainer(IModInfo modInfo) {
        this.modInfo = modInfo;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }
}
