package net.minecraftforge.fluids;

import net.minecraft.util.IIcon;

/** Stand-in for Forge's fluid: it gets its registry id when it is made; a colour and a still icon. */
public class Fluid {
    private static int nextId = 1;

    private final int id = nextId++;
    private int color = 0xFFFFFF;
    private IIcon stillIcon;

    public Fluid setColor(int color) {
        this.color = color;
        return this;
    }

    public Fluid setStillIcon(IIcon icon) {
        this.stillIcon = icon;
        return this;
    }

    public int getID() {
        return id;
    }

    public int getColor(FluidStack stack) {
        return color;
    }

    public IIcon getIcon(FluidStack stack) {
        return getStillIcon();
    }

    public IIcon getStillIcon() {
        return stillIcon;
    }
}
