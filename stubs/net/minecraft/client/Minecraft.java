package net.minecraft.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.IReloadableResourceManager;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.resources.IResourceManager;
import net.minecraft.client.resources.IResourceManagerReloadListener;
import net.minecraft.util.ResourceLocation;

/**
 * Stand-in for the Minecraft client, not the game: the host starts it on a resource-pack folder,
 * whose {@code assets/<domain>/<path>} files its reloadable resource manager serves. The thread
 * that started it is the client thread.
 */
public class Minecraft {
    private static Minecraft instance;

    private final Thread clientThread = Thread.currentThread();
    private final ResourcePackManager resourceManager;
    private final TextureManager textureManager = new TextureManager();
    public FontRenderer field_71466_p = new FontRenderer();

    public Minecraft(File resourcePack) {
        resourceManager = new ResourcePackManager(resourcePack);
        instance = this;
    }

    /** getMinecraft */
    public static Minecraft func_71410_x() {
        return instance;
    }

    /** getResourceManager */
    public IResourceManager func_110442_L() {
        return resourceManager;
    }

    /** isCallingFromMinecraftThread */
    public boolean func_152345_ab() {
        return Thread.currentThread() == clientThread;
    }

    /** getTextureManager */
    public TextureManager func_110434_K() {
        return textureManager;
    }

    /** Reloads the resources, as a change of resource packs does: every listener is called. */
    public void refreshResources() {
        // Only calls the listeners again; the game first rebuilds its list of packs and reloads
        // the manager from them, which then calls them.
        for (IResourceManagerReloadListener listener : new ArrayList<>(resourceManager.listeners)) {
            listener.func_110549_a(resourceManager);
        }
    }

    private static final class ResourcePackManager implements IReloadableResourceManager {
        private final File pack;
        private final List<IResourceManagerReloadListener> listeners = new ArrayList<>();

        ResourcePackManager(File pack) {
            this.pack = pack;
        }

        @Override
        public IResource func_110536_a(ResourceLocation location) throws IOException {
            File file = new File(pack, "assets/" + location.getResourceDomain() + "/" + location.getResourcePath());
            if (!file.isFile()) throw new FileNotFoundException(location.toString());
            return () -> new FileInputStream(file);
        }

        @Override
        public void func_110542_a(IResourceManagerReloadListener listener) {
            // Only records the listener, unlike the game's manager, which also calls it once right
            // away; TextureAtlasSprite calls its own reload for that.
            listeners.add(listener);
        }
    }
}
