package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** Stand-in for FML's environment: the side the game runs as, set by the launcher. */
public class FMLEnvironment {
    public static Dist dist;
}
