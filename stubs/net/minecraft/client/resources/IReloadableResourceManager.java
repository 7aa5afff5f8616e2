package net.minecraft.client.resources;

/** Stand-in for Minecraft's reloadable resource manager. */
public interface IReloadableResourceManager extends IResourceManager {
    /** registerReloadListener */
    void func_110542_a(IResourceManagerReloadListener listener);
}
