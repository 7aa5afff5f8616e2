/*
 * Sets up what the tests run against. texture writes a PNG into the temporary pack and returns the
 * icon name for setTextureName, and init runs the mod's init for one side. hover posts a
 * TooltipEvent on the Forge bus, then reads slot 6 of the palette the handler left active.
 * assertDominant judges a colour by its leading channel rather than by an exact value.
 */
package com.galroren.chromaticspectrum;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.galroren.chromaticspectrum.color.DynamicPalette;
import com.slprime.chromatictooltips.api.TooltipTarget;
import com.slprime.chromatictooltips.event.TooltipEvent;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.relauncher.Side;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;

/** The stand-in client on a resource pack that the test writes, and the mod loaded as its host loads it. */
public final class TestClient {
    public static final int RED = 0xFFE02020;
    public static final int GREEN = 0xFF20C020;
    public static final int BLUE = 0xFF2040E0;
    public static final int GREY = 0xFF909090;

    public final File pack;
    public final Minecraft minecraft;

    public TestClient(File pack) {
        this.pack = pack;
        this.minecraft = new Minecraft(pack);
    }

    public TestClient init(Side side) {
        new ChromaticSpectrum().init(new FMLInitializationEvent(side));
        return this;
    }

    /** Writes {@code assets/test/<path>.png}: a vertical strip of solid 16x16 frames, ARGB. */
    public String texture(String path, int... frames) throws IOException {
        BufferedImage image = new BufferedImage(16, 16 * frames.length, BufferedImage.TYPE_INT_ARGB);
        // For frames GREY, RED, GREY the image is 16x48 and row y takes frames[y / 16], so rows 16
        // to 31 are red.
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < 16; x++) image.setRGB(x, y, frames[y / 16]);
        }
        File file = new File(pack, "assets/test/" + path + ".png");
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
        // The folders are dropped from the icon name, so "textures/items/red" gives "test:red".
        return "test:" + path.substring(path.lastIndexOf('/') + 1);
    }

    /** Hovers the target as the tooltip mod does, and answers slot 6 of the palette it leaves. */
    public static int hover(TooltipTarget target) {
        MinecraftForge.EVENT_BUS.post(new TooltipEvent(target));
        // This is the slot 6 sentinel with alpha FF, so the answer is slot 6's RGB at full alpha,
        // whatever that slot's own alpha is.
        return DynamicPalette.resolveColor(0xFF010206);
    }

    public static int hover(ItemStack stack) {
        return hover(new TooltipTarget(stack, null, null));
    }

    /** The channel at this shift (16 red, 8 green, 0 blue) stands well above the other two. */
    public static void assertDominant(int shift, int argb) {
        int main = (argb >> shift) & 0xFF;
        for (int other = 0; other <= 16; other += 8) {
            // Every other channel must trail the main one by more than 40. RED passes at shift 16,
            // since E0 (224) is more than 20 (32) plus 40.
            assertTrue(String.format("%08X", argb), other == shift || main > ((argb >> other) & 0xFF) + 40);
        }
    }
}
