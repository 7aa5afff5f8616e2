package com.gtnewhorizon.gtnhmixins;

import java.util.List;
import java.util.Set;

/** Stand-in for the late-mixin loader's interface: a mod's config and the mixins for the loaded mods. */
public interface ILateMixinLoader {
    String getMixinConfig();

    List<String> getMixins(Set<String> loadedMods);
}
