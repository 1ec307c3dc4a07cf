package com.mojang.blaze3d.platform;

/** Stand-in for the game's GL state manager: there is no GL here, so these do nothing. */
public final class GlStateManager {

    private GlStateManager() {}

    public static void _bindTexture(int texture) {}

    public static void _texParameter(int target, int name, int value) {}
}
