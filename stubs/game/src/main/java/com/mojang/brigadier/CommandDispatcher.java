/** Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses, executes and completes input. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = error("Unknown command");
    private static final SimpleCommandExceptionType INCORRECT_ARGUMENT = error("Incorrect argument for command");
    private static final SimpleCommandExceptionType INCOMPLETE = error("Unknown or incomplete command");
    private static final SimpleCommandExceptionType EXPECTED_SPACE = error("Expected a space after the argument");

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the command at the root; a root literal of the same name is merged with it. Returns the root's node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Unlike Brigadier, which returns the newly built node even when it was merged into an
        // existing one, this returns the node that sits in the tree.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs only the last node's command, with no redirects, forks or result consumers as in
     * Brigadier; with several failed arguments the first recorded error is thrown, where Brigadier
     * throws a generic unknown-argument error.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        List<ParsedCommandNode<S>> nodes = parse.getContext().getNodes();
        if (reader.canRead()) {
            if (!parse.getExceptions().isEmpty()) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (nodes.isEmpty() ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT).createWithContext(reader);
        }
        if (nodes.isEmpty()) {
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        Command<S> command = nodes.get(nodes.size() - 1).getNode().getCommand();
        if (command == null) {
            throw INCOMPLETE.createWithContext(reader);
        }
        return command.run(parse.getContext());
    }

    /** Walks the tree word by word (words separated by single spaces) as far as the input allows. */
    public ParseResults<S> parse(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        List<ParsedCommandNode<S>> nodes = new ArrayList<>();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        CommandNode<S> node = root;
        int lastNodeStart = 0;
        while (reader.canRead() && reader.peek() != ' ') {
            int start = reader.getCursor();
            CommandNode<S> next = parseChild(node, reader, source, arguments, errors);
            if (next == null) {
                reader.setCursor(start);
                break;
            }
            nodes.add(new ParsedCommandNode<>(next));
            lastNodeStart = start;
            node = next;
            if (reader.canRead()) {
                reader.skip(); // the space after the word
            }
        }
        CommandContext<S> context = new CommandContext<>(source, input, arguments, nodes);
        return new ParseResults<>(context, reader, errors, lastNodeStart);
    }

    /** Suggests completions for the word at the end of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getReader().getString();
        S source = parse.getContext().getSource();
        ParseResults<S> base = parse;
        int start = parse.getReader().getCursor();
        if (!parse.getReader().canRead() && !parse.getContext().getNodes().isEmpty() && !input.endsWith(" ")) {
            // The last word parsed fine; complete it against its siblings instead.
            start = parse.lastNodeStart;
            base = parse(input.substring(0, start), source);
        }
        List<ParsedCommandNode<S>> nodes = base.getContext().getNodes();
        CommandNode<S> parent = nodes.isEmpty() ? root : nodes.get(nodes.size() - 1).getNode();

        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(source)) {
                continue;
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
            if (child instanceof LiteralCommandNode) {
                futures.add(builder.suggest(child.getName()).buildFuture());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument) {
                SuggestionProvider<S> provider = argument.getSuggestionProvider();
                if (provider != null) {
                    try {
                        CompletableFuture<Suggestions> future = provider.getSuggestions(base.getContext(), builder);
                        if (future != null) {
                            futures.add(future);
                        }
                    } catch (CommandSyntaxException e) {
                        // a provider that fails simply suggests nothing
                    }
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .handle((ignored, failure) -> merge(futures));
    }

    /**
     * A matching literal wins outright, and otherwise the first argument type that parses is
     * taken, where Brigadier tries every relevant child and keeps the best of the resulting
     * parses; redirects are not followed.
     */
    private CommandNode<S> parseChild(CommandNode<S> parent, StringReader reader, S source,
                                      Map<String, Object> arguments,
                                      Map<CommandNode<S>, CommandSyntaxException> errors) {
        int start = reader.getCursor();
        String input = reader.getString();
        errors.clear();
        for (CommandNode<S> child : parent.getChildren()) {
            if (child instanceof LiteralCommandNode && child.canUse(source)) {
                int end = start + child.getName().length();
                if (input.startsWith(child.getName(), start) && (end == input.length() || input.charAt(end) == ' ')) {
                    reader.setCursor(end);
                    return child;
                }
            }
        }
        for (CommandNode<S> child : parent.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                reader.setCursor(start);
                try {
                    Object value = argument.getType().parse(reader);
                    if (reader.canRead() && reader.peek() != ' ') {
                        throw EXPECTED_SPACE.createWithContext(reader);
                    }
                    arguments.put(argument.getName(), value);
                    errors.clear();
                    return child;
                } catch (CommandSyntaxException e) {
                    errors.put(child, e);
                }
            }
        }
        return null;
    }

    /**
     * Keeps the first suggestion for each text in the order found, where Brigadier's
     * Suggestions.merge sorts them case-insensitively.
     */
    private static Suggestions merge(List<CompletableFuture<Suggestions>> futures) {
        Map<String, Suggestion> byText = new LinkedHashMap<>();
        for (CompletableFuture<Suggestions> future : futures) {
            if (!future.isCompletedExceptionally()) {
                for (Suggestion suggestion : future.join().getList()) {
                    byText.putIfAbsent(suggestion.getText(), suggestion);
                }
            }
        }
        return new Suggestions(new ArrayList<>(byText.values()));
    }

    private static SimpleCommandExceptionType error(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message));
    }
}
