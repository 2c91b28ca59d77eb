package jp.eltabex.android.imaging;

/**
 * Per-pixel loops over the app's buffers. A byte[] image holds 4 bytes a pixel (R, G, B, A) or, for
 * a mask, 1 byte a pixel; where a method takes either, the alpha byte of an RGBA pixel and the
 * single byte of a mask pixel are treated alike. An int[] image holds ARGB ints, the form
 * Bitmap.getPixels and setPixels use. Every method works in place on the arrays passed in.
 */
public final class ImageOps {

    /** 4 for an RGBA buffer, 1 for a mask: judged by the array length against width x height. */
    static int channels(byte[] px, int w, int h) {
        return px.length >= w * h * 4 ? 4 : 1;
    }

    static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** RGBA bytes to ARGB ints, for Bitmap.setPixels. */
    public static void convertPixels(int[] argb, byte[] rgba, int w, int h) {
        for (int i = 0, n = w * h; i < n; i++) {
            int p = i * 4;
            argb[i] = (rgba[p + 3] & 0xff) << 24 | (rgba[p] & 0xff) << 16
                    | (rgba[p + 1] & 0xff) << 8 | (rgba[p + 2] & 0xff);
        }
    }

    /** ARGB ints from Bitmap.getPixels to RGBA bytes. */
    public static void copyPixels(byte[] rgba, int[] argb, int w, int h) {
        for (int i = 0, n = w * h; i < n; i++) {
            int c = argb[i];
            int p = i * 4;
            rgba[p] = (byte) (c >> 16);
            rgba[p + 1] = (byte) (c >> 8);
            rgba[p + 2] = (byte) c;
            rgba[p + 3] = (byte) (c >>> 24);
        }
    }

    /** Sets the alpha of every pixel (or every mask byte) to value. */
    public static void fillAlpha(byte[] px, int value, int w, int h) {
        int ch = channels(px, w, h);
        for (int i = ch - 1, n = w * h * ch; i < n; i += ch) {
            px[i] = (byte) value;
        }
    }

    /** Inverts the alpha of every pixel (or every mask byte). */
    public static void invert(byte[] px, int w, int h) {
        int ch = channels(px, w, h);
        for (int i = ch - 1, n = w * h * ch; i < n; i += ch) {
            px[i] = (byte) (255 - (px[i] & 0xff));
        }
    }

    /** Multiplies the alpha of every pixel (or every mask byte) by factor. */
    public static void scaleAlpha(byte[] px, int w, int h, float factor) {
        int ch = channels(px, w, h);
        for (int i = ch - 1, n = w * h * ch; i < n; i += ch) {
            px[i] = (byte) clamp(Math.round((px[i] & 0xff) * factor));
        }
    }

    /** Multiplies the alpha of ARGB ints by alpha / 255: 128 makes them half transparent. */
    public static void scalePixelAlpha(int[] argb, int w, int h, int alpha) {
        for (int i = 0, n = w * h; i < n; i++) {
            int a = (argb[i] >>> 24) * alpha / 255;
            argb[i] = (argb[i] & 0x00ffffff) | a << 24;
        }
    }

    /** Writes src's colour multiplied by its alpha into dst (dst may be src). */
    public static void premultiplyInPlace(byte[] dst, byte[] src, int w, int h) {
        for (int p = 0, n = w * h * 4; p < n; p += 4) {
            int a = src[p + 3] & 0xff;
            for (int c = 0; c < 3; c++) {
                dst[p + c] = (byte) ((src[p + c] & 0xff) * a / 255);
            }
            dst[p + 3] = (byte) a;
        }
    }

    /** Takes the alpha of an RGBA image into a 1-byte-a-pixel mask. */
    public static void extractChannel(byte[] mask, byte[] rgba, int w, int h) {
        for (int i = 0, n = w * h; i < n; i++) {
            mask[i] = rgba[i * 4 + 3];
        }
    }

    /** Packs an RGBA surface into one byte a pixel (its alpha) for saving. */
    public static void copyPixelsToBytes(byte[] packed, byte[] rgba, int w, int h) {
        extractChannel(packed, rgba, w, h);
    }

    /** Puts one byte a pixel (a saved or blurred mask) into the alpha of dst. */
    public static void copyBytesToPixels(byte[] dst, byte[] packed, int w, int h) {
        int ch = channels(dst, w, h);
        for (int i = 0, n = w * h; i < n; i++) {
            dst[i * ch + ch - 1] = packed[i];
        }
    }

