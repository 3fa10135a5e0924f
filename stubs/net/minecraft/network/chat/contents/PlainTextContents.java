package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

/** Stand-in for Minecraft's PlainTextContents: literal text. */
public record PlainTextContents(String text) implements ComponentContents {}
