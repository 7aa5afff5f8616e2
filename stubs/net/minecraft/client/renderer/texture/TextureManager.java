package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's texture manager, a type the item renderer takes. */
public class TextureManager {
}
