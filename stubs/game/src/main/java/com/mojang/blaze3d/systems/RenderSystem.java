package com.mojang.blaze3d.systems;

/** Stand-in for the game's render system: keeps the bound shader textures; blend and colour state do nothing. */
public final class RenderSystem {
    private static final int[] SHADER_TEXTURES = new int[12];

    private RenderSystem() {}

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void setShaderColor(float r, float g, float b, float a) {}

    public static void setShader(Object program) {}

    public static void setShaderTexture(int slot, int texture) {
        SHADER_TEXTURES[slot] = texture;
    }

    public static int getShaderTexture(int slot) {
        return SHADER_TEXTURES[slot];
    }
}
