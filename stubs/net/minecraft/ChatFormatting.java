package net.minecraft;

/** Stand-in for Minecraft's ChatFormatting: the chat colours the mod uses. */
public enum ChatFormatting {
    GOLD, GREEN, YELLOW, GRAY, WHITE, AQUA, DARK_GRAY, RED
}
