/*
 * Builds a 16-slot ARGB palette from one or two HSV tones and resolves sentinel colours, which are
 * ints whose middle bits match a fixed prefix, into slot colours of the palette active on the
 * calling thread. Palettes are made from a single tone, two tones, a time-based rainbow or an
 * interpolation between two palettes. A palette is bound either directly or through per-channel
 * exponential smoothing across frames. For smoothing, callers try isSameRenderFrame first and call
 * setActiveSmoothed only when it returns false. The active palette is per thread, but the
 * smoothing state is static and shared without synchronisation.
 */
package com.galroren.chromaticspectrum.color;

import java.awt.Color;

/**
 * 16-slot ARGB palette derived from a two-tone HSV colour.
 */
public final class DynamicPalette {

    /** Mask and prefix identifying a sentinel colour whose low nibble selects a palette slot. */
    public static final int SENTINEL_MASK = 0x00FFFFF0;
    /**
     * A colour is a sentinel when bits 4 to 23 equal this prefix. For example, 0xFF010205 selects
     * slot 5 with alpha 0xFF, and 0x00010203 selects slot 3 with that slot's own alpha. A low
     * nibble of 0 is never resolved and passes through unchanged.
     */
    public static final int SENTINEL_PREFIX = 0x00010200;

    /**
     * Each thread starts with the extractor's default palette until setActive or the smoothing
     * methods bind another.
     */
    private static final ThreadLocal<DynamicPalette> ACTIVE = ThreadLocal.withInitial(
            () -> SpectralColorExtractor.DEFAULT_PALETTE);

    // Per-frame smoothing state
    private static long lastTargetIdentity = Long.MIN_VALUE;
    // Last update time in nanoseconds (FPS-independent dt)
    private static long lastFrameTimeNs = 0L;
    /**
     * Holds float A, R, G, B for each slot at index slot*4; indices 0 to 3 stay unused. Floats let
     * small per-frame steps accumulate instead of rounding away.
     */
    private static final float[] smoothedSlots = new float[4 * 16];
    /**
     * Null until the first setActiveSmoothed call, and both smoothing methods treat null as a cold
     * start.
     */
    private static DynamicPalette lastSmoothedPalette = null;

    /** Slot colours for sentinel resolution (indices 1..15). */
    public final int[] slots = new int[16];
    public final float h1;
    public final float s1;
    public final float v1;
    public final float h2;
    public final float s2;
    public final float v2;
    public final boolean isNeutral;

    /**
     * Copies only the HSV fields and the neutral flag; slots stay zero, so setActiveSmoothed must
     * fill slots 1 to 15 itself.
     */
    private DynamicPalette(DynamicPalette src) {
        h1 = src.h1;
        s1 = src.s1;
        v1 = src.v1;
        h2 = src.h2;
        s2 = src.s2;
        v2 = src.v2;
        isNeutral = src.isNeutral;
    }

