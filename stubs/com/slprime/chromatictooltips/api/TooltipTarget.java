package com.slprime.chromatictooltips.api;

import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * Stand-in for the tooltip mod's hovered thing: an item, a fluid, or an item holding a fluid;
 * none of them for anything else.
 */
public class TooltipTarget {
    private final ItemStack item;
    private final FluidStack fluid;
    private final Fluid containedFluid;

    public TooltipTarget(ItemStack item, FluidStack fluid, Fluid containedFluid) {
        this.item = item;
        this.fluid = fluid;
        this.containedFluid = containedFluid;
    }

    public boolean isFluid() {
        return fluid != null;
    }

    public FluidStack getFluid() {
        return fluid;
    }

    public boolean isFluidContainer() {
        return item != null && containedFluid != null;
    }

    public Fluid getContainedFluid() {
        return containedFluid;
    }

    public boolean isItem() {
        return item != null;
    }

    public ItemStack getItem() {
        return item;
    }
}
