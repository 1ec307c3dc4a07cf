package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.Collection;

/** Stand-in for the game's players argument: a player name or @a, resolved against the server's players. */
public class class_2186 implements ArgumentType<class_2300> {
    private static final SimpleCommandExceptionType NOT_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType INVALID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or selector"));

    public static class_2186 method_9308() {
        return new class_2186();
    }

    @Override
    public class_2300 parse(StringReader reader) throws CommandSyntaxException {
        // Only @a is accepted, with no bracketed options. The game also takes selectors such as
        // @p, @r and @s.
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!"a".equals(reader.readUnquotedString())) throw INVALID.createWithContext(reader);
            return new class_2300(null);
        }
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw INVALID.createWithContext(reader);
        return new class_2300(name);
    }

    public static Collection<class_3222> method_9312(CommandContext<class_2168> context, String name)
            throws CommandSyntaxException {
        Collection<class_3222> players = context.getArgument(name, class_2300.class).resolve(context.getSource());
        if (players.isEmpty()) throw NOT_FOUND.create();
        return players;
    }
}
