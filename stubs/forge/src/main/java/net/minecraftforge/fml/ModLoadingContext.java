package net.minecraftforge.fml;

/** Stand-in for FML's ModLoadingContext: the mod being constructed. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        return activeContainer;
    }

    /** Set by the launcher before it constructs a mod. */
    public void setActiveContainer(ModContainer container) {
        activeContainer = container;
    }
}
