package net.minecraft;

/** Stand-in for the game's mutable text. */
public class class_5250 implements class_2561 {
    private final String text;
    private class_124 color;

    class_5250(String text) {
        this.text = text;
    }

    public class_5250 method_27692(class_124 formatting) {
        // Any formatting, bold included, replaces the colour here.
        this.color = formatting;
        return this;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public class_124 color() {
        return color;
    }

    @Override
    public String toString() {
        return text;
    }
}
