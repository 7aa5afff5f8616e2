/*
 * Derives animated colour palettes for item stacks and fluid stacks and keeps them in two
 * concurrent maps, so the costly work runs once per key and later calls only ask the cached entry
 * for its current colour. For items, computeItemPaletteEntry tries several sources in order: a
 * forced rainbow, a reflective wand lookup, a reflective RGBa colour, animated sprite frames, an
 * offscreen render read back from a framebuffer, icon texture frames, and finally a plain tint.
 * Fluids go straight to icon sampling. Most paths end in analyzePixelBuffer, which bins weighted
 * pixels into twelve hue sectors and builds a one- or two-tone palette. The static framebuffer,
 * pixel buffers and the isSamplingFbo flag are shared without locking, so callers are gated on
 * func_152345_ab() of the Minecraft instance.
 */
package com.galroren.chromaticspectrum.color;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.RenderHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResource;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.IIcon;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;

/**
 * Static-only holder; all state lives in the static fields below, and only the two palette maps
 * are emptied by clearCache.
 */
public final class SpectralColorExtractor {

    // Palette caches keyed by item identity key and fluid ID.
    private static final Map<Long, PaletteEntry> ITEM_PALETTE_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by getID() alone, so whichever FluidStack first misses the cache decides the palette
     * that every later stack of that fluid receives.
     */
    private static final Map<Integer, PaletteEntry> FLUID_PALETTE_CACHE = new ConcurrentHashMap<>();

    // Reflection lookups cached per class; NO_METHOD marks a class without the method
    // so we don't repeatedly incur reflection cost.
    private static final Map<Class<?>, Method> GT_RGBA_METHODS = new ConcurrentHashMap<>();
    /**
     * Holds getPrimaryMaterial lookups per item class; like GT_RGBA_METHODS it is never cleared,
     * so each class is probed once for the life of the process.
     */
    private static final Map<Class<?>, Method> GT_TOOL_MAT_METHODS = new ConcurrentHashMap<>();
    /**
     * computeIfAbsent stores nothing when its function returns null, so a non-null sentinel is
     * what lets a failed lookup be remembered; callers compare against it by identity, never by
     * calling it.
     */
    private static final Method NO_METHOD;

    static {
        Method m = null;
        try {
            // A harmless public method to act as a sentinel when a target method is not present.
            m = Object.class.getDeclaredMethod("toString");
        } catch (Throwable ignored) { }
        NO_METHOD = m;
    }

    // Offscreen framebuffer and buffers for sampling rendered items, created once and reused
    private static final int FBO_SIZE = 32;
    /**
     * Created lazily on the first offscreen sample and then kept and reused for every later one.
     */
    private static Framebuffer offscreenFbo = null;
    /**
     * Sized 32 × 32 = 1024 ints, one per framebuffer pixel, and rewound before each read so it is
     * allocated only once.
     */
    private static final IntBuffer PIXEL_READ_BUFFER = BufferUtils.createIntBuffer(FBO_SIZE * FBO_SIZE);
    /**
     * Only the first four entries are read back, as x, y, width and height, when the viewport is
     * restored.
     */
    private static final IntBuffer VIEWPORT_BUFFER = BufferUtils.createIntBuffer(16);
    /**
     * Heap copy of the read-back pixels, overwritten by each sample and handed to
     * analyzePixelBuffer.
     */
    private static final int[] PIXEL_ARRAY = new int[FBO_SIZE * FBO_SIZE];
    /**
     * True only while sampleRenderedItemStackViaFBO runs. While it is set, getPaletteForItem
     * returns the default and sampling refuses to start again, so rendering an item during the
     * offscreen pass cannot recurse into another render.
     */
    private static boolean isSamplingFbo = false;

    /**
     * Fallback palette: hue 0.60 of a full turn, saturation 0.06 and value 0.78, which gives a
     * nearly grey tone. It is also what every early exit returns.
     */
    public static final DynamicPalette DEFAULT_PALETTE = DynamicPalette.fromHSV(0.60F, 0.06F, 0.78F);

    /**
     * After this call, the next request for each key recomputes its palette. Reflection lookups
     * and the framebuffer survive.
     */
    public static void clearCache() {
        ITEM_PALETTE_CACHE.clear();
        FLUID_PALETTE_CACHE.clear();
    }

    /**
     * Fast, collision-free 64-bit identity key for a Fluid, built from its registry ID.
     */
    public static long computeFluidIdentityKey(Fluid fluid) {
        if (fluid == null) return 0L;
        return 0x8000000000000000L | ((long) fluid.getID() & 0xFFFFFFFFL);
    }

