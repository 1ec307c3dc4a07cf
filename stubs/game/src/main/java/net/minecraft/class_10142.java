package net.minecraft;

/** Stand-in for the game's shader program keys. */
public class class_10142 {
    public static final Object field_53879 = "position_tex";
}
