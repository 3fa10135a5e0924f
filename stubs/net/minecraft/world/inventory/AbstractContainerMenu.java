package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's AbstractContainerMenu: the slots a container screen shows. */
public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
}