    /**
     * Returns 0 when func_77645_m() is true and func_77614_k() is false, otherwise the stack's
     * func_77960_j() value. Any throwable also yields 0, so stacks of such items that differ only
     * in that value share a key.
     */
    private static int getNormalizedMeta(Item item, ItemStack stack) {
        try {
            if (item.func_77645_m() && !item.func_77614_k()) {
                return 0;
            }
            return stack.func_77960_j();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Hashes only chosen tag subtrees and returns 0 for a missing tag or when none of the keys is
     * present. The rod/cap/focus group is checked first, so when it matches, an InfiTool entry is
     * ignored. All other tag content never affects the result.
     */
    private static int computeStaticNbtHash(ItemStack stack) {
        try {
            NBTTagCompound tag = stack.func_77978_p();
            if (tag == null) return 0;
            if (tag.func_74764_b("rod") || tag.func_74764_b("cap") || tag.func_74764_b("focus")) {
                // Folds the three values with the usual ×31 combine, so swapping the rod and cap
                // strings changes the hash.
                int h = tag.func_74779_i("rod").hashCode();
                h = h * 31 + tag.func_74779_i("cap").hashCode();
                h = h * 31 + tag.func_74775_l("focus").hashCode();
                return h;
            }
            if (tag.func_74764_b("InfiTool")) {
                return tag.func_74775_l("InfiTool").hashCode();
            }
            if (tag.func_74764_b("GT.ToolStats")) {
                return tag.func_74775_l("GT.ToolStats").hashCode();
            }
            return 0;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Bits 48–63 hold the low 16 bits of the item ID, bits 32–47 the normalized meta, and bits
     * 0–31 the tag hash. For example, ID 256, meta 3 and hash 0 give 0x0100000300000000. Unlike
     * computeItemKey it leaves out tint and icon name, so the key stays the same when those vary.
     */
    public static long computeSmoothIdentityKey(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return 0L;

        Item item = stack.func_77973_b();
        int id = Item.func_150891_b(item);
        int meta = getNormalizedMeta(item, stack);
        int staticNbt = computeStaticNbtHash(stack);
        // The 0xFFFFFFFFL mask stops sign extension. Without it, a hash of -1 would set all upper
        // 32 bits and wipe out the ID and meta fields.
        return ((long) (id & 0xFFFF) << 48)
            | ((long) (meta & 0xFFFF) << 32)
            | ((long) staticNbt & 0xFFFFFFFFL);
    }

    /**
     * Key for ITEM_PALETTE_CACHE, with the same layout as computeSmoothIdentityKey. The low 32
     * bits also mix in the pass-0 func_82790_a value and, for items that are not ItemBlock, the
     * icon name's hash, so a change in either produces a new cache entry.
     */
    public static long computeItemKey(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return 0L;

        Item item = stack.func_77973_b();
        int id = Item.func_150891_b(item);
        int meta = getNormalizedMeta(item, stack);
        int stateHash = computeStaticNbtHash(stack);

        try {
            // Each mixing step has its own catch, so a failure leaves stateHash as it was and the
            // key is still built.
            int tint = item.func_82790_a(stack, 0);
            stateHash = stateHash * 31 + tint;
        } catch (Throwable ignored) { }

        try {
            if (!(item instanceof ItemBlock)) {
                // Same icon choice as computeItemPaletteEntry: getIcon(stack, 0) when
                // func_77623_v() is true, otherwise func_77650_f(stack).
                IIcon icon = item.func_77623_v() ? item.getIcon(stack, 0) : item.func_77650_f(stack);
                if (icon != null && icon.func_94215_i() != null) {
                    stateHash = stateHash * 31 + icon.func_94215_i().hashCode();
                }
            }
        } catch (Throwable ignored) { }

        return ((long) (id & 0xFFFF) << 48)
            | ((long) (meta & 0xFFFF) << 32)
            | ((long) stateHash & 0xFFFFFFFFL);
    }

    /**
     * Returns the cached entry's current colour for the fluid; null input or a failed thread check
     * gives DEFAULT_PALETTE, and nothing is cached for those cases.
     */
    public static DynamicPalette getPaletteForFluid(FluidStack fluidStack) {
        if (fluidStack == null || fluidStack.getFluid() == null) return DEFAULT_PALETTE;

        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || !mc.func_152345_ab()) {
            return DEFAULT_PALETTE;
        }

        Fluid fluid = fluidStack.getFluid();

        // The lambda runs only on a miss. It must not write into FLUID_PALETTE_CACHE, because
        // computeIfAbsent is still in progress for this map.
        PaletteEntry entry = FLUID_PALETTE_CACHE.computeIfAbsent(fluid.getID(), (k) -> {
            // White is the fallback when getColor throws. A white tint multiplies each channel by
            // 1.0 in analyzePixelBuffer, leaving texture colours as they are.
            int fluidColor = 0xFFFFFF;
            try {
                fluidColor = fluid.getColor(fluidStack);
            } catch (Throwable ignored) { }

            IIcon icon = null;
            try {
                icon = fluid.getIcon(fluidStack);
            } catch (Throwable ignored) { }

            // Falls back to getStillIcon when getIcon returned null or threw.
            if (icon == null) {
                icon = fluid.getStillIcon();
            }

            // Sprite type 0 makes any resource-file fallback look under textures/blocks/.
            return computeIconPaletteEntry(icon, 0, fluidColor, false);
        });

        // Evaluated on every call, so animated and rainbow entries keep changing even though the
        // entry itself is cached.
        return entry.getCurrent();
    }

    /**
     * Returns the cached palette for the stack's computeItemKey, building it on a miss; null
     * stacks, a failed thread check or an active offscreen sample give DEFAULT_PALETTE without
     * caching.
     */
    public static DynamicPalette getPaletteForItem(ItemStack stack) {
        if (stack == null || stack.func_77973_b() == null) return DEFAULT_PALETTE;

        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || !mc.func_152345_ab() || isSamplingFbo) {
            // Return default palette while we're performing framebuffer sampling to avoid recursion
            return DEFAULT_PALETTE;
        }

        Item item = stack.func_77973_b();
        // The raw func_77960_j() value, not the normalized one used in the key. When two stacks
        // share a key, the meta of whichever stack missed first shapes the cached palette.
        int meta = 0;
        try {
            meta = stack.func_77960_j();
        } catch (Throwable ignored) { }

        long key = computeItemKey(stack);
        int finalMeta = meta; // Needed for lambda capture

        // A miss can trigger an offscreen render. The isSamplingFbo check above returns early
        // before this line, so nested calls during that render never reach computeIfAbsent on the
        // same map.
        PaletteEntry entry = ITEM_PALETTE_CACHE.computeIfAbsent(key, (k) -> {
            return computeItemPaletteEntry(stack, item, finalMeta);
        });

        return entry.getCurrent();
    }

    /**
     * Tries each source in turn and returns the first that yields a palette; the final tint step
     * always returns something.
     */
    private static PaletteEntry computeItemPaletteEntry(ItemStack stack, Item item, int meta) {

        // Cosmic and rainbow items bypass texture sampling
        if (isCosmicOrRainbowItem(stack, item, meta)) {
            // A one-frame entry with the rainbow flag; getCurrent ignores the stored palette and
            // returns the time-based rainbow.
            return new PaletteEntry(new DynamicPalette[]{DEFAULT_PALETTE}, true);
        }

        PaletteEntry wandEntry = extractThaumcraftWandPalette(stack, item);
        if (wandEntry != null) {
            return wandEntry;
        }

        // 0xFFFFFF means no colour was found, so a lookup that really returns pure white is
        // treated the same as no lookup at all.
        int gtRgb = extractGregTechRGB(stack, item);
        if (gtRgb != 0xFFFFFF) {
            float[] hsv = rgbToHsv(gtRgb);

            // Colours with too little chroma fall through to texture sampling. For example, RGB
            // (128,128,140) has s≈0.086 and v≈0.549, giving 0.047, which is below 0.055.
            if (hsv[1] * hsv[2] >= 0.055F) {

                // The second tone shifts hue by 0.075 with wrap-around, raises saturation by 15%
                // capped at 1, and lowers value by 22% with a floor of 0.25. For example, (0.95,
                // 0.5, 0.8) becomes (0.025, 0.575, 0.624).
                float h2 = (hsv[0] + 0.075F) % 1.0F;
                float s2 = Math.min(1.00F, hsv[1] * 1.15F);
                float v2 = Math.max(0.25F, hsv[2] * 0.78F);

                return new PaletteEntry(
                    DynamicPalette.fromTwoToneHSV(hsv[0], hsv[1], hsv[2], h2, s2, v2)
                );
            }
        }

        // When true, the single-icon checks below are skipped and the item goes straight to the
        // offscreen render.
        boolean isMultiPass = false;
        try {
            isMultiPass = item.func_77623_v() && item.getRenderPasses(meta) > 1;
        } catch (Throwable ignored) { }

        IIcon animCheckIcon = null;
        // Taken from func_94901_k() for items, but forced to 0 for block icons so that
        // getIconResourceLocation searches textures/blocks/.
        int animSpriteType = item.func_94901_k();

        if (!isMultiPass) {
            try {
                if (item instanceof ItemBlock) {
                    String simpleName = item.getClass().getSimpleName().toLowerCase();
                    // ItemBlocks whose class simple name contains "machine" get no icon here, so
                    // they depend on the offscreen render or the tint.
                    if (!simpleName.contains("machine")) {
                        Block b = Block.func_149634_a(item);
                        if (b != null) {
                            // Asks the block for its face-2 icon at this meta.
                            animCheckIcon = b.func_149691_a(2, meta);
                            animSpriteType = 0;
                        }
                    }
                } else {
                    animCheckIcon = item.func_77623_v() ? item.getIcon(stack, 0) : item.func_77650_f(stack);
                }
            } catch (Throwable ignored) { }

            if (animCheckIcon != null && animCheckIcon.func_94215_i() != null) {
                // Icon names containing "infinity" get the rainbow entry, just like the interface
                // and name checks in isCosmicOrRainbowItem.
                if (animCheckIcon.func_94215_i().toLowerCase().contains("infinity")) {
                    return new PaletteEntry(new DynamicPalette[]{DEFAULT_PALETTE}, true);
                }
                // For a sprite with more than one frame, computeIconPaletteEntry samples spaced
                // frames and can animate between them; one offscreen render would capture only the
                // frame showing at that moment.
                if (animCheckIcon instanceof TextureAtlasSprite && ((TextureAtlasSprite) animCheckIcon).func_110970_k() > 1) {
                    int tint = extractItemTint(stack, item, 0);
                    return computeIconPaletteEntry(animCheckIcon, animSpriteType, tint, false);
                }
            }
        }

        // Covers multi-pass items and every single-pass item that did not return above; null means
        // the render was refused or failed.
        DynamicPalette fboPalette = sampleRenderedItemStackViaFBO(stack);
        if (fboPalette != null) {
            return new PaletteEntry(fboPalette);
        }

        // Reached only when the offscreen render returned null; the icon chosen above is then read
        // from texture data instead.
        if (animCheckIcon != null) {
            int tint = extractItemTint(stack, item, 0);
            return computeIconPaletteEntry(animCheckIcon, animSpriteType, tint, false);
        }

        // Last resort. A tint of 0xFFFFFF becomes saturation 0 and value 1, which is a white
        // neutral palette.
        int fallbackTint = extractItemTint(stack, item, 0);
        float[] hsv = rgbToHsv(fallbackTint);
        return new PaletteEntry(DynamicPalette.fromHSV(hsv[0], hsv[1], hsv[2]));
    }

    /**
     * Draws the stack into a 32×32 offscreen framebuffer and analyses the pixels. It returns null
     * when sampling is already running, when func_148822_b() is false, when the texture manager or
     * font renderer is missing, or on any throwable.
     */
    private static DynamicPalette sampleRenderedItemStackViaFBO(ItemStack stack) {
        if (isSamplingFbo || !OpenGlHelper.func_148822_b()) return null;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.func_110434_K() == null || mc.field_71466_p == null) return null;

        // Set before any GL call; the finally block clears it on every exit path.
        isSamplingFbo = true;
        int prevFbo = 0;
        boolean pushedAttrib = false;

        try {
            // The framebuffer binding and viewport are saved so the finally block can restore them
            // after drawing.
            prevFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
            VIEWPORT_BUFFER.clear();
            GL11.glGetInteger(GL11.GL_VIEWPORT, VIEWPORT_BUFFER);

            // The pushed bits cover the texture, blend, enable, matrix-mode, viewport, depth and
            // lighting state changed below. pushedAttrib records that the push happened, so the
            // finally block pops it only when it did.
            GL11.glPushAttrib(GL11.GL_TEXTURE_BIT | GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ENABLE_BIT
                | GL11.GL_TRANSFORM_BIT | GL11.GL_VIEWPORT_BIT | GL11.GL_DEPTH_BUFFER_BIT | GL11.GL_LIGHTING_BIT);
            pushedAttrib = true;

            // Created with a depth buffer and a transparent black clear colour, so pixels the item
            // does not cover have alpha 0 and are dropped by the alpha cut in analyzePixelBuffer.
            if (offscreenFbo == null) {
                offscreenFbo = new Framebuffer(FBO_SIZE, FBO_SIZE, true);
                offscreenFbo.func_147604_a(0.0F, 0.0F, 0.0F, 0.0F);
            }

            offscreenFbo.func_147614_f();
            offscreenFbo.func_147610_a(true);

            // Construct a custom orthographic projection space
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();
            // Orthogonal projection mapping directly where top-left is (0,0) and bottom-right is (16,16)
            GL11.glOrtho(0.0D, 16.0D, 16.0D, 0.0D, -1000.0D, 3000.0D);

            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPushMatrix();
            GL11.glLoadIdentity();

            // Move the model view back into the projection's depth range
            GL11.glTranslatef(0.0F, 0.0F, -2000.0F);

            // Opaque white current colour, so leftover vertex colour from earlier drawing does not
            // tint the render.
            GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glEnable(GL11.GL_DEPTH_TEST);
            GL11.glDepthMask(true);
            GL11.glEnable(GL11.GL_ALPHA_TEST);
            GL11.glEnable(GL12.GL_RESCALE_NORMAL);
            RenderHelper.func_74520_c();

            RenderItem renderItem = RenderItem.getInstance();
            // RenderItem is a shared instance, so its field_77023_b is saved and restored in the
            // finally block below, leaving later GUI drawing unaffected.
            float prevZ = renderItem.field_77023_b;
            renderItem.field_77023_b = -50.0F; // safe push depth bias

            try {
                // Drawn at the origin of the 0–16 orthographic space set above.
                renderItem.renderItemIntoGUI(mc.field_71466_p, mc.func_110434_K(), stack, 0, 0, false);
            } catch (Throwable ignored) {
                try { Tessellator.field_78398_a.func_78381_a(); } catch (Throwable ignored2) { }
            } finally {
                renderItem.field_77023_b = prevZ;
            }

            RenderHelper.func_74518_a();

            // Read pixels as BGRA / 8_8_8_8_REV so each int is packed ARGB
            PIXEL_READ_BUFFER.clear();
            // OpenGL returns rows bottom-up, but analyzePixelBuffer only sums over pixels, so row
            // order does not matter.
            GL11.glReadPixels(0, 0, FBO_SIZE, FBO_SIZE, GL12.GL_BGRA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, PIXEL_READ_BUFFER);
            PIXEL_READ_BUFFER.get(PIXEL_ARRAY);

            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glPopMatrix();

            // A white tint leaves the rendered colours unscaled.
            return analyzePixelBuffer(PIXEL_ARRAY, FBO_SIZE, FBO_SIZE, 0xFFFFFF);

        } catch (Throwable ignored) {
            return null;
        } finally {
            // Attributes are popped first; then the colour, the previous framebuffer (through
            // func_153171_g) and the saved viewport are restored, each inside one shared catch.
            if (pushedAttrib) {
                try { GL11.glPopAttrib(); } catch (Throwable ignored) { }
            }
            try {
                GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, prevFbo);
                GL11.glViewport(VIEWPORT_BUFFER.get(0), VIEWPORT_BUFFER.get(1), VIEWPORT_BUFFER.get(2), VIEWPORT_BUFFER.get(3));
            } catch (Throwable ignored) { }
            // Cleared last so the flag is off even when sampling threw.
            isSamplingFbo = false;
        }
    }

