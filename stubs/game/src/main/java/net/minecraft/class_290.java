package net.minecraft;

/** Stand-in for the game's vertex formats: position + texture. */
public class class_290 {
    public static final class_293 field_1585 = new class_293();
}
