package host;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import com.galroren.chromaticspectrum.ChromaticSpectrum;
import com.galroren.chromaticspectrum.mixins.LateMixinsLoader;
import com.slprime.chromatictooltips.api.TooltipContext;
import com.slprime.chromatictooltips.api.TooltipTarget;
import com.slprime.chromatictooltips.event.TooltipEvent;
import com.slprime.chromatictooltips.util.TooltipDecorator;
import com.slprime.chromatictooltips.util.TooltipFontContext;

import cpw.mods.fml.common.event.FMLInitializationEvent;
import cpw.mods.fml.relauncher.Side;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * The example: a stand-in host that starts the mod as Minecraft would, with chromatictooltips
 * loaded, and shows a tooltip for each item and fluid named on the command line. Arguments: a
 * resource-pack folder, then {@code item:<domain>:<name>} for an item whose icon is that texture
 * and {@code fluid:<domain>:<name>:<RRGGBB>} for a fluid with that icon and colour.
 */
public final class Example {
    /** The frame and text colours of the tooltip style: sentinels (RGB 0x01020S) and one plain colour. */
    private static final int[] FRAME = {0xF0010202, 0xFF010206, 0x50010207, 0xFF5000FF};
    private static final int[] TEXT = {0xFF010201, 0xFF01020D, 0xFFAAAAAA};

    private Example() { }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Example <resource-pack folder> item:<domain>:<name> | fluid:<domain>:<name>:<RRGGBB> ...");
            System.exit(2);
        }
        ClassLoader game = LateMixinHost.launch(LateMixinsLoader.class,
            new HashSet<>(Arrays.asList("chromatictooltips", ChromaticSpectrum.MODID)));
        // As the launcher does, the game runs in the transforming loader: this class again, in there.
        game.loadClass(Example.class.getName()).getMethod("play", String[].class).invoke(null, (Object) args);
    }

    public static void play(String[] args) {
        new Minecraft(new File(args[0]));
        new ChromaticSpectrum().init(new FMLInitializationEvent(Side.CLIENT));
        for (int i = 1; i < args.length; i++) {
            String[] part = args[i].split(":");
            String icon = part[1] + ":" + part[2];
            TooltipTarget target;
            if (part[0].equals("item")) {
                target = new TooltipTarget(new ItemStack(new Item().setTextureName(icon), 1, 0), null, null);
            } else if (part[0].equals("fluid")) {
                Fluid fluid = new Fluid().setColor(Integer.parseInt(part[3], 16))
                    .setStillIcon(new TextureAtlasSprite(icon, true));
                target = new TooltipTarget(null, new FluidStack(fluid, 1000), null);
            } else {
                throw new IllegalArgumentException("neither item:... nor fluid:...: " + args[i]);
            }
            System.out.println(args[i]);
            showTooltip(target);
        }
    }

    /** What the tooltip mod does for a hovered target: the event, then the frame and the text. */
    private static void showTooltip(TooltipTarget target) {
        MinecraftForge.EVENT_BUS.post(new TooltipEvent(target));
        new TooltipDecorator(FRAME.clone()).draw(4, 4, 120, 40, new TooltipContext(target), 0);
        new TooltipFontContext(TEXT.clone()).pushContext();
        System.out.println(String.format("  getColor(1): %08X", TooltipFontContext.getColor(1)));
        TooltipFontContext.drawString("Chromatic Spectrum", 8, 8, 0xFF01020F, true);
    }
}
