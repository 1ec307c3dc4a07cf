package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game's packet buffer: a netty buffer with the game's wire format (VarInt,
 * VarInt-prefixed UTF-8 strings). It reads and writes the buffer it wraps, with indices of its own.
 */
@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {

    /**
     * The game's buffer forwards every call to the wrapped buffer, so its reads and writes move
     * that buffer's indices.
     */
    public class_2540(ByteBuf parent) {
        super(parent);
    }

    public int method_10816() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("VarInt too big");
    }

    public class_2540 method_10804(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    /**
     * There is no length cap here. The game's no-argument string read limits strings to 32767
     * characters and throws beyond that.
     */
    public String method_19772() {
        int length = method_10816();
        if (length < 0 || length > readableBytes()) {
            throw new IllegalStateException("String length " + length + " exceeds the buffer");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Reads a string of at most maxLength characters. */
    public String method_10800(int maxLength) {
        String value = method_19772();
        if (value.length() > maxLength) {
            throw new IllegalStateException("String longer than " + maxLength + " characters");
        }
        return value;
    }

    public class_2540 method_10814(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public class_2540 method_52974(long value) {
        writeLong(value);
        return this;
    }

    public class_2540 method_52941(float value) {
        writeFloat(value);
        return this;
    }

    public class_2540 method_53002(int value) {
        writeInt(value);
        return this;
    }

    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    public class_2540 method_52983(byte[] bytes) {
        writeBytes(bytes);
        return this;
    }

    public class_2540 method_52979(byte[] into) {
        readBytes(into);
        return this;
    }

    public class_2540 method_52952(int index, byte[] into) {
        getBytes(index, into);
        return this;
    }
}
