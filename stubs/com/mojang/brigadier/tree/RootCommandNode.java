package com.mojang.brigadier.tree;

/** Stand-in for Brigadier's RootCommandNode: the nameless top of the tree. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null);
    }
}
