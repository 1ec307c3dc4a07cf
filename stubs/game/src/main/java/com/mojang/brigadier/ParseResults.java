/** Stand-in for Brigadier's ParseResults: the outcome of CommandDispatcher.parse. */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.Collections;
import java.util.Map;

public class ParseResults<S> {
    private final CommandContext<S> context;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;
    /** Input offset where the last parsed node starts (0 when none). */
    final int lastNodeStart;

    ParseResults(CommandContext<S> context, StringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions, int lastNodeStart) {
        this.context = context;
        this.reader = reader;
        this.exceptions = Collections.unmodifiableMap(exceptions);
        this.lastNodeStart = lastNodeStart;
    }

    /** Source, input, the arguments and nodes parsed so far. */
    public CommandContext<S> getContext() {
        return context;
    }

    /** The input; its cursor is where parsing stopped (at the end when everything was parsed). */
    public StringReader getReader() {
        return reader;
    }

    /** Why each argument child failed at the point where parsing stopped, in the order tried. */
    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() {
        return exceptions;
    }
}
