package com.slprime.chromatictooltips.event;

import com.slprime.chromatictooltips.api.TooltipTarget;

import cpw.mods.fml.common.eventhandler.Event;

/** Stand-in for the event the tooltip mod posts on the Forge bus before it draws a tooltip. */
public class TooltipEvent extends Event {
    public final TooltipTarget target;

    public TooltipEvent(TooltipTarget target) {
        this.target = target;
    }
}
