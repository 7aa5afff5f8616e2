package net.minecraft.client.renderer;

/** Stand-in for Minecraft's tessellator; without OpenGL it draws nothing. */
public class Tessellator {
    public static final Tessellator field_78398_a = new Tessellator();

    /** draw */
    public int func_78381_a() {
        return 0;
    }
}
