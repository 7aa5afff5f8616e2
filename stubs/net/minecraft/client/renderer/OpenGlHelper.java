package net.minecraft.client.renderer;

/** Stand-in for Minecraft's GL helper. There is no OpenGL here, so framebuffers are not supported. */
public class OpenGlHelper {
    public static int field_153198_e = 0x8D40;

    /** isFramebufferEnabled */
    public static boolean func_148822_b() {
        // Always false here, while the game checks GL support and its settings.
        return false;
    }

    /** bindFramebuffer: nothing to bind without OpenGL. */
    public static void func_153171_g(int target, int framebuffer) {
    }
}
