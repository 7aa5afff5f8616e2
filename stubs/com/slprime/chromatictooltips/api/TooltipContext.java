package com.slprime.chromatictooltips.api;

/** Stand-in for the tooltip mod's context of one tooltip. */
public class TooltipContext {
    private final TooltipTarget target;

    public TooltipContext(TooltipTarget target) {
        this.target = target;
    }

    public TooltipTarget getTarget() {
        return target;
    }
}