    /**
     * Cached value: a fixed primary palette, a primary/secondary pair blended over time, or a
     * rainbow flag that overrides both.
     */
    private static final class PaletteEntry {
        final DynamicPalette primary;
        final DynamicPalette secondary;
        final boolean cosmicRainbow;

        /**
         * Plain entry with no animation and no rainbow flag.
         */
        PaletteEntry(DynamicPalette single) {
            this.primary = single; this.secondary = null; this.cosmicRainbow = false;
        }

        /**
         * Reduces sampled frames to one or two palettes. An empty or null array gives
         * DEFAULT_PALETTE, and a single frame is used directly.
         */
        PaletteEntry(DynamicPalette[] rawFrames, boolean cosmicRainbow) {
            this.cosmicRainbow = cosmicRainbow;
            if (rawFrames == null || rawFrames.length == 0) {
                this.primary = DEFAULT_PALETTE;
                this.secondary = null;
                return;
            }
            if (rawFrames.length == 1) {
                this.primary = rawFrames[0];
                this.secondary = null;
                return;
            }

            // Each later frame is compared only with frame 0. Frames whose isNeutral differs are
            // skipped, so grey frames never become the contrast tone for colourful ones.
            DynamicPalette first = rawFrames[0];
            DynamicPalette mostDifferent = rawFrames[0];
            float maxDist = 0.0F;

            for (int i = 1; i < rawFrames.length; i++) {
                DynamicPalette cand = rawFrames[i];
                if (cand.isNeutral != first.isNeutral) continue;

                float dh = Math.abs(cand.h1 - first.h1);
                // Hue distance wraps around the circle, so 0.95 and 0.05 are 0.1 apart rather than
                // 0.9.
                if (dh > 0.5F) dh = 1.0F - dh;

                float ds = Math.abs(cand.s1 - first.s1);
                float dv = Math.abs(cand.v1 - first.v1);

                // Hue counts most. For example, (0.10,0.8,0.9) against (0.30,0.6,0.5) gives 0.2×2
                // + 0.2×0.4 + 0.4×0.3 = 0.60.
                float dist = dh * 2.0F + ds * 0.4F + dv * 0.3F;
                if (dist > maxDist) {
                    maxDist = dist;
                    mostDifferent = cand;
                }
            }

            // When every frame is within 0.10 of the first, a single static palette is kept: the
            // frame with the largest s·v across all frames, neutral ones included.
            if (maxDist < 0.10F) {
                DynamicPalette best = rawFrames[0];
                float bestScore = best.s1 * best.v1;
                for (DynamicPalette p : rawFrames) {
                    float sc = p.s1 * p.v1;
                    if (sc > bestScore) {
                        bestScore = sc;
                        best = p;
                    }
                }
                this.primary = best;
                this.secondary = null;
            } else {
                this.primary = first;
                // The blend factor 0.38/maxDist is capped at 1, so larger differences get a
                // smaller factor. A maxDist of 0.60 gives about 0.633, and any distance up to 0.38
                // uses 1.
                this.secondary = DynamicPalette.interpolate(first, mostDifferent, Math.min(1.0F, 0.38F / maxDist));
            }
        }

