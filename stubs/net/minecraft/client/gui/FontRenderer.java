package net.minecraft.client.gui;

/** Stand-in for Minecraft's font renderer, a type the item renderer takes. */
public class FontRenderer {
}
