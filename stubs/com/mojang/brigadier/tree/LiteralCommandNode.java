package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

/** Stand-in for Brigadier's LiteralCommandNode: matches its name as a fixed word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String name, Command<S> command) {
        super(name, command);
    }
}