        /**
         * Chooses the colour for the current wall-clock time; rainbow wins, and then a missing
         * secondary means a static result.
         */
        DynamicPalette getCurrent() {
            long periodMs = 5500L;
            // Cosmic items follow the time-based rainbow palette
            if (cosmicRainbow) {
                return DynamicPalette.rainbowAt(System.currentTimeMillis());
            }
            if (secondary == null) return primary;
            // A raised cosine: at 0 ms the wave is 0, at 1375 ms (phase 0.25) it is 0.5, and at
            // 2750 ms it is 1 before falling back. The colour swings between primary and secondary
            // every 5.5 s.
            double phase = (double) (System.currentTimeMillis() % periodMs) / periodMs;
            float wave = (float) (0.5 - 0.5 * Math.cos(phase * 2.0 * Math.PI));
            return DynamicPalette.interpolate(primary, secondary, wave);
        }
    }

    /**
     * Finds getRod and getCap on the item's class by reflection, and any missing method throws and
     * yields null so the caller moves on. These lookups are not cached and repeat on each cache
     * miss.
     */
    private static PaletteEntry extractThaumcraftWandPalette(ItemStack stack, Item item) {
        Class<?> cls = item.getClass();
        try {
            Method getRodMethod = cls.getMethod("getRod", ItemStack.class);
            Method getCapMethod = cls.getMethod("getCap", ItemStack.class);

            Object rodObj = getRodMethod.invoke(item, stack);
            Object capObj = getCapMethod.invoke(item, stack);

            float[] rodHsv = null;
            float[] capHsv = null;
            float[] focusHsv = null;

            // Rod and cap textures are read with a white tint, so only their own pixels decide
            // their colours.
            if (rodObj != null) {
                Method getTex = rodObj.getClass().getMethod("getTexture");
                Object res = getTex.invoke(rodObj);
                if (res instanceof ResourceLocation) {
                    rodHsv = sampleResourceLocationHSV((ResourceLocation) res, 0xFFFFFF);
                }
            }
            if (capObj != null) {
                Method getTex = capObj.getClass().getMethod("getTexture");
                Object res = getTex.invoke(capObj);
                if (res instanceof ResourceLocation) {
                    capHsv = sampleResourceLocationHSV((ResourceLocation) res, 0xFFFFFF);
                }
            }

            // The focus lookup has its own catch, so a failure there keeps the rod and cap
            // results.
            try {
                Method getFocusMethod = cls.getMethod("getFocus", ItemStack.class);
                Method getFocusItemMethod = cls.getMethod("getFocusItem", ItemStack.class);

                Object focusObj = getFocusMethod.invoke(item, stack);
                ItemStack focusStack = (ItemStack) getFocusItemMethod.invoke(item, stack);

                if (focusObj != null && focusStack != null) {
                    Method getFocusColorMethod = focusObj.getClass().getMethod("getFocusColor", ItemStack.class);
                    int focusColor = (Integer) getFocusColorMethod.invoke(focusObj, focusStack);
                    // The mask drops the alpha byte before conversion.
                    focusHsv = rgbToHsv(focusColor & 0xFFFFFF);
                }
            } catch (Throwable ignored) { }

            float[] primary = rodHsv;
            float[] secondary = capHsv;

            // The cap becomes primary when there is no rod colour or when its s·v beats the rod's
            // by more than 25%. For example, rod 0.40 and cap 0.52 exceeds 0.50, so the cap leads
            // and the rod is secondary.
            if (capHsv != null) {
                if (primary == null || capHsv[1] * capHsv[2] > primary[1] * primary[2] * 1.25F) {
                    primary = capHsv;
                    secondary = rodHsv;
                }
            }

            // A focus needs s·v of at least 0.12. When it is more saturated than the current
            // primary it takes over and the old primary drops to secondary, discarding the
            // previous secondary; otherwise it becomes the secondary.
            if (focusHsv != null && focusHsv[1] * focusHsv[2] >= 0.12F) {
                if (primary == null || focusHsv[1] > primary[1]) {
                    secondary = primary;
                    primary = focusHsv;
                } else {
                    secondary = focusHsv;
                }
            }

            // Null here means no texture or focus gave a colour, so the caller tries the next
            // source.
            if (primary == null) return null;

            if (secondary != null) {
                return new PaletteEntry(
                    DynamicPalette.fromTwoToneHSV(primary[0], primary[1], primary[2], secondary[0], secondary[1], secondary[2])
                );
            }
            return new PaletteEntry(DynamicPalette.fromHSV(primary[0], primary[1], primary[2]));

        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Decodes the whole texture file; a missing resource, a read failure or an image ImageIO
     * cannot decode gives null.
     */
    private static float[] sampleResourceLocationHSV(ResourceLocation resLoc, int tint) {
        try {
            IResource resource = Minecraft.func_71410_x().func_110442_L().func_110536_a(resLoc);
            try (InputStream is = resource.func_110527_b()) {
                BufferedImage img = ImageIO.read(is);
                if (img == null) return null;
                int w = img.getWidth();
                int h = img.getHeight();
                int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
                // Every row of the image, including all frames of a strip, feeds one combined
                // analysis.
                return extractDominantHSVFromPixels(pixels, tint);
            }
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static float[] extractDominantHSVFromPixels(int[] pixels, int tint) {
        DynamicPalette p = analyzePixelBuffer(pixels, 16, 16, tint);
        // Keeps only the primary tone of a two-tone result and falls back to the tint's HSV when
        // no pixel qualified.
        if (p != null) return new float[]{p.h1, p.s1, p.v1};
        return rgbToHsv(tint);
    }

    /**
     * Tint order: the reflective RGBa colour, then func_82790_a for the pass unless it is white or
     * black, then 0xFFFFFF as "no tint".
     */
    private static int extractItemTint(ItemStack stack, Item item, int pass) {
        int gtRgb = extractGregTechRGB(stack, item);
        if (gtRgb != 0xFFFFFF) return gtRgb;

        try {
            int vanillaTint = item.func_82790_a(stack, pass) & 0xFFFFFF;
            if (vanillaTint != 0xFFFFFF && vanillaTint != 0) {
                return vanillaTint;
            }
        } catch (Throwable ignored) { }

        // Always 0xFFFFFF at this point, since any other value returned earlier.
        return gtRgb;
    }

    /**
     * Runs two reflective probes against the item's class and returns the first colour found, or
     * 0xFFFFFF.
     */
    private static int extractGregTechRGB(ItemStack stack, Item item) {
        Class<?> cls = item.getClass();
        try {
            // 1. getRGBa(ItemStack) on the item (cached reflection to avoid repeated lookups)
            Method m = GT_RGBA_METHODS.computeIfAbsent(cls, c -> {
                try {
                    Method found = c.getMethod("getRGBa", ItemStack.class);
                    found.setAccessible(true);
                    return found;
                } catch (Throwable ignored) {
                    return NO_METHOD;
                }
            });
            if (m != NO_METHOD) {
                Object res = m.invoke(item, stack);
                // Each channel is clamped to 0–255. For example, {300, -5, 128} becomes 0xFF0080.
                if (res instanceof short[]) {
                    short[] rgba = (short[]) res;
                    if (rgba.length >= 3) {
                        int r = Math.min(255, Math.max(0, rgba[0]));
                        int g = Math.min(255, Math.max(0, rgba[1]));
                        int b = Math.min(255, Math.max(0, rgba[2]));
                        return (r << 16) | (g << 8) | b;
                    }
                }
            }

            // 2. Static getPrimaryMaterial(ItemStack) and the material's mRGBa field (cached)
            Method toolMatMethod = GT_TOOL_MAT_METHODS.computeIfAbsent(cls, c -> {
                try {
                    Method found = c.getMethod("getPrimaryMaterial", ItemStack.class);
                    found.setAccessible(true);
                    return found;
                } catch (Throwable ignored) {
                    return NO_METHOD;
                }
            });
            if (toolMatMethod != NO_METHOD) {
                // Invoked with a null receiver, which works only for a static method. An instance
                // method throws here, the outer catch handles it, and the result is white.
                Object material = toolMatMethod.invoke(null, stack);
                if (material != null) {
                    // getField finds only public fields; a missing one throws and ends the probe
                    // with white.
                    Field f = material.getClass().getField("mRGBa");
                    Object res = f.get(material);
                    if (res instanceof short[]) {
                        short[] rgba = (short[]) res;
                        if (rgba.length >= 3) {
                            int r = Math.min(255, Math.max(0, rgba[0]));
                            int g = Math.min(255, Math.max(0, rgba[1]));
                            int b = Math.min(255, Math.max(0, rgba[2]));
                            return (r << 16) | (g << 8) | b;
                        }
                    }
                }
            }
        } catch (Throwable ignored) { }

        return 0xFFFFFF;
    }

    /**
     * Checks only the interfaces declared directly on the item's class, then the lowercased
     * func_77977_a() name against a fixed list of substrings; any throwable means false.
     */
    private static boolean isCosmicOrRainbowItem(ItemStack stack, Item item, int meta) {
        try {
            Class<?> cls = item.getClass();
            // Check implemented interfaces for cosmic/halo rendering markers directly
            for (Class<?> iface : cls.getInterfaces()) {
                String name = iface.getSimpleName();
                if (name.contains("ICosmicRenderItem") || name.contains("IHaloRenderItem")) {
                    return true;
                }
            }

            String unloc = stack.func_77977_a();
            if (unloc != null) {
                String lower = unloc.toLowerCase();
                return lower.contains("infinity_ingot") ||
                       lower.contains("infinity_catalyst") ||
                       lower.contains("cosmic_neutronium") ||
                       lower.contains("blockcasings5.11");
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Builds an entry from icon pixels, trying in-memory sprite frames first, then the texture
     * file, then the bare tint.
     */
    private static PaletteEntry computeIconPaletteEntry(IIcon icon, int spriteType, int tint, boolean cosmic) {
        if (cosmic) {
            return new PaletteEntry(new DynamicPalette[]{DEFAULT_PALETTE}, true);
        }

        // Without an icon name no texture can be found, so only the tint is used.
        if (icon == null || icon.func_94215_i() == null) {
            float[] hsv = rgbToHsv(tint);
            return new PaletteEntry(DynamicPalette.fromHSV(hsv[0], hsv[1], hsv[2]));
        }

        if (icon instanceof TextureAtlasSprite) {
            TextureAtlasSprite sprite = (TextureAtlasSprite) icon;
            try {
                int frameCount = sprite.func_110970_k();
                int w = sprite.func_94211_a();
                int h = sprite.func_94216_b();
                if (frameCount > 0 && w > 0 && h > 0) {
                    // Samples frames at a stride of frameCount/12, at least 1. For example, 30
                    // frames give stride 2 and 15 samples, and 5 frames give all 5.
                    int step = Math.max(1, frameCount / 12);
                    List<DynamicPalette> palettes = new ArrayList<>();
                    for (int f = 0; f < frameCount; f += step) {
                        // Only the first level of each frame's data is analysed.
                        int[][] frameData = sprite.func_147965_a(f);
                        if (frameData != null && frameData.length > 0 && frameData[0] != null) {
                            DynamicPalette p = analyzePixelBuffer(frameData[0], w, h, tint);
                            if (p != null) palettes.add(p);
                        }
                    }
                    if (!palettes.isEmpty()) {
                        return new PaletteEntry(palettes.toArray(new DynamicPalette[0]), false);
                    }
                }
            } catch (Throwable ignored) { }
        }

        // Reached when the sprite was not an atlas sprite or gave no usable frames; the file path
        // comes from the icon name and sprite type.
        ResourceLocation resLoc = getIconResourceLocation(icon.func_94215_i(), spriteType);
        try {
            IResource resource = Minecraft.func_71410_x().func_110442_L().func_110536_a(resLoc);
            try (InputStream is = resource.func_110527_b()) {
                BufferedImage img = ImageIO.read(is);
                if (img != null) {
                    int width = img.getWidth();
                    int totalHeight = img.getHeight();

                    // The texture is treated as a vertical strip of square frames with the width
                    // as side length. For example, 16×64 gives 4 frames of 16 rows, while 32×16
                    // gives one frame of 16 rows; leftover rows are ignored.
                    int frameHeight = Math.min(width, totalHeight);
                    int frameCount = (width > 0 && totalHeight >= width) ? (totalHeight / width) : 1;

                    int step = Math.max(1, frameCount / 12);
                    List<DynamicPalette> palettes = new ArrayList<>();

                    for (int f = 0; f < frameCount; f += step) {
                        int yOffset = f * frameHeight;
                        int[] pixels = img.getRGB(0, yOffset, width, frameHeight, null, 0, width);
                        DynamicPalette p = analyzePixelBuffer(pixels, width, frameHeight, tint);
                        if (p != null) palettes.add(p);
                    }

                    if (!palettes.isEmpty()) {
                        return new PaletteEntry(palettes.toArray(new DynamicPalette[0]), false);
                    }
                }
            }
        } catch (Throwable ignored) { }

        // Used when the file was missing or no frame had usable pixels.
        float[] hsv = rgbToHsv(tint);
        return new PaletteEntry(DynamicPalette.fromHSV(hsv[0], hsv[1], hsv[2]));
    }

    /**
     * Reads ARGB ints, weights each visible pixel by opacity, chroma and brightness, and picks the
     * strongest hue cluster, plus an optional second hue. When colour is too sparse it returns a
     * neutral palette, and it returns null when no pixel passes the alpha and brightness cuts.
     */
    private static DynamicPalette analyzePixelBuffer(int[] pixels, int width, int height, int tint) {
        // Tint channels act as per-channel multipliers from 0 to 1, so white leaves pixels
        // unchanged.
        float tintR = ((tint >> 16) & 0xFF) / 255.0F;
        float tintG = ((tint >> 8) & 0xFF) / 255.0F;
        float tintB = (tint & 0xFF) / 255.0F;

        // Twelve hue bins of 30° each. binScore and binWeight receive identical amounts here, yet
        // the cluster search reads the first and the averages read the second.
        double[] binScore = new double[12];
        double[] binWeight = new double[12];
        double[] binR = new double[12];
        double[] binG = new double[12];
        double[] binB = new double[12];

        double totalR = 0.0D, totalG = 0.0D, totalB = 0.0D;
        double totalWeight = 0.0D;
        double chromaticWeight = 0.0D;
        int opaqueCount = 0;
        int chromaticCount = 0;

        float[] hsv = new float[3];

        for (int argb : pixels) {
            int alpha = (argb >>> 24) & 0xFF;
            // Pixels with alpha below 0x24 are ignored entirely, including the cleared background
            // of the offscreen framebuffer.
            if (alpha < 0x24) continue; // Skip nearly transparent pixels

            float r = (((argb >> 16) & 0xFF) / 255.0F) * tintR;
            float g = (((argb >> 8) & 0xFF) / 255.0F) * tintG;
            float b = ((argb & 0xFF) / 255.0F) * tintB;

            int ri = Math.min(255, Math.round(r * 255.0F));
            int gi = Math.min(255, Math.round(g * 255.0F));
            int bi = Math.min(255, Math.round(b * 255.0F));

            Color.RGBtoHSB(ri, gi, bi, hsv);
            float h = hsv[0];
            float s = hsv[1];
            float v = hsv[2];
            float chroma = s * v;

            // Near-black pixels are dropped before counting, so they affect neither coverage nor
            // the averages.
            if (v < 0.08F) continue;

            opaqueCount++;
            // Saturated, bright pixels weigh most. For example, a fully opaque pixel with s=1 and
            // v=1 gets 1.5×1.0 = 1.5, while an opaque grey with v=0.5 gets 0.35×0.70 = 0.245.
            float weight = alpha / 255.0F * (0.35F + chroma * 1.15F) * (0.40F + v * 0.60F);
            // Near-white, unsaturated pixels such as highlights are cut to a fifth of their
            // weight.
            if (v > 0.94F && s < 0.08F) {
                weight *= 0.20F;
            }

            totalR += ri * weight;
            totalG += gi * weight;
            totalB += bi * weight;
            totalWeight += weight;

            if (chroma >= 0.06F && s >= 0.09F) {
                chromaticCount++;
                chromaticWeight += weight;

                // Hue 0.55 lands in bin 6; the cap at 11 keeps a hue of exactly 1.0 inside the
                // array.
                int bin = Math.min(11, (int) (h * 12.0F));
                binScore[bin] += weight;
                binWeight[bin] += weight;
                binR[bin] += ri * weight;
                binG[bin] += gi * weight;
                binB[bin] += bi * weight;
            }
        }

        if (totalWeight <= 0.001D || opaqueCount == 0) return null;

        int bestBin = -1;
        double bestClusterScore = 0.0D;
        for (int i = 0; i < 12; i++) {
            if (binWeight[i] <= 0.0D) continue;
            // Neighbours count half and wrap, so bin 0 borrows from bins 11 and 1. A tie keeps the
            // lower index.
            double cluster = binScore[(i + 11) % 12] * 0.5D + binScore[i] + binScore[(i + 1) % 12] * 0.5D;
            if (bestBin == -1 || cluster > bestClusterScore) {
                bestBin = i;
                bestClusterScore = cluster;
            }
        }

        float areaCoverage = (float) chromaticCount / opaqueCount;

        // Colour must cover at least 8% of counted pixels and carry at least 10% of the total
        // weight; otherwise the neutral path below is taken.
        if (bestBin != -1 && areaCoverage >= 0.08F && chromaticWeight >= totalWeight * 0.10D) {
            double w1 = 0.0D, r1 = 0.0D, g1 = 0.0D, b1 = 0.0D;
            // The primary colour is the weighted mean over the best bin and both neighbours.
            for (int d = -1; d <= 1; d++) {
                int idx = (bestBin + d + 12) % 12;
                w1 += binWeight[idx];
                r1 += binR[idx];
                g1 += binG[idx];
                b1 += binB[idx];
            }

            if (w1 > 0.001D) {
                int avgR1 = Math.min(255, Math.max(0, (int) Math.round(r1 / w1)));
                int avgG1 = Math.min(255, Math.max(0, (int) Math.round(g1 / w1)));
                int avgB1 = Math.min(255, Math.max(0, (int) Math.round(b1 / w1)));

                float[] hsv1 = Color.RGBtoHSB(avgR1, avgG1, avgB1, null);
                // Sparse colour is desaturated. For example, coverage 0.11 gives scale 0.5 and a
                // saturation factor of 0.725, and coverage of 0.22 or more keeps full saturation.
                float coverageScale = Math.min(1.0F, areaCoverage / 0.22F);
                float finalS1 = hsv1[1] * (0.45F + 0.55F * coverageScale);

                int secondBin = -1;
                // The second tone must sit at least two bins (60°) away around the circle; the
                // highest-scoring such bin wins.
                for (int i = 0; i < 12; i++) {
                    int dist = Math.abs(i - bestBin);
                    if (dist > 6) dist = 12 - dist;
                    if (dist < 2 || binScore[i] <= 0.0D) continue;
                    if (secondBin == -1 || binScore[i] > binScore[secondBin]) {
                        secondBin = i;
                    }
                }

                // The second bin needs at least 22% of the best bin's own score, not its cluster
                // score.
                if (secondBin != -1 && binScore[secondBin] >= binScore[bestBin] * 0.22D) {
                    double w2 = binWeight[secondBin];
                    int avgR2 = Math.min(255, Math.max(0, (int) Math.round(binR[secondBin] / w2)));
                    int avgG2 = Math.min(255, Math.max(0, (int) Math.round(binG[secondBin] / w2)));
                    int avgB2 = Math.min(255, Math.max(0, (int) Math.round(binB[secondBin] / w2)));

                    float[] hsv2 = Color.RGBtoHSB(avgR2, avgG2, avgB2, null);
                    float finalS2 = hsv2[1] * (0.45F + 0.55F * coverageScale);

                    return DynamicPalette.fromTwoToneHSV(hsv1[0], finalS1, hsv1[2], hsv2[0], finalS2, hsv2[2]);
                }

                return DynamicPalette.fromHSV(hsv1[0], finalS1, hsv1[2]);
            }
        }

        // Not enough colour: neutral palette with the weighted average brightness
        int rOut = Math.min(255, Math.max(0, (int) Math.round(totalR / totalWeight)));
        int gOut = Math.min(255, Math.max(0, (int) Math.round(totalG / totalWeight)));
        int bOut = Math.min(255, Math.max(0, (int) Math.round(totalB / totalWeight)));

        // Only the brightness of the weighted average survives; hue 0.60 matches DEFAULT_PALETTE
        // and saturation is zero.
        Color.RGBtoHSB(rOut, gOut, bOut, hsv);
        return DynamicPalette.fromHSV(0.60F, 0.0F, hsv[2]);
    }

    /**
     * "abc:gear" with sprite type 1 becomes abc:textures/items/gear.png. A name without a colon
     * uses the minecraft domain, and only type 0 selects textures/blocks/.
     */
    private static ResourceLocation getIconResourceLocation(String iconName, int spriteType) {
        String domain = "minecraft";
        String path = iconName;
        int colonIdx = iconName.indexOf(':');
        if (colonIdx >= 0) {
            domain = iconName.substring(0, colonIdx);
            path = iconName.substring(colonIdx + 1);
        }
        String folder = (spriteType == 0) ? "textures/blocks/" : "textures/items/";
        return new ResourceLocation(domain, folder + path + ".png");
    }

    /**
     * Ignores the top byte and returns a new array; 0xFF0000 gives {0, 1, 1}.
     */
    private static float[] rgbToHsv(int rgb) {
        return Color.RGBtoHSB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
    }
}