    private DynamicPalette(float h1, float s1, float v1, float h2, float s2, float v2) {
        this.h1 = h1;
        this.s1 = s1;
        this.v1 = v1;
        this.h2 = h2;
        this.s2 = s2;
        this.v2 = v2;
        // Both tones have very little chroma and the first tone is barely saturated
        this.isNeutral = s1 * v1 < 0.055f && s2 * v2 < 0.055f && s1 < 0.12f;

        if (this.isNeutral) {
            // Neutral / desaturated base: keep hue steady (blue-ish).
            final float neutralH1 = 0.60f;
            final float neutralH2 = 0.65f;
            // neutralLum clamps v1 into [0.22, 0.95] and acts as a floor for the light slots,
            // while v1 below 0.35 switches every slot to the darker fixed value.
            float neutralLum = Math.max(0.22f, Math.min(0.95f, v1));
            boolean dark = v1 < 0.35f;
            slots[1] = hsvToArgb(255, neutralH1, 0.06f, dark ? 0.86f : Math.max(0.92f, neutralLum));
            slots[2] = hsvToArgb(242, neutralH1, 0.12f, dark ? 0.13f : 0.19f);
            slots[3] = hsvToArgb(242, neutralH2, 0.14f, dark ? 0.09f : 0.12f);
            slots[4] = hsvToArgb(244, neutralH2, 0.10f, dark ? 0.04f : 0.06f);
            slots[5] = hsvToArgb(242, neutralH1, 0.12f, dark ? 0.10f : 0.13f);
            slots[6] = hsvToArgb(255, neutralH1, 0.12f, dark ? 0.55f : Math.max(0.75f, neutralLum));
            slots[7] = hsvToArgb(255, neutralH2, 0.15f, dark ? 0.42f : Math.max(0.55f, neutralLum * 0.78f));
            slots[8] = hsvToArgb(255, neutralH2, 0.16f, dark ? 0.20f : 0.28f);
            slots[9] = hsvToArgb(255, neutralH1, 0.14f, dark ? 0.32f : 0.44f);
            slots[10] = hsvToArgb(52, neutralH1, 0.12f, dark ? 0.65f : 0.85f);
            slots[11] = hsvToArgb(240, neutralH1, 0.12f, dark ? 0.18f : 0.24f);
            slots[12] = hsvToArgb(240, neutralH2, 0.10f, dark ? 0.06f : 0.08f);
            slots[13] = hsvToArgb(255, neutralH1, 0.12f, dark ? 0.62f : Math.max(0.82f, neutralLum));
            slots[14] = hsvToArgb(255, neutralH2, 0.15f, dark ? 0.30f : 0.42f);
            slots[15] = hsvToArgb(255, neutralH1, 0.10f, dark ? 0.60f : Math.max(0.80f, neutralLum));
            return;
        }

        // Root colour: saturation and value are boosted into a bright range.
        float rootSat = Math.min(0.90f, Math.max(0.50f, (float) Math.pow(s1, 0.65)));
        float rootVal = Math.max(0.84f, Math.min(1.00f, v1 * 1.18f));

        float hGrad2;
        float sGrad2;
        // A low-chroma or low-saturation second tone contributes only a small saturation, and its
        // hue is replaced by a small offset from h1.
        boolean grey2 = (s2 * v2 < 0.055f) || (s2 < 0.10f);
        if (grey2) {
            sGrad2 = Math.min(0.22f, Math.max(0.10f, s2));
            hGrad2 = wrapHue(h1 + 0.04f);
        } else {
            float chromaBoost = (float) Math.pow(s2, 0.65);
            hGrad2 = h2;
            // diff is the circular hue distance. For h1=0.99 and h2=0.01 it becomes 0.02, which is
            // under 0.04, so hGrad2 moves to wrapHue(1.075)=0.075 to keep the two tones apart.
            float diff = Math.abs(h1 - h2);
            if (diff > 0.5f) {
                diff = 1.0f - diff;
            }
            sGrad2 = Math.min(0.92f, Math.max(0.55f, chromaBoost));
            if (diff < 0.04f) {
                hGrad2 = wrapHue(h1 + 0.085f);
            }
        }

        // Third hue sits just below h1, wrapping past 0 when h1 is under 0.055.
        float hGrad3 = wrapHue(h1 - 0.055f);

        // Slots alternate between h1 and the two derived hues at fixed values, and slot 10 alone
        // uses a low alpha of 68.
        slots[1] = hsvToArgb(255, h1, Math.min(0.66f, rootSat * 0.80f), Math.max(0.96f, rootVal));
        slots[2] = hsvToArgb(240, h1, Math.min(0.84f, rootSat), 0.23f);
        slots[3] = hsvToArgb(240, hGrad2, Math.min(0.78f, sGrad2), 0.15f);
        slots[4] = hsvToArgb(244, hGrad3, Math.min(0.74f, rootSat * 0.85f), 0.07f);
        slots[5] = hsvToArgb(240, hGrad2, Math.min(0.80f, rootSat * 0.90f), 0.16f);
        slots[6] = hsvToArgb(255, h1, rootSat, Math.max(0.92f, rootVal));
        slots[7] = hsvToArgb(255, hGrad2, sGrad2, Math.max(0.76f, rootVal * 0.85f));
        slots[8] = hsvToArgb(255, hGrad3, Math.min(0.92f, rootSat), 0.38f);
        slots[9] = hsvToArgb(255, hGrad2, sGrad2, 0.60f);
        slots[10] = hsvToArgb(68, h1, rootSat, 0.95f);
        slots[11] = hsvToArgb(240, h1, Math.min(0.86f, rootSat), 0.28f);
        slots[12] = hsvToArgb(240, hGrad3, Math.min(0.74f, sGrad2), 0.10f);
        slots[13] = hsvToArgb(255, h1, rootSat, 0.98f);
        slots[14] = hsvToArgb(255, hGrad2, sGrad2, 0.50f);
        slots[15] = hsvToArgb(255, h1, rootSat, 0.92f);
    }

