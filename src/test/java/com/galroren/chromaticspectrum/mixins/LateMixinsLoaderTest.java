/*
 * Checks that the late mixin loader asks for its two tooltip mixins only when chromatictooltips is
 * among the loaded mods. It also checks that the config it names is on the class path with this
 * mixins package as its package.
 */
package com.galroren.chromaticspectrum.mixins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Scanner;

import org.junit.Test;

public class LateMixinsLoaderTest {
    private final LateMixinsLoader loader = new LateMixinsLoader();

    @Test
    public void listsBothMixinsOnlyWithTheTooltipModAndNamesAShippedConfig() throws Exception {
        assertEquals(Arrays.asList("MixinTooltipColorInterceptor", "MixinTooltipFontContext"),
            loader.getMixins(new HashSet<>(Arrays.asList("chromatictooltips", "chromaticspectrum"))));
        assertEquals(Collections.emptyList(), loader.getMixins(Collections.singleton("chromaticspectrum")));

        try (InputStream config = getClass().getClassLoader().getResourceAsStream(loader.getMixinConfig())) {
            // With \A as the delimiter, next() returns the whole stream as one string.
            String json = new Scanner(config, "UTF-8").useDelimiter("\\A").next();
            assertTrue(json, json.contains("\"package\": \"" + getClass().getPackage().getName() + "\""));
        }
    }
}
