package net.minecraftforge.fluids;

/** Stand-in for Forge's fluid stack; the amount is not kept, as nothing reads it. */
public class FluidStack {
    private final Fluid fluid;

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
    }

    public Fluid getFluid() {
        return fluid;
    }
}
