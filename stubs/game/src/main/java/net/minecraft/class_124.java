package net.minecraft;

/** Stand-in for the game's chat formatting colours (the ones the mod uses). */
public enum class_124 {
    field_1061("§c"), // red
    field_1054("§e"), // yellow
    field_1080("§7"); // gray

    public final String code;

    class_124(String code) {
        this.code = code;
    }
}
