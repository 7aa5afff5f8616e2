/*
 * Checks how colours resolve against the palette made active. Sentinels take their slot's colour
 * and other colours pass through. An array is copied only when one of its entries changes, and the
 * input array is left as it was.
 */
package com.galroren.chromaticspectrum.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DynamicPaletteTest {

    @Test
    public void sentinelsResolveToTheirSlotAndOtherColoursPassUnchanged() {
        DynamicPalette palette = DynamicPalette.fromHSV(0.33F, 0.8F, 0.9F);
        DynamicPalette.setActive(palette);

        // 0x010200 and 0x010216 have the sentinel's form, yet they come back unchanged, so they
        // name no slot.
        assertEquals(0xFF010200, DynamicPalette.resolveColor(0xFF010200));
        assertEquals(0xFF010216, DynamicPalette.resolveColor(0xFF010216));
        assertEquals(0xFF123456, DynamicPalette.resolveColor(0xFF123456));
        // Alpha 0 keeps the slot's own alpha (slot 10 is translucent); any other alpha replaces it.
        assertEquals(palette.slots[10], DynamicPalette.resolveColor(0x0001020A));
        assertEquals(0x44000000, palette.slots[10] & 0xFF000000);
        assertEquals(0x80000000 | (palette.slots[6] & 0xFFFFFF), DynamicPalette.resolveColor(0x80010206));

        int[] plain = {0xFF123456, 0xFF010216};
        // Nothing in plain resolves, so the very same array object comes back rather than a copy.
        assertSame(plain, DynamicPalette.resolveColorArray(plain));
        int[] styled = {0xFF123456, 0x80010206};
        int[] resolved = DynamicPalette.resolveColorArray(styled);
        assertNotSame(styled, resolved);
        assertArrayEquals(new int[]{0xFF123456, 0x80010206}, styled);
        assertArrayEquals(new int[]{0xFF123456, DynamicPalette.resolveColor(0x80010206)}, resolved);
    }
}
