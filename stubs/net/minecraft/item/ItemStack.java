package net.minecraft.item;

import net.minecraft.nbt.NBTTagCompound;

/** Stand-in for Minecraft's item stack: an item, its damage and its tags. */
public final class ItemStack {
    private final Item item;
    private final int damage;
    private NBTTagCompound tag;

    /**
     * The size is ignored, unlike the game's stack, which keeps it as its stack size.
     */
    public ItemStack(Item item, int size, int damage) {
        this.item = item;
        this.damage = damage;
    }

    public void setTagCompound(NBTTagCompound tag) {
        this.tag = tag;
    }

    /** getItem */
    public Item func_77973_b() {
        return item;
    }

    /** getItemDamage */
    public int func_77960_j() {
        return damage;
    }

    /** getTagCompound */
    public NBTTagCompound func_77978_p() {
        return tag;
    }

    /** getUnlocalizedName */
    public String func_77977_a() {
        return item.getUnlocalizedName(this);
    }
}
