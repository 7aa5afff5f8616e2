package net.minecraft.block;

import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.util.IIcon;

/** Stand-in for Minecraft's block: one icon, set by the block, on every side. */
public class Block {
    protected IIcon blockIcon;

    /** getBlockFromItem */
    public static Block func_149634_a(Item item) {
        return item instanceof ItemBlock ? ((ItemBlock) item).field_150939_a : null;
    }

    /** getIcon */
    public IIcon func_149691_a(int side, int meta) {
        return blockIcon;
    }
}