    public static DynamicPalette fromHSV(float h, float s, float v) {
        // Second tone is derived from the first: hue +0.085, same saturation, and value scaled by
        // 0.85 with a floor of 0.25 (v=0.2 gives 0.25).
        return new DynamicPalette(h, s, v, wrapHue(h + 0.085f), s, Math.max(0.25f, v * 0.85f));
    }

    public static DynamicPalette fromTwoToneHSV(float h1, float s1, float v1, float h2, float s2, float v2) {
        return new DynamicPalette(h1, s1, v1, h2, s2, v2);
    }

    public static DynamicPalette rainbowAt(long timeMs) {
        // The hue runs a 9-second cycle: timeMs=4500 gives t1=0.5 and t2=0.66.
        float t1 = (timeMs % 9000L) / 9000.0f;
        float t2 = wrapHue(t1 + 0.16f);
        return new DynamicPalette(t1, 0.70f, 0.95f, t2, 0.76f, 0.84f);
    }

    public static DynamicPalette interpolate(DynamicPalette a, DynamicPalette b, float t) {
        // Near the ends the input palette itself is returned, so no new palette is built.
        if (t <= 0.002f) return a;
        if (t >= 0.998f) return b;
        return new DynamicPalette(
            lerpHue(a.h1, b.h1, t), a.s1 + (b.s1 - a.s1) * t, a.v1 + (b.v1 - a.v1) * t,
            lerpHue(a.h2, b.h2, t), a.s2 + (b.s2 - a.s2) * t, a.v2 + (b.v2 - a.v2) * t
        );
    }

    public static void setActive(DynamicPalette palette) {
        // Null falls back to the default palette rather than being stored.
        ACTIVE.set(palette != null ? palette : SpectralColorExtractor.DEFAULT_PALETTE);
    }

    /**
     * If this tooltip frame matches the previous frame's item identity, re-bind the same smoothed
     * palette as the last frame (second+ draw call in one Minecraft frame), without resetting the
     * smoothing timer.
     *
     * @return true if {@link #setActiveSmoothed} should not advance smoothing for this frame
     */
    public static boolean isSameRenderFrame(long itemIdentityKey) {
        // Only a repeat of the last smoothed item counts; a new key or a missing palette needs
        // full smoothing.
        if (lastSmoothedPalette == null || itemIdentityKey != lastTargetIdentity) {
            return false;
        }
        long dtNs = System.nanoTime() - lastFrameTimeNs;
        // Clock skew / first-run sanity
        if (dtNs < 0 || dtNs >= 1_500_000L) {
            return false;
        }
        // Rebinding here leaves lastFrameTimeNs untouched, so the next real step measures its dt
        // from the last true update.
        ACTIVE.set(lastSmoothedPalette);
        return true;
    }

    /** Per-frame smoothed palette after {@link #isSameRenderFrame} returns false. */
    public static void setActiveSmoothed(long itemIdentityKey, DynamicPalette target) {
        if (target == null) target = SpectralColorExtractor.DEFAULT_PALETTE;

        long nowNs = System.nanoTime();
        long dt = nowNs - lastFrameTimeNs;

        // A cold start snaps the float buffer straight to the target, so a new item or a gap of
        // more than 150 ms shows the target with no fade.
        if (lastSmoothedPalette == null || itemIdentityKey != lastTargetIdentity
                || dt > 150_000_000L /* 150 ms gap → cold start */) {
            lastTargetIdentity = itemIdentityKey;
            lastFrameTimeNs = nowNs;
            for (int i = 1; i <= 15; i++) {
                int c = target.slots[i];
                int base = i * 4;
                smoothedSlots[base]     = (c >>> 24) & 0xFF;
                smoothedSlots[base + 1] = (c >> 16)  & 0xFF;
                smoothedSlots[base + 2] = (c >> 8)   & 0xFF;
                smoothedSlots[base + 3] =  c         & 0xFF;
            }
            lastSmoothedPalette = target;
            ACTIVE.set(target);
            return;
        }

        // Same render frame (second+ setActive for same item)
        if (dt < 1_500_000L) {
            ACTIVE.set(lastSmoothedPalette);
            return;
        }

        float dtSec = dt / 1_000_000_000f;
        lastFrameTimeNs = nowNs;

        // FPS-independent weight: ~220 ms time constant (same feel at 200 FPS and 10 FPS)
        final float TAU = 0.22f;
        // weight = 1 - e^(-dt/τ). At 60 FPS, dt≈0.0167 s gives about 0.073; at 100 ms, dt gives
        // about 0.365. The 0.01 floor guarantees progress toward the target.
        float weight = 1.0f - (float) Math.exp(-dtSec / TAU);
        weight = Math.min(1.0f, Math.max(0.01f, weight));

        // The copy carries the target's HSV fields and neutral flag, while its slots come from the
        // smoothed buffer.
        DynamicPalette smoothed = new DynamicPalette(target);
        for (int i = 1; i <= 15; i++) {
            int c = target.slots[i];
            int tgtA = (c >>> 24) & 0xFF;
            int tgtR = (c >> 16)  & 0xFF;
            int tgtG = (c >> 8)   & 0xFF;
            int tgtB =  c         & 0xFF;

            int base = i * 4;
            smoothedSlots[base]     += (tgtA - smoothedSlots[base])     * weight;
            smoothedSlots[base + 1] += (tgtR - smoothedSlots[base + 1]) * weight;
            smoothedSlots[base + 2] += (tgtG - smoothedSlots[base + 2]) * weight;
            smoothedSlots[base + 3] += (tgtB - smoothedSlots[base + 3]) * weight;

            // Rounding and clamping keep each channel within 0..255 before repacking into ARGB.
            int outA = Math.min(255, Math.max(0, Math.round(smoothedSlots[base])));
            int outR = Math.min(255, Math.max(0, Math.round(smoothedSlots[base + 1])));
            int outG = Math.min(255, Math.max(0, Math.round(smoothedSlots[base + 2])));
            int outB = Math.min(255, Math.max(0, Math.round(smoothedSlots[base + 3])));
            smoothed.slots[i] = (outA << 24) | (outR << 16) | (outG << 8) | outB;
        }
        lastSmoothedPalette = smoothed;
        ACTIVE.set(smoothed);
    }

