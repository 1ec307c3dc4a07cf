package net.minecraft;

import standin.game.Frame;

/** Stand-in for the game's packet: here every packet is a custom payload that travels as one frame. */
public interface class_2596 {

    Frame frame();

    /** The frame of a payload buffer: its readable bytes, left unread. */
    static Frame frame(class_2960 id, class_2540 data) {
        byte[] bytes = new byte[data.readableBytes()];
        data.getBytes(data.readerIndex(), bytes);
        return new Frame(id.toString(), bytes);
    }
}
