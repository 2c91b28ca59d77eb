package jp.eltabex.android.jni;

import jp.eltabex.android.imaging.ImageOps;

/**
 * The brush stamps of the four draw/tool trackers, the colour adjustment and the window copies of
 * EffectRenderer. Images are RGBA, 4 bytes a pixel; the mask that editor 0 paints is the alpha of
 * the effect layer. A brush is a 1-byte-a-pixel soft stamp centred on the plotted point.
 */
public final class NativeCopy {

    /**
     * Switches the activity sets: key 0 is raised when a tool is (re)loaded, key 1 allows the
     * brush stamps, and is lowered while renderPreview has released the pieces' pixels.
     */
    private static final int[] state = {1, 1};

    public static void setState(int key, int value) {
        state[key] = value;
    }

    /** Sets every key to value; initialize(0) holds the stamps until setState(1, 1). */
    public static void initialize(int value) {
        java.util.Arrays.fill(state, value);
    }

    /** Eraser: lowers the mask (the alpha of dst) under the brush. */
    public static void b(int px, int py, byte[] dst, int dstW, int dstH, byte[] brush, int bw, int bh) {
        stamp(px, py, dst, null, dstW, dstH, brush, bw, bh, 0);
    }

    /** Soft brush: raises the mask (the alpha of dst) under the brush. */
    public static void c(int px, int py, byte[] dst, int dstW, int dstH, byte[] brush, int bw, int bh) {
        stamp(px, py, dst, null, dstW, dstH, brush, bw, bh, 1);
    }

    /** Overglaze brush: lays the effect pixels of overlay into dst under the brush. */
    public static void j(int px, int py, byte[] dst, byte[] overlay, int w, int h, byte[] brush, int bw, int bh) {
        stamp(px, py, dst, overlay, w, h, brush, bw, bh, 2);
    }

    /** Overglaze restore: lays the original pixels of overlay back into dst under the brush. */
    public static void k(int px, int py, byte[] dst, byte[] overlay, int w, int h, byte[] brush, int bw, int bh) {
        stamp(px, py, dst, overlay, w, h, brush, bw, bh, 2);
    }

    private static void stamp(int px, int py, byte[] dst, byte[] overlay, int w, int h,
            byte[] brush, int bw, int bh, int kind) {
        if (state[1] == 0) {
            return;
        }
        int left = px - bw / 2;
        int top = py - bh / 2;
        for (int y = Math.max(0, -top); y < bh && top + y < h; y++) {
            for (int x = Math.max(0, -left); x < bw && left + x < w; x++) {
                int m = brush[y * bw + x] & 0xff;
                if (m == 0) {
                    continue;
                }
                int p = ((top + y) * w + left + x) * 4;
                if (kind == 2) {
                    for (int ch = 0; ch < 4; ch++) {
                        int d = dst[p + ch] & 0xff;
                        dst[p + ch] = (byte) (d + ((overlay[p + ch] & 0xff) - d) * m / 255);
                    }
                } else {
                    int a = dst[p + 3] & 0xff;
                    dst[p + 3] = (byte) (kind == 1 ? a + (255 - a) * m / 255 : a * (255 - m) / 255);
                }
            }
        }
    }

    /**
     * The colour adjustment, in place. adj holds contrast and brightness (neutral at 0.5),
     * saturation (neutral at 1), temperature, tint and sharpness (neutral at 0); bit k of flags
     * (Transform.getFlags, with 32 for sharpness) turns on adj[k].
     */
    public static void applyTransform(byte[] rgba, int w, int h, int flags, float[] adj) {
        float contrast = (flags & 1) != 0 ? adj[0] * 2f : 1f;
        float brightness = (flags & 2) != 0 ? (adj[1] - 0.5f) * 2f * 255f : 0f;
        float saturation = (flags & 4) != 0 ? adj[2] : 1f;
        float warm = (flags & 8) != 0 ? adj[3] * 64f : 0f;
        float tint = (flags & 16) != 0 ? adj[4] * 4f * 64f : 0f;
        for (int p = 0, n = w * h * 4; p < n; p += 4) {
            float r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, b = rgba[p + 2] & 0xff;
            float grey = 0.299f * r + 0.587f * g + 0.114f * b;
            r = grey + (r - grey) * saturation;
            g = grey + (g - grey) * saturation;
            b = grey + (b - grey) * saturation;
            r = (r - 128f) * contrast + 128f + brightness + warm;
            g = (g - 128f) * contrast + 128f + brightness - tint;
            b = (b - 128f) * contrast + 128f + brightness - warm;
            rgba[p] = (byte) clamp(r);
            rgba[p + 1] = (byte) clamp(g);
            rgba[p + 2] = (byte) clamp(b);
        }
        if ((flags & 32) != 0) {
            ImageOps.f(rgba, w, h, adj[5]);
        }
    }

    private static int clamp(float v) {
        return v < 0f ? 0 : (v > 255f ? 255 : Math.round(v));
    }

    /** Takes the alpha (the mask) of the dstW x dstH window at (left, top) of ref into dst. */
    public static void f(int left, int top, byte[] dst, byte[] ref, int dstW, int dstH, int refW, int refH) {
        window(left, top, dst, ref, dstW, dstH, refW, refH, true);
    }

    /** Puts a saved 1-byte mask window back into the alpha of dst at (left, top). */
    public static void e(int left, int top, byte[] dst, byte[] ref, int dstW, int dstH, int refW, int refH) {
        window(left, top, ref, dst, refW, refH, dstW, dstH, false);
    }

    /** Copies the RGBA window at (left, top) of ref into dst. */
    public static void h(int left, int top, byte[] dst, byte[] ref, int dstW, int dstH, int refW, int refH) {
        window(left, top, dst, ref, dstW, dstH, refW, refH, true);
    }

    /** Puts a saved RGBA window back into dst at (left, top). */
    public static void i(int left, int top, byte[] dst, byte[] ref, int dstW, int dstH, int refW, int refH) {
        window(left, top, ref, dst, refW, refH, dstW, dstH, false);
    }

    /**
     * Moves the pixels of a small image (win, winW x winH) from or to the same-sized window at
     * (left, top) of a large one. A 1-byte window pairs with the alpha of a 4-byte image.
     */
    private static void window(int left, int top, byte[] win, byte[] big, int winW, int winH,
            int bigW, int bigH, boolean intoWindow) {
        int wc = win.length >= winW * winH * 4 ? 4 : 1;
        int bc = big.length >= bigW * bigH * 4 ? 4 : 1;
        int off = bc - wc;
        for (int y = 0; y < winH && top + y < bigH; y++) {
            if (top + y < 0) {
                continue;
            }
            for (int x = Math.max(0, -left); x < winW && left + x < bigW; x++) {
                int wp = (y * winW + x) * wc;
                int bp = ((top + y) * bigW + left + x) * bc + off;
                for (int ch = 0; ch < wc; ch++) {
                    if (intoWindow) {
                        win[wp + ch] = big[bp + ch];
                    } else {
                        big[bp + ch] = win[wp + ch];
                    }
                }
            }
        }
    }
}
