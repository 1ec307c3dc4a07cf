package net.minecraft;

/** Stand-in for the game's GUI draw context: a pose stack to draw through. */
public class class_332 {
    private final class_4587 matrices = new class_4587();

    public class_4587 method_51448() {
        return matrices;
    }
}
