// Stand-in for Mojang's brigadier CommandDispatcher: holds the registered trees, runs a typed line and completes a partial one.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Each call appends a root, so two commands sharing a first literal stay separate and the
     * first registered wins; brigadier merges them into one node and returns the built
     * LiteralCommandNode.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead()) {
            if (node != null) {
                if (reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                reader.skip();
            }
            node = parseChild(node == null ? roots : node.getArguments(), reader, source, arguments);
        }
        if (node == null || node.getCommand() == null) {
            throw reader.error("Unknown or incomplete command, see below for error");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Literals are tried before arguments; an argument's own parse error wins over "unknown". */
    private ArgumentBuilder<S, ?> parseChild(List<ArgumentBuilder<S, ?>> children, StringReader reader, S source,
                                             Map<String, Object> arguments) throws CommandSyntaxException {
        int start = reader.getCursor();
        CommandSyntaxException argumentError = null;
        for (ArgumentBuilder<S, ?> child : children) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            try {
                if (child.parse(reader, arguments)) return child;
            } catch (CommandSyntaxException e) {
                argumentError = e;
            }
        }
        reader.setCursor(start);
        throw argumentError != null ? argumentError : reader.error("Unknown or incomplete command, see below for error");
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> children = roots;
        while (true) {
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> next = null;
            try {
                next = parseChild(children, reader, source, arguments);
            } catch (CommandSyntaxException ignored) {
            }
            if (next == null || !reader.canRead() || reader.peek() != ' ') {
                SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
                CommandContext<S> context = new CommandContext<>(source, arguments);
                for (ArgumentBuilder<S, ?> child : children) {
                    if (!child.canUse(source)) continue;
                    try {
                        child.listSuggestions(context, builder);
                    } catch (CommandSyntaxException ignored) {
                    }
                }
                return builder.buildFuture();
            }
            reader.skip();
            children = next.getArguments();
        }
    }
}
