/*
 * Checks that the colour found for an item stays cached until a resource reload. After the gem's
 * PNG is rewritten blue, the item still hovers red, and only after refreshResources does it come
 * out blue.
 */
package com.galroren.chromaticspectrum;

import static com.galroren.chromaticspectrum.TestClient.BLUE;
import static com.galroren.chromaticspectrum.TestClient.RED;
import static com.galroren.chromaticspectrum.TestClient.assertDominant;
import static com.galroren.chromaticspectrum.TestClient.hover;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cpw.mods.fml.relauncher.Side;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

public class ResourceReloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aResourceReloadClearsTheColourCache() throws Exception {
        TestClient client = new TestClient(tmp.getRoot()).init(Side.CLIENT);
        ItemStack stack = new ItemStack(new Item().setTextureName(client.texture("textures/items/gem", RED)), 1, 0);
        assertDominant(16, hover(stack));

        client.texture("textures/items/gem", BLUE);
        // Past 150 ms a palette is taken whole, not blended from the last one.
        Thread.sleep(200);
        // Still red, although the file on disk is now blue.
        assertDominant(16, hover(stack));

        client.minecraft.refreshResources();
        Thread.sleep(200);
        assertDominant(0, hover(stack));
    }
}
