package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.item.ItemStack;

/** Stand-in for Minecraft's item renderer; without OpenGL it draws nothing. */
public class RenderItem {
    private static final RenderItem INSTANCE = new RenderItem();

    /** zLevel */
    public float field_77023_b;

    public static RenderItem getInstance() {
        return INSTANCE;
    }

    /**
     * Ignores every argument, where the game draws the stack's icons at x, y.
     */
    public void renderItemIntoGUI(FontRenderer font, TextureManager textures, ItemStack stack, int x, int y, boolean effect) {
    }
}
