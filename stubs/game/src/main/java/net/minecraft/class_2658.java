package net.minecraft;

import standin.game.Frame;

/** Stand-in for the game's clientbound custom payload packet: a channel id and its buffer. */
public class class_2658 implements class_2596 {
    private final class_2960 id;
    private final class_2540 data;

    public class_2658(class_2960 id, class_2540 data) {
        this.id = id;
        this.data = data;
    }

    @Override
    public Frame frame() {
        return class_2596.frame(id, data);
    }
}
