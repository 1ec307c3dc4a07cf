package standin.game;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;

/** One frame on the stand-in connection: a channel id and its bytes. */
public record Frame(String channel, byte[] data) {
    /** The client's chat command (its text, as a game string). */
    public static final String COMMAND = "minecraft:chat_command";
    /** A chat line for the client (its text, then its colour code or ""). */
    public static final String CHAT = "minecraft:system_chat";

    /** A frame whose bytes are the given game strings. */
    public static Frame of(String channel, String... values) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        for (String value : values) buf.method_10814(value);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new Frame(channel, data);
    }

    public class_2540 buffer() {
        return new class_2540(Unpooled.wrappedBuffer(data));
    }
}
