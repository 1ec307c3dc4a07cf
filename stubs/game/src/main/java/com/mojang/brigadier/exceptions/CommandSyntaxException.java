/** Stand-in for Brigadier's CommandSyntaxException: a parse or execution error, optionally pointing into the input. */
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final int CONTEXT_LENGTH = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    /**
     * Unlike Brigadier's constructors, these take no CommandExceptionType.
     */
    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null || cursor < 0) {
            return text;
        }
        return text + " at position " + cursor + ": " + context() + "<--[HERE]";
    }

    public Message getRawMessage() {
        return message;
    }

    private String context() {
        int end = Math.min(cursor, input.length());
        int start = Math.max(0, end - CONTEXT_LENGTH);
        return (start > 0 ? "..." : "") + input.substring(start, end);
    }
}
