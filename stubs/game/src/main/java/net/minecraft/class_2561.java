package net.minecraft;

/** Stand-in for the game's chat text: a literal string with an optional colour. */
public interface class_2561 {

    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    String getString();

    /** The colour set on the text, or null. */
    class_124 color();
}
