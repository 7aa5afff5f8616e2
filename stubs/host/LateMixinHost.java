package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for the late-mixin host (GTNHMixins on LaunchWrapper), not that host: it asks a mod's
 * late-mixin loader for its config and for the mixins to apply with the loaded mods, and has the
 * real Mixin library apply them to the classes of the transforming loader it returns. The game's
 * classes, the mixins' targets and the code that calls them, run in that loader. Mixin allows one
 * transformer, so this sets up once per JVM.
 */
public final class LateMixinHost {
    /** Left to the ordinary loader: Java, Mixin and its ASM, the late-mixin stand-in, the mod's mixin package, this host. */
    private static final String[] ORDINARY = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
        "org.objectweb.asm.", "com.google.", "org.lwjgl.", "com.gtnewhorizon.",
        "com.galroren.chromaticspectrum.mixins.", "host.LateMixinHost", "host.HostMixinService"};

    private static ClassLoader game;

    private LateMixinHost() { }

    public static synchronized ClassLoader launch(Class<? extends ILateMixinLoader> lateMixinLoader,
            Set<String> loadedMods) throws ReflectiveOperationException {
        if (game != null) return game;
        ILateMixinLoader loader = lateMixinLoader.getDeclaredConstructor().newInstance();
        HostMixinService.config = loader.getMixinConfig();
        HostMixinService.mixins = loader.getMixins(loadedMods);
        MixinBootstrap.init();
        Mixins.addConfiguration(HostMixinService.config);
        IMixinTransformer transformer = ((HostMixinService) MixinService.getService()).createTransformer();
        game = new TransformingLoader(transformer);
        HostMixinService.gameLoader = game;
        return game;
    }

    /** The untransformed bytes of a class on the class path, or null. */
    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = LateMixinHost.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : read(in);
        }
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static boolean ordinary(String name) {
        if (name.startsWith("org.spongepowered.asm.synthetic.")) return false;
        for (String prefix : ORDINARY) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    /** Child-first: defines each game class from what the transformer makes of its bytes. */
    private static final class TransformingLoader extends ClassLoader {
        private final IMixinTransformer transformer;

        TransformingLoader(IMixinTransformer transformer) {
            super(LateMixinHost.class.getClassLoader());
            this.transformer = transformer;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (ordinary(name)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    byte[] bytes;
                    try {
                        // Bytes are null for a class that Mixin generates itself.
                        bytes = transformer.transformClassBytes(name, name, classBytes(name));
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                    if (bytes == null) throw new ClassNotFoundException(name);
                    loaded = defineClass(name, bytes, 0, bytes.length);
                }
                if (resolve) resolveClass(loaded);
                return loaded;
            }
        }
    }
}
