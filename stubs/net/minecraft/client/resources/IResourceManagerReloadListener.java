package net.minecraft.client.resources;

/** Stand-in for Minecraft's reload listener. */
public interface IResourceManagerReloadListener {
    /** onResourceManagerReload */
    void func_110549_a(IResourceManager manager);
}
