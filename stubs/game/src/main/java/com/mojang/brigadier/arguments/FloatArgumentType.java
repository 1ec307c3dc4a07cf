/** Stand-in for Brigadier's FloatArgumentType: a float within optional bounds. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float min;
    private final float max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min) {
        return new FloatArgumentType(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = reader.readFloat();
        if (value < min || value > max) {
            reader.setCursor(start);
            String bound = value < min ? "less than " + min : "more than " + max;
            // Brigadier throws its built-in floatTooLow or floatTooBig types, carrying value and
            // bound as arguments; this stub instead throws a simple exception with fixed text.
            throw new SimpleCommandExceptionType(new LiteralMessage(
                    "Float must not be " + bound + ", found " + value)).createWithContext(reader);
        }
        return value;
    }
}
