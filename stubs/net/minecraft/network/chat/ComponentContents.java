package net.minecraft.network.chat;

/** Stand-in for Minecraft's ComponentContents: the own text of one component node. */
public interface ComponentContents {

    /** This node's text, without siblings. */
    String text();
}
