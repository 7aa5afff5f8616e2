package net.minecraft.item;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.IIcon;

/**
 * Stand-in for Minecraft's item: it gets its registry id when it is made, and its icon from its
 * texture name. Other mods' items subclass it, as in the game.
 */
public class Item {
    private static int nextId = 1;

    private final int id = nextId++;
    private String unlocalizedName = "item.null";
    protected IIcon itemIcon;

    /** getIdFromItem */
    public static int func_150891_b(Item item) {
        return item == null ? 0 : item.id;
    }

    public Item setTextureName(String name) {
        // The game only stores the name and makes the icon when icons are registered; here it is
        // made at once, so a Minecraft must exist first.
        itemIcon = new TextureAtlasSprite(name, false);
        return this;
    }

    public Item setUnlocalizedName(String name) {
        unlocalizedName = "item." + name;
        return this;
    }

    public String getUnlocalizedName(ItemStack stack) {
        return unlocalizedName;
    }

    /** isDamageable */
    public boolean func_77645_m() {
        return false;
    }

    /** getHasSubtypes */
    public boolean func_77614_k() {
        return false;
    }

    /** getColorFromItemStack: the tint of a render pass. */
    public int func_82790_a(ItemStack stack, int pass) {
        return 0xFFFFFF;
    }

    /** requiresMultipleRenderPasses */
    public boolean func_77623_v() {
        return false;
    }

    public IIcon getIcon(ItemStack stack, int pass) {
        return itemIcon;
    }

    public int getRenderPasses(int meta) {
        return func_77623_v() ? 2 : 1;
    }

    /** getIconIndex */
    public IIcon func_77650_f(ItemStack stack) {
        return itemIcon;
    }

    /** getSpriteNumber: 0 for the blocks atlas, 1 for items. */
    public int func_94901_k() {
        return 1;
    }
}
