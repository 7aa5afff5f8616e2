package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;

/**
 * Stand-in for Minecraft's atlas sprite: an icon named {@code domain:name} whose frames come from
 * {@code textures/items/} or {@code textures/blocks/}, a vertical strip of square frames. It loads
 * them from the client's resources when made and again on each reload; a missing texture leaves
 * it with no frames.
 */
public class TextureAtlasSprite implements IIcon, IResourceManagerReloadListener {
    private final String name;
    private final ResourceLocation texture;
    private final List<int[][]> frames = new ArrayList<>();
    private int width;
    private int height;

    /**
     * Unlike the game, where the texture map loads sprites when it stitches, each sprite here
     * loads its own texture and registers for reloads.
     */
    public TextureAtlasSprite(String name, boolean block) {
        this.name = name;
        int colon = name.indexOf(':');
        this.texture = new ResourceLocation(colon < 0 ? "minecraft" : name.substring(0, colon),
            (block ? "textures/blocks/" : "textures/items/") + name.substring(colon + 1) + ".png");
        IReloadableResourceManager resources = (IReloadableResourceManager) Minecraft.func_71410_x().func_110442_L();
        resources.func_110542_a(this);
        func_110549_a(resources);
    }

    @Override
    public void func_110549_a(IResourceManager manager) {
        frames.clear();
        width = height = 0;
        try (InputStream in = manager.func_110536_a(texture).func_110527_b()) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) return;
            // Frames are squares of the narrower side, so a 16×48 image gives three; the game
            // reads frames from animation metadata.
            int side = Math.min(image.getWidth(), image.getHeight());
            for (int top = 0; top + side <= image.getHeight(); top += side) {
                // Each frame holds one level of full-size pixels; the game adds one per mipmap.
                frames.add(new int[][]{image.getRGB(0, top, image.getWidth(), side, null, 0, image.getWidth())});
            }
            width = image.getWidth();
            height = side;
        } catch (IOException missing) {
            // A missing texture leaves the sprite with no frames.
        }
    }

    /** getIconName */
    @Override
    public String func_94215_i() {
        return name;
    }

    /** getFrameCount */
    public int func_110970_k() {
        return frames.size();
    }

    /** getIconWidth */
    public int func_94211_a() {
        return width;
    }

    /** getIconHeight */
    public int func_94216_b() {
        return height;
    }

    /** getFrameTextureData: the mip levels of one frame, ARGB. */
    public int[][] func_147965_a(int frame) {
        return frames.get(frame);
    }
}
