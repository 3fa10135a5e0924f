package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Brigadier's CommandDispatcher: holds the command tree and runs typed commands. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the node actually in the tree, which is the older one when names merged.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Runs input (no leading slash, tokens split by single spaces) and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                // Each node after the first must be preceded by exactly one space.
                if (reader.peek() != ' ') throw unknown(input, reader.getCursor());
                reader.skip();
                if (!reader.canRead()) throw unknown(input, reader.getCursor());
            }
            // A literal named like the next token wins over any argument.
            int start = reader.getCursor();
            int end = input.indexOf(' ', start);
            CommandNode<S> next = node.getChild(input.substring(start, end < 0 ? input.length() : end));
            if (next instanceof LiteralCommandNode) reader.setCursor(end < 0 ? input.length() : end);
            else next = matchArgument(node, reader, arguments);
            if (next == null) throw unknown(input, reader.getCursor());
            node = next;
        }
        if (node.getCommand() == null) throw unknown(input, reader.getCursor());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> matchArgument(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> argument)) continue;
            reader.setCursor(start);
            Object value = argument.getType().parse(reader);
            // A parse that stops mid-token did not match this argument.
            if (reader.canRead() && reader.peek() != ' ') continue;
            arguments.put(argument.getName(), value);
            return argument;
        }
        reader.setCursor(start);
        return null;
    }

    private static CommandSyntaxException unknown(String input, int cursor) {
        return new CommandSyntaxException("Unknown or incomplete command '" + input + "' at position " + cursor + ": "
                + input.substring(0, cursor) + "<--[HERE]");
    }
}
