package net.minecraft.world.item;

/** Stand-in for Minecraft's ItemStackTemplate: the item description a show-item hover carries. */
public final class ItemStackTemplate {

    private final ItemStack stack;

    public ItemStackTemplate(ItemStack stack) {
        this.stack = stack.copy();
    }

    /** A fresh stack each call, so callers cannot change the template. */
    public ItemStack create() {
        return stack.copy();
    }
}
