/*
 * Tests the colour extractor through its cache-key functions and otherwise through hovers. It
 * covers how item and fluid keys are packed, how an animated texture comes down to one colour,
 * which items get a rainbow instead of their texture, and how a wand chooses among its parts. Each
 * test gets a fresh pack and a client-side init.
 */
package com.galroren.chromaticspectrum.color;

import static com.galroren.chromaticspectrum.TestClient.BLUE;
import static com.galroren.chromaticspectrum.TestClient.GREEN;
import static com.galroren.chromaticspectrum.TestClient.GREY;
import static com.galroren.chromaticspectrum.TestClient.RED;
import static com.galroren.chromaticspectrum.TestClient.assertDominant;
import static com.galroren.chromaticspectrum.TestClient.hover;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galroren.chromaticspectrum.TestClient;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;

public class SpectralColorExtractorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestClient client;

    @Before
    public void start() {
        client = new TestClient(tmp.getRoot()).init(Side.CLIENT);
    }

    @Test
    public void identityKeysHoldIdMetaAndTheStaticTagsOnly() {
        Item item = new Item();
        // An item key holds the id from bit 48 and the meta from bit 32, so meta 3 adds 3L << 32
        // and nothing else.
        long id = (long) Item.func_150891_b(item) << 48;
        assertEquals(id | 3L << 32, SpectralColorExtractor.computeSmoothIdentityKey(new ItemStack(item, 1, 3)));

        // An item whose func_77645_m answers true is keyed without its meta, so meta 57 here
        // leaves only the id bits.
        Item tool = new Item() {
            @Override
            public boolean func_77645_m() {
                return true;
            }
        };
        assertEquals((long) Item.func_150891_b(tool) << 48,
            SpectralColorExtractor.computeSmoothIdentityKey(new ItemStack(tool, 1, 57)));

        // A tag holding only Name keeps the plain id-and-meta key, while a tag holding rod changes
        // it, so only some tags count toward the key.
        NBTTagCompound display = new NBTTagCompound();
        display.setString("Name", "Renamed");
        ItemStack renamed = new ItemStack(item, 1, 3);
        renamed.setTagCompound(display);
        assertEquals(id | 3L << 32, SpectralColorExtractor.computeSmoothIdentityKey(renamed));
        NBTTagCompound wand = new NBTTagCompound();
        wand.setString("rod", "wood");
        ItemStack withRod = new ItemStack(item, 1, 3);
        withRod.setTagCompound(wand);
        assertNotEquals(id | 3L << 32, SpectralColorExtractor.computeSmoothIdentityKey(withRod));

        Fluid fluid = new Fluid();
        // A fluid key sets the top bit over the fluid id, so a fluid with id 5 would key as
        // 0x8000000000000005.
        assertEquals(0x8000000000000000L | fluid.getID(), SpectralColorExtractor.computeFluidIdentityKey(fluid));
    }

    @Test
    public void anAnimatedTextureSkipsFramesOfAnotherKindAndStaysNearItsFirstFrame() throws Exception {
        Item greyThenRed = new Item().setTextureName(client.texture("textures/items/blink", GREY, RED, GREY));
        assertDominant(16, hover(new ItemStack(greyThenRed, 1, 0)));

        // The green frame only pulls the palette part of the way, from red toward orange.
        Item redThenGreen = new Item().setTextureName(client.texture("textures/items/shift", RED, GREEN));
        int colour = hover(new ItemStack(redThenGreen, 1, 0));
        float hue = hsb(colour)[0];
        // Red sits at hue 0. The window below 0.25 or above 0.98 accepts red through orange and
        // shades just under red, but not the green frame's hue of about 0.33.
        assertTrue(String.format("%08X", colour), hue < 0.25F || hue > 0.98F);
    }

    /** Named as the marker interface of cosmic items. */
    public interface ICosmicRenderItem { }

    public static class CosmicItem extends Item implements ICosmicRenderItem { }

    @Test
    public void cosmicItemsGetTheRainbowInsteadOfTheirTexture() throws Exception {
        String grey = client.texture("textures/items/ingot", GREY);
        // The grey ingot alone gives saturation under 0.3. The same grey texture gives over 0.5
        // when the item implements ICosmicRenderItem, has the unlocalized name infinity_ingot, or
        // uses an icon named infinity_sword.
        assertTrue(hsb(hover(new ItemStack(new Item().setTextureName(grey), 1, 0)))[1] < 0.3F);
        assertTrue(hsb(hover(new ItemStack(new CosmicItem().setTextureName(grey), 1, 0)))[1] > 0.5F);
        Item infinityIngot = new Item().setTextureName(grey).setUnlocalizedName("infinity_ingot");
        assertTrue(hsb(hover(new ItemStack(infinityIngot, 1, 0)))[1] > 0.5F);
        Item infinityIcon = new Item().setTextureName(client.texture("textures/items/infinity_sword", GREY));
        assertTrue(hsb(hover(new ItemStack(infinityIcon, 1, 0)))[1] > 0.5F);
    }

    /** A wand part with its texture, as wand mods have them. */
    public static class Part {
        private final ResourceLocation texture;

        Part(ResourceLocation texture) {
            this.texture = texture;
        }

        public ResourceLocation getTexture() {
            return texture;
        }

        /**
         * Answers red's RGB with the alpha byte cleared, 0xE02020, for any focus stack.
         */
        public int getFocusColor(ItemStack focus) {
            return RED & 0xFFFFFF;
        }
    }

    /**
     * Its rod and cap point at test:textures/models/rod.png and cap.png, which the wand test
     * writes before it hovers.
     */
    public static class Wand extends Item {
        public Part getRod(ItemStack stack) {
            return new Part(new ResourceLocation("test", "textures/models/rod.png"));
        }

        public Part getCap(ItemStack stack) {
            return new Part(new ResourceLocation("test", "textures/models/cap.png"));
        }
    }

    /**
     * Neither its focus part nor its focus item has a texture, and no red texture is written in
     * that test, so a red hover can only match getFocusColor.
     */
    public static class FocusedWand extends Wand {
        public Part getFocus(ItemStack stack) {
            return new Part(null);
        }

        public ItemStack getFocusItem(ItemStack stack) {
            return new ItemStack(new Item(), 1, 0);
        }
    }

    @Test
    public void aWandTakesItsMostColourfulPart() throws Exception {
        client.texture("textures/models/rod", GREY);
        // A light blue whose blue byte FF leads its red and green bytes (66) by 153, set against a
        // grey rod with no leading channel.
        client.texture("textures/models/cap", 0xFF6666FF);
        assertDominant(0, hover(new ItemStack(new Wand(), 1, 0)));
        // A focus more saturated than the cap takes the lead.
        assertDominant(16, hover(new ItemStack(new FocusedWand(), 1, 0)));
    }

    /**
     * Color.RGBtoHSB gives hue, saturation and brightness, each from 0 to 1; the alpha byte is
     * never passed in.
     */
    private static float[] hsb(int argb) {
        return Color.RGBtoHSB((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, null);
    }
}
