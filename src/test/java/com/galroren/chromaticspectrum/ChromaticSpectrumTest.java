/*
 * Checks that the mod listens for tooltips only after a client-side init. With the same red item,
 * a server-side init leaves hover answering the default palette's slot 6, and only a later
 * client-side init makes it come out red.
 */
package com.galroren.chromaticspectrum;

import static com.galroren.chromaticspectrum.TestClient.RED;
import static com.galroren.chromaticspectrum.TestClient.assertDominant;
import static com.galroren.chromaticspectrum.TestClient.hover;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galroren.chromaticspectrum.color.SpectralColorExtractor;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class ChromaticSpectrumTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void registersTheHandlerOnTheClientOnly() throws Exception {
        TestClient client = new TestClient(tmp.getRoot()).init(Side.SERVER);
        ItemStack red = new ItemStack(new Item().setTextureName(client.texture("textures/items/red", RED)), 1, 0);
        assertEquals(SpectralColorExtractor.DEFAULT_PALETTE.slots[6], hover(red));

        // This builds a second mod object and inits it on the client side; the item and its
        // texture are unchanged.
        client.init(Side.CLIENT);
        assertDominant(16, hover(red));
    }
}
