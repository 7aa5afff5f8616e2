package net.minecraft.client.shader;

/** Stand-in for Minecraft's framebuffer; without OpenGL it holds nothing. */
public class Framebuffer {
    /**
     * Allocates nothing, where the game creates GL textures.
     */
    public Framebuffer(int width, int height, boolean depth) {
    }

    /** setFramebufferColor */
    public void func_147604_a(float red, float green, float blue, float alpha) {
    }

    /** framebufferClear */
    public void func_147614_f() {
    }

    /** bindFramebuffer */
    public void func_147610_a(boolean viewport) {
    }
}