    public static int resolveColor(int color) {
        // A nonzero sentinel alpha replaces the slot's alpha and keeps its RGB; zero alpha returns
        // the slot colour as is.
        if ((color & SENTINEL_MASK) == SENTINEL_PREFIX) {
            int slot = color & 0xF;
            if (slot >= 1 && slot <= 15) {
                int base = ACTIVE.get().slots[slot];
                int a = (color >>> 24) & 0xFF;
                return a > 0 ? ((a << 24) | (base & 0x00FFFFFF)) : base;
            }
        }
        return color;
    }

    /**
     * When no element is a sentinel, the same array is returned; otherwise a new array is filled
     * using the active palette read once.
     */
    public static int[] resolveColorArray(int[] colors) {
        if (colors == null) return null;
        boolean hasSentinel = false;
        for (int c : colors) {
            if ((c & SENTINEL_MASK) == SENTINEL_PREFIX) { hasSentinel = true; break; }
        }
        if (!hasSentinel) return colors;

        int[] resolved = new int[colors.length];
        DynamicPalette pal = ACTIVE.get();
        for (int j = 0; j < colors.length; j++) {
            int color = colors[j];
            if ((color & SENTINEL_MASK) == SENTINEL_PREFIX) {
                int slot = color & 0xF;
                if (slot >= 1 && slot <= 15) {
                    int base = pal.slots[slot];
                    int a = (color >>> 24) & 0xFF;
                    resolved[j] = a > 0 ? ((a << 24) | (base & 0x00FFFFFF)) : base;
                    continue;
                }
            }
            resolved[j] = color;
        }
        return resolved;
    }

    /**
     * Floor-based wrapping also maps negatives into [0,1): -0.03 becomes 0.97.
     */
    private static float wrapHue(float h) { return h - (float) Math.floor(h); }

    private static float lerpHue(float h1, float h2, float t) {
        float diff = h2 - h1;
        // Takes the shorter way around the hue circle. For h1=0.9 and h2=0.1, diff becomes 0.2, so
        // t=0.5 gives 1.0, which wraps to 0.0.
        if (diff > 0.5f) diff -= 1.0f;
        if (diff < -0.5f) diff += 1.0f;
        return wrapHue(h1 + diff * t);
    }

    /**
     * Wraps hue and clamps saturation and value before the AWT conversion, then replaces the
     * result's alpha byte with the low 8 bits of a.
     */
    private static int hsvToArgb(int a, float h, float s, float v) {
        h = wrapHue(h);
        s = Math.min(1.0f, Math.max(0.0f, s));
        v = Math.min(1.0f, Math.max(0.0f, v));
        int rgb = Color.HSBtoRGB(h, s, v);
        return ((a & 0xFF) << 24) | (rgb & 0x00FFFFFF);
    }
}
