package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import standin.game.Renderer;

/** Stand-in for the game's buffer renderer: draws a built buffer with the bound shader texture. */
public class class_286 {

    public static void method_43433(class_9801 mesh) {
        Renderer.draw(RenderSystem.getShaderTexture(0), mesh.vertices());
    }
}
