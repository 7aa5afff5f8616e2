package com.galroren.chromaticspectrum.mixins;

import com.galroren.chromaticspectrum.color.DynamicPalette;
import com.slprime.chromatictooltips.util.TooltipFontContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Resolves the colors used by {@link TooltipFontContext} against the active palette.
 *
 * <ul>
 *   <li>{@code customColors} is captured once and re-resolved at the start
 *       of each {@code pushContext()}.</li>
 *   <li>{@link #chromaticspectrum$resolveFontColor} resolves every value
 *       returned by {@code getColor(int)}.</li>
 *   <li>{@link #chromaticspectrum$resolveDrawStringColor} resolves the color
 *       argument of {@code drawString}.</li>
 * </ul>
 */
@Mixin(value = TooltipFontContext.class, remap = false)
public abstract class MixinTooltipFontContext {

    /** Live (resolved) customColors; replaced on each context push. */
    @Shadow protected int[] customColors;

    /** {@link #customColors} captured on the first push - the source that is
     *  always re-resolved from, so already resolved colors are not resolved again. */
    @Unique private int[] chromaticspectrum$originalCustomColors;

    /**
     * Re-resolve {@link #customColors} from the original-colors cache at the
     * start of each context push.
     */
    @Inject(
        method = "pushContext()V",
        at = @At("HEAD"),
        remap = false
    )
    private void chromaticspectrum$beforePushContext(CallbackInfo ci) {
        // No snapshot is taken while customColors is null; a later push with colors takes it then.
        if (customColors == null) return;
        if (chromaticspectrum$originalCustomColors == null) {
            // A copy, so writes into customColors cannot alter the source.
            chromaticspectrum$originalCustomColors = customColors.clone();
        }
        customColors = DynamicPalette.resolveColorArray(chromaticspectrum$originalCustomColors);
    }

    /**
     * The handler is static because Mixin requires it to match the static getColor(I)I.
     */
    @Inject(
        method = "getColor(I)I",
        at = @At("RETURN"),
        cancellable = true,
        remap = false
    )
    private static void chromaticspectrum$resolveFontColor(int index, CallbackInfoReturnable<Integer> cir) {
        int color = cir.getReturnValueI();
        int resolved = DynamicPalette.resolveColor(color);
        // The return value is replaced only when resolving changed it; any other color passes
        // through as returned.
        if (resolved != color) cir.setReturnValue(resolved);
    }

    // The third int argument of drawString is the color
    @ModifyVariable(
        method = "drawString(Ljava/lang/String;IIIZ)V",
        at = @At("HEAD"),
        ordinal = 2,
        argsOnly = true,
        remap = false
    )
    private static int chromaticspectrum$resolveDrawStringColor(int color) {
        // The ordinal counts only int parameters, so the String and boolean do not shift it.
        return DynamicPalette.resolveColor(color);
    }
}
