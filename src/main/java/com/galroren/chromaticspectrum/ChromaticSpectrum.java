/*
 * During mod initialization, and only on the client side, registers a spectrum event handler on
 * the Forge event bus and attaches a resource-reload listener that empties the colour extractor's
 * cache. Colours computed from the previous textures are then not reused after a reload, and a
 * server-side init does nothing here.
 */
package com.galroren.chromaticspectrum;

import com.galroren.chromaticspectrum.color.SpectralColorExtractor;
import com.galroren.chromaticspectrum.handler.SpectrumEventHandler;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.event.FMLInitializationEvent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraftforge.common.MinecraftForge;

@Mod(
    modid = ChromaticSpectrum.MODID,
    name = "Chromatic Spectrum Addon",
    version = "1.0.0",
    dependencies = "required-after:chromatictooltips;after:chromatictooltipscompat",
    acceptableRemoteVersions = "*"
)
public class ChromaticSpectrum {
    public static final String MODID = "chromaticspectrum";

    @Mod.EventHandler
    public void init(FMLInitializationEvent event) {
        if (event.getSide().isClient()) {
            MinecraftForge.EVENT_BUS.register(new SpectrumEventHandler());

            // Clear the colour cache whenever resources are reloaded
            IResourceManager resourceMgr = Minecraft.func_71410_x().func_110442_L();
            // The reload hook is attached only when the resource manager supports reload
            // listeners; otherwise no cache clearing is wired up and cached colours persist across
            // reloads.
            if (resourceMgr instanceof IReloadableResourceManager) {
                ((IReloadableResourceManager) resourceMgr).func_110542_a(new IResourceManagerReloadListener() {
                    @Override
                    public void func_110549_a(IResourceManager manager) {
                        SpectralColorExtractor.clearCache();
                    }
                });
            }
        }
    }
}
