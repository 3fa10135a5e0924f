package net.minecraft.client.input;

/** Stand-in for Minecraft's MouseButtonEvent: a mouse button press at a GUI position. */
public record MouseButtonEvent(double x, double y, int button) {
}
