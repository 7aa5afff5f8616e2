/*
 * Keeps the shared DynamicPalette in step with the tooltip's subject: the tooltip event and the
 * decorator draw mixin both call updateActivePalette, which takes keys and palettes from
 * SpectralColorExtractor and falls back to the default palette.
 */
package com.galroren.chromaticspectrum.handler;

import com.galroren.chromaticspectrum.color.DynamicPalette;
import com.galroren.chromaticspectrum.color.SpectralColorExtractor;
import com.slprime.chromatictooltips.api.TooltipTarget;
import com.slprime.chromatictooltips.event.TooltipEvent;

import cpw.mods.fml.common.eventhandler.EventPriority;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * Listens for {@link TooltipEvent} at {@code HIGHEST} priority so the active
 * fluid/item specific palette is set before other listeners run.
 */
public class SpectrumEventHandler {

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void onTooltipEvent(TooltipEvent event) {
        // A missing event or target returns without touching the palette, whereas
        // updateActivePalette installs the default palette for a null target.
        if (event == null || event.target == null) return;
        Minecraft mc = Minecraft.func_71410_x();
        // updateActivePalette repeats this check, so it also holds when the draw mixin calls that
        // method directly.
        if (mc == null || !mc.func_152345_ab()) return;
        updateActivePalette(event.target);
    }

    /**
     * Derives and installs the active palette for the given target.
     * Only runs on the client thread; unknown or missing targets fall back
     * to the default palette.
     */
    public static void updateActivePalette(TooltipTarget target) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || !mc.func_152345_ab()) return;
        if (target == null) {
            DynamicPalette.setActive(SpectralColorExtractor.DEFAULT_PALETTE);
            return;
        }
        // Branches are tried in order, so a container whose getContainedFluid() is null falls
        // through to the item branch; a target that matches none of them gets the default palette.
        if (target.isFluid()) {
            FluidStack fluid = target.getFluid();
            if (fluid == null || fluid.getFluid() == null) {
                DynamicPalette.setActive(SpectralColorExtractor.DEFAULT_PALETTE);
                return;
            }
            long smoothKey = SpectralColorExtractor.computeFluidIdentityKey(fluid.getFluid());
            // When isSameRenderFrame is true for this key, the active palette is left as it is;
            // otherwise setActiveSmoothed receives the key and the new palette.
            if (DynamicPalette.isSameRenderFrame(smoothKey)) return;
            DynamicPalette.setActiveSmoothed(smoothKey,
                SpectralColorExtractor.getPaletteForFluid(fluid));
        } else if (target.isFluidContainer() && target.getContainedFluid() != null) {
            Fluid containedFluid = target.getContainedFluid();
            // The key comes from the Fluid alone, so a container and the bare fluid give the same
            // key. The palette uses a stack of amount 1000 because getPaletteForFluid takes a
            // FluidStack.
            long smoothKey = SpectralColorExtractor.computeFluidIdentityKey(containedFluid);
            if (DynamicPalette.isSameRenderFrame(smoothKey)) return;
            DynamicPalette.setActiveSmoothed(smoothKey,
                SpectralColorExtractor.getPaletteForFluid(new FluidStack(containedFluid, 1000)));
        } else if (target.isItem()) {
            ItemStack stack = target.getItem();
            long smoothKey = SpectralColorExtractor.computeSmoothIdentityKey(stack);
            if (DynamicPalette.isSameRenderFrame(smoothKey)) return;
            DynamicPalette.setActiveSmoothed(smoothKey,
                SpectralColorExtractor.getPaletteForItem(stack));
        } else {
            DynamicPalette.setActive(SpectralColorExtractor.DEFAULT_PALETTE);
        }
    }
}
