package net.minecraft;

/** Stand-in for the game's entity: the base of players. */
public abstract class class_1297 {
}
