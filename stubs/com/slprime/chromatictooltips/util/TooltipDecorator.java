package com.slprime.chromatictooltips.util;

import com.slprime.chromatictooltips.api.TooltipContext;

/**
 * Stand-in for the tooltip mod's frame decorator. There is no screen here: drawing prints each
 * colour of the frame, ARGB.
 */
public class TooltipDecorator {
    protected int[] colors;

    public TooltipDecorator(int[] colors) {
        this.colors = colors;
    }

    public void draw(double x, double y, int width, int height, TooltipContext context, int page) {
        StringBuilder line = new StringBuilder("  frame colours:");
        for (int color : colors) line.append(String.format(" %08X", color));
        System.out.println(line);
    }
}
