package com.galroren.chromaticspectrum.mixins;

import com.galroren.chromaticspectrum.color.DynamicPalette;
import com.galroren.chromaticspectrum.handler.SpectrumEventHandler;
import com.slprime.chromatictooltips.api.TooltipContext;
import com.slprime.chromatictooltips.util.TooltipDecorator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Re-resolves the decorator's {@code colors} against the active palette
 * at the start of every {@code draw()} call.
 */
@Mixin(value = TooltipDecorator.class, remap = false)
public abstract class MixinTooltipColorInterceptor {

    @Shadow protected int[] colors;

    @Unique private int[] chromaticspectrum$originalColors;

    /**
     * Updates the active palette for the tooltip's target, then re-resolves
     * {@code colors} from the snapshot taken on the first draw, so already
     * resolved values are never resolved again.
     */
    @Inject(
        method = "draw(DDIILcom/slprime/chromatictooltips/api/TooltipContext;I)V",
        at = @At("HEAD"),
        remap = false
    )
    private void chromaticspectrum$beforeDraw(double x, double y, int width, int height,
                                              TooltipContext context, int page, CallbackInfo ci) {
        // Refreshing here as well as on the event keeps the palette tied to the target being
        // drawn.
        if (context != null && context.getTarget() != null) {
            SpectrumEventHandler.updateActivePalette(context.getTarget());
        }
        // A decorator without colors has nothing to resolve, but the palette update above has
        // still run.
        if (colors == null) return;
        // Capture the original colors on the first draw
        if (chromaticspectrum$originalColors == null) {
            // The snapshot is a copy, so later writes into colors cannot alter it.
            chromaticspectrum$originalColors = colors.clone();
        }
        // Resolving from the snapshot lets a palette change between draws start from the original
        // values each time.
        colors = DynamicPalette.resolveColorArray(chromaticspectrum$originalColors);
    }
}
