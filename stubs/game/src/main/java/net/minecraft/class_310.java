package net.minecraft;

/** Stand-in for the game client: the one instance, its window, player and network handler. */
public class class_310 extends class_1255 {
    private static class_310 instance;

    /** The player, present while connected to a server. */
    public class_746 field_1724;
    /** The network handler, present while connected to a server. */
    public class_634 networkHandler;
    private final class_1041 window;

    public class_310(class_1041 window) {
        this.window = window;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_634 method_1562() {
        return networkHandler;
    }
}