    /** Puts the inverse of a 1-byte mask into the alpha of dst: the shape drawn stays clear. */
    public static void copyAlpha8(byte[] dst, byte[] mask, int w, int h) {
        int ch = channels(dst, w, h);
        for (int i = 0, n = w * h; i < n; i++) {
            dst[i * ch + ch - 1] = (byte) (255 - (mask[i] & 0xff));
        }
    }

    /** Gives dst the alpha of another RGBA image of the same size (the mask is kept). */
    public static void blendPixels(byte[] dst, byte[] src, int w, int h) {
        for (int p = 3, n = w * h * 4; p < n; p += 4) {
            dst[p] = src[p];
        }
    }

    /** Gives dst the alpha held in a 1-byte-a-pixel mask. */
    public static void applyMask(byte[] dst, byte[] mask, int w, int h) {
        copyBytesToPixels(dst, mask, w, h);
    }

    /** Draws overlay over base by the overlay's alpha; base keeps its own alpha. */
    public static void composite(byte[] base, byte[] overlay, int w, int h) {
        for (int p = 0, n = w * h * 4; p < n; p += 4) {
            int a = overlay[p + 3] & 0xff;
            for (int c = 0; c < 3; c++) {
                int b = base[p + c] & 0xff;
                base[p + c] = (byte) (b + ((overlay[p + c] & 0xff) - b) * a / 255);
            }
        }
    }

    /** Lays one colour, 4 bytes RGBA, over every pixel by the colour's alpha. */
    public static void u(byte[] rgba, byte[] tone, int w, int h) {
        int a = tone[3] & 0xff;
        for (int p = 0, n = w * h * 4; p < n; p += 4) {
            for (int c = 0; c < 3; c++) {
                int b = rgba[p + c] & 0xff;
                rgba[p + c] = (byte) (b + ((tone[c] & 0xff) - b) * a / 255);
            }
        }
    }

    /**
     * Sharpens the colour in place by amount (0 leaves it, 1 doubles the difference from the
     * 3x3 mean); the alpha is left alone.
     */
    public static void f(byte[] rgba, int w, int h, float amount) {
        byte[] src = rgba.clone();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = (y * w + x) * 4;
                for (int c = 0; c < 3; c++) {
                    int sum = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        int yy = Math.min(h - 1, Math.max(0, y + dy));
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = Math.min(w - 1, Math.max(0, x + dx));
                            sum += src[(yy * w + xx) * 4 + c] & 0xff;
                        }
                    }
                    int v = src[p + c] & 0xff;
                    rgba[p + c] = (byte) clamp(Math.round(v + amount * (v - sum / 9.0f)));
                }
            }
        }
    }

    /** count HSV triples (hue in degrees, saturation and value 0..1) to count x 3 RGB bytes. */
    public static void hsvToRgb(byte[] rgb, float[] hsv, int count) {
        for (int i = 0; i < count; i++) {
            float hue = ((hsv[i * 3] % 360f) + 360f) % 360f / 60f;
            float s = hsv[i * 3 + 1];
            float v = hsv[i * 3 + 2];
            int sector = (int) hue;
            float frac = hue - sector;
            float p = v * (1 - s), q = v * (1 - s * frac), t = v * (1 - s * (1 - frac));
            float[] c;
            switch (sector) {
                case 0: c = new float[]{v, t, p}; break;
                case 1: c = new float[]{q, v, p}; break;
                case 2: c = new float[]{p, v, t}; break;
                case 3: c = new float[]{p, q, v}; break;
                case 4: c = new float[]{t, p, v}; break;
                default: c = new float[]{v, p, q}; break;
            }
            for (int k = 0; k < 3; k++) {
                rgb[i * 3 + k] = (byte) clamp(Math.round(c[k] * 255f));
            }
        }
    }

    /** Copies the dstW x dstH window at (left, top) of an ARGB image into dst. */
    public static void copyRegion(int left, int top, int[] dst, int[] src, int dstW, int dstH,
            int srcW, int srcH) {
        for (int y = 0; y < dstH && top + y < srcH; y++) {
            System.arraycopy(src, (top + y) * srcW + left, dst, y * dstW, Math.min(dstW, srcW - left));
        }
    }
}
