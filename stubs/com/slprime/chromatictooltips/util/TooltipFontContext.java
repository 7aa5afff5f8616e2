package com.slprime.chromatictooltips.util;

/**
 * Stand-in for the tooltip mod's font context: a pushed context's colours are the ones text is
 * drawn in. There is no screen here: pushing and drawing print each colour, ARGB.
 */
public class TooltipFontContext {
    private static TooltipFontContext current;

    protected int[] customColors;

    public TooltipFontContext(int[] customColors) {
        this.customColors = customColors;
    }

    public void pushContext() {
        current = this;
        StringBuilder line = new StringBuilder("  text colours:");
        for (int color : customColors) line.append(String.format(" %08X", color));
        System.out.println(line);
    }

    /** The pushed context's colour at this index. */
    public static int getColor(int index) {
        return current.customColors[index];
    }

    public static void drawString(String text, int x, int y, int color, boolean shadow) {
        System.out.println(String.format("  text \"%s\" at %d,%d: %08X", text, x, y, color));
    }
}
