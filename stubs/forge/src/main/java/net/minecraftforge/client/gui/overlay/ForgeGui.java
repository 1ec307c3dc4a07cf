package net.minecraftforge.client.gui.overlay;

/** Stand-in for Forge's ForgeGui, the HUD the overlays are drawn through (none of it is called). */
public class ForgeGui {
}
