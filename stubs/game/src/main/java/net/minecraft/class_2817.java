package net.minecraft;

import standin.game.Frame;

/** Stand-in for the game's serverbound custom payload packet: a channel id and its buffer. */
public class class_2817 implements class_2596 {
    private final class_2960 id;
    private final class_2540 data;

    public class_2817(class_2960 id, class_2540 data) {
        this.id = id;
        this.data = data;
    }

    @Override
    public Frame frame() {
        return class_2596.frame(id, data);
    }
}
