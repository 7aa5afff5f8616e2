package net.minecraft.client.resources;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in for one of Minecraft's resources. */
public interface IResource {
    /** getInputStream */
    InputStream func_110527_b() throws IOException;
}
