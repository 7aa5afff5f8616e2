/*
 * Tests where the tooltip handler takes its palette from for each kind of target. An item uses its
 * texture unless a material colour or a tint overrides it, and a fluid uses its set colour over
 * its icon. An item holding a fluid uses the contained fluid, and the default palette applies when
 * there is no item or no fluid.
 */
package com.galroren.chromaticspectrum.handler;

import static com.galroren.chromaticspectrum.TestClient.BLUE;
import static com.galroren.chromaticspectrum.TestClient.GREEN;
import static com.galroren.chromaticspectrum.TestClient.GREY;
import static com.galroren.chromaticspectrum.TestClient.RED;
import static com.galroren.chromaticspectrum.TestClient.assertDominant;
import static com.galroren.chromaticspectrum.TestClient.hover;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galroren.chromaticspectrum.TestClient;
import com.galroren.chromaticspectrum.color.SpectralColorExtractor;
import com.slprime.chromatictooltips.api.TooltipTarget;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

public class SpectrumEventHandlerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private TestClient client;

    @Before
    public void start() {
        client = new TestClient(tmp.getRoot()).init(Side.CLIENT);
    }

    /** A material colour, as material items report it. */
    public static class MaterialItem extends Item {
        /**
         * Green, as the shorts 32, 192, 32 with a fourth value of 0. The item's texture is red, so
         * a green result shows this colour won.
         */
        public short[] getRGBa(ItemStack stack) {
            return new short[]{32, 192, 32, 0};
        }
    }

    @Test
    public void anItemFollowsItsTextureItsMaterialColourOrItsTint() throws Exception {
        String red = client.texture("textures/items/red", RED);
        assertDominant(16, hover(new ItemStack(new Item().setTextureName(red), 1, 0)));
        assertDominant(8, hover(new ItemStack(new MaterialItem().setTextureName(red), 1, 0)));

        Item tinted = new Item() {
            @Override
            public int func_82790_a(ItemStack stack, int pass) {
                return BLUE & 0xFFFFFF;
            }
        };
        assertDominant(0, hover(new ItemStack(tinted, 1, 0)));
    }

    @Test
    public void aFluidAndAnItemHoldingOneFollowTheFluid() throws Exception {
        // The still icon is grey, so the blue result comes from setColor.
        Fluid blueWater = new Fluid().setColor(BLUE & 0xFFFFFF)
            .setStillIcon(new TextureAtlasSprite(client.texture("textures/blocks/water", GREY), true));
        assertDominant(0, hover(new TooltipTarget(null, new FluidStack(blueWater, 1000), null)));

        Fluid lava = new Fluid().setStillIcon(new TextureAtlasSprite(client.texture("textures/blocks/lava", RED), true));
        // The bucket's own texture is green, yet the target names lava as its contained fluid, and
        // the result is red.
        ItemStack bucket = new ItemStack(new Item().setTextureName(client.texture("textures/items/bucket", GREEN)), 1, 0);
        assertDominant(16, hover(new TooltipTarget(bucket, null, lava)));
    }

    @Test
    public void otherTargetsAndMissingFluidsGetTheDefaultPalette() throws Exception {
        ItemStack red = new ItemStack(new Item().setTextureName(client.texture("textures/items/red", RED)), 1, 0);
        int defaultColour = SpectralColorExtractor.DEFAULT_PALETTE.slots[6];

        assertDominant(16, hover(red));
        assertEquals(defaultColour, hover(new TooltipTarget(null, null, null)));
        // The red hovers between the empty targets show that each empty target resets to the
        // default rather than keeping the last palette.
        assertDominant(16, hover(red));
        assertEquals(defaultColour, hover(new TooltipTarget(null, new FluidStack(null, 1000), null)));
    }
}
