package cpw.mods.fml.relauncher;

/** Stand-in for FML's side: the physical client or the dedicated server. */
public enum Side {
    CLIENT,
    SERVER;

    /**
     * FML's Side also has isServer.
     */
    public boolean isClient() {
        return this == CLIENT;
    }
}
