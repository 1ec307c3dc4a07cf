package net.minecraft.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1255;
import net.minecraft.class_3222;

/** Stand-in for the dedicated server: its task queue and the players online. */
public class MinecraftServer extends class_1255 {
    public final List<class_3222> players = new CopyOnWriteArrayList<>();
}
