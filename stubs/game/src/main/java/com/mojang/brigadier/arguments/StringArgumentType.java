/** Stand-in for Brigadier's StringArgumentType: a single word, or a quoted-or-unquoted string. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    /**
     * Brigadier also offers greedyString, which reads the rest of the input; this stub has only
     * word and string.
     */
    private final boolean allowQuotes;

    private StringArgumentType(boolean allowQuotes) {
        this.allowQuotes = allowQuotes;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType string() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return allowQuotes ? reader.readString() : reader.readUnquotedString();
    }
}
