package net.minecraft.client.resources;

import java.io.IOException;

import net.minecraft.util.ResourceLocation;

/** Stand-in for Minecraft's resource manager. */
public interface IResourceManager {
    /** getResource */
    IResource func_110536_a(ResourceLocation location) throws IOException;
}
