package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for NeoForge's VanillaGuiLayers: the names of the game's HUD layers (those the stand-in draws). */
public final class VanillaGuiLayers {
    public static final ResourceLocation HOTBAR = ResourceLocation.fromNamespaceAndPath("minecraft", "hotbar");
    public static final ResourceLocation CHAT = ResourceLocation.fromNamespaceAndPath("minecraft", "chat");

    private VanillaGuiLayers() {}
}
