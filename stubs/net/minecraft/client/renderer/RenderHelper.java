package net.minecraft.client.renderer;

/** Stand-in for Minecraft's lighting helper; without OpenGL it does nothing. */
public class RenderHelper {
    /** enableGUIStandardItemLighting */
    public static void func_74520_c() {
    }

    /** disableStandardItemLighting */
    public static void func_74518_a() {
    }
}
