/*
 * Gives the late mixin config name and, only when the loaded mods include chromatictooltips, the
 * two tooltip mixins; otherwise it returns an empty list, so none are applied.
 */
package com.galroren.chromaticspectrum.mixins;

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;
import com.gtnewhorizon.gtnhmixins.LateMixin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@LateMixin
public class LateMixinsLoader implements ILateMixinLoader {

    @Override
    public String getMixinConfig() {
        return "mixins.chromaticspectrum.late.json";
    }

    @Override
    public List<String> getMixins(Set<String> loadedMods) {
        if (loadedMods.contains("chromatictooltips")) {
            return Arrays.asList(
                "MixinTooltipColorInterceptor",
                "MixinTooltipFontContext"
            );
        }
        return Collections.emptyList();
    }
}
