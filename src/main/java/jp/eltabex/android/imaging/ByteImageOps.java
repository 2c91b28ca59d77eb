package jp.eltabex.android.imaging;

/**
 * The effect kernels of EffectRenderer.applyEffect and EffectDrawer: zoom, spin and motion blurs,
 * pixel mosaics, pattern stamping, per-cell colour sampling and lines into masks. Images are
 * RGBA, 4 bytes a pixel; dst and src have the same size. The int[] tmp of the blurs is scratch
 * room for four sums a pixel.
 */
public final class ByteImageOps {

    private static int clampIndex(int v, int max) {
        return v < 0 ? 0 : (v >= max ? max - 1 : v);
    }

    /** Adds the pixel of src at (x, y), clamped to the image, to the sums of pixel i. */
    private static void add(int[] tmp, int i, byte[] src, int w, int h, float x, float y) {
        int p = (clampIndex(Math.round(y), h) * w + clampIndex(Math.round(x), w)) * 4;
        for (int c = 0; c < 4; c++) {
            tmp[i * 4 + c] += src[p + c] & 0xff;
        }
    }

    /** Writes the sums of pixel i divided by count into dst. */
    private static void put(byte[] dst, int[] tmp, int i, int count) {
        for (int c = 0; c < 4; c++) {
            dst[i * 4 + c] = (byte) (tmp[i * 4 + c] / count);
        }
    }

    /**
     * Zoom blur about (cx, cy): each pixel averages the pixels on its way toward the centre. Inside
     * the ellipse of half extents (hw, hh) the picture stays sharp; the streak grows to radius
     * pixels at twice that distance. step is the spacing of the samples.
     */
    public static void d(byte[] dst, byte[] src, int[] tmp, int w, int h, int cx, int cy,
            int hw, int hh, int radius, int step) {
        zoom(dst, src, tmp, w, h, cx, cy, hw, hh, radius, step, false);
    }

    /** Zoom blur as d, with a rectangular sharp area of half extents (hw, hh). */
    public static void c(byte[] dst, byte[] src, int[] tmp, int w, int h, int cx, int cy,
            int hw, int hh, int radius, int step) {
        zoom(dst, src, tmp, w, h, cx, cy, hw, hh, radius, step, true);
    }

    private static void zoom(byte[] dst, byte[] src, int[] tmp, int w, int h, int cx, int cy,
            int hw, int hh, int radius, int step, boolean rect) {
        java.util.Arrays.fill(tmp, 0);
        step = Math.max(1, step);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float dx = x - cx, dy = y - cy;
                float nx = Math.abs(dx) / Math.max(1, hw), ny = Math.abs(dy) / Math.max(1, hh);
                float dn = rect ? Math.max(nx, ny) : (float) Math.sqrt(nx * nx + ny * ny);
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                float len = Math.min(radius * Math.min(1f, Math.max(0f, dn - 1f)), dist);
                int n = Math.max(1, (int) (len / step));
                for (int k = 0; k < n; k++) {
                    float t = dist == 0f ? 0f : k * step / dist;
                    add(tmp, i, src, w, h, x - dx * t, y - dy * t);
                }
                put(dst, tmp, i, n);
            }
        }
    }

    /** Spin blur about (cx, cy): each pixel averages its arc from 0 to angle degrees. */
    public static void f(byte[] dst, byte[] src, int[] tmp, int w, int h, int cx, int cy,
            float angle, int steps) {
        spin(dst, src, tmp, w, h, cx, cy, 0f, angle, steps);
    }

    /** Spin blur as f, over the arc from -angle/2 to angle/2 degrees. */
    public static void e(byte[] dst, byte[] src, int[] tmp, int w, int h, int cx, int cy,
            float angle, int steps) {
        spin(dst, src, tmp, w, h, cx, cy, -angle * 0.5f, angle, steps);
    }

    /**
     * steps samples cover the arc at the farthest corner; nearer pixels take fewer, one a pixel of
     * their own arc.
     */
    private static void spin(byte[] dst, byte[] src, int[] tmp, int w, int h, int cx, int cy,
            float start, float angle, int steps) {
        java.util.Arrays.fill(tmp, 0);
        steps = Math.max(1, steps);
        double maxR = Math.max(1.0, Math.hypot(Math.max(cx, w - cx), Math.max(cy, h - cy)));
        // the turn of one sample for each sample count, so that a pixel rotates step by step
        double[] cosStep = new double[steps + 1], sinStep = new double[steps + 1];
        for (int n = 1; n <= steps; n++) {
            cosStep[n] = Math.cos(Math.toRadians(angle / n));
            sinStep[n] = Math.sin(Math.toRadians(angle / n));
        }
        double cos0 = Math.cos(Math.toRadians(start)), sin0 = Math.sin(Math.toRadians(start));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int n = Math.min(steps, Math.max(1, (int) Math.ceil(steps * Math.hypot(x - cx, y - cy) / maxR)));
                double dx = (x - cx) * cos0 - (y - cy) * sin0, dy = (x - cx) * sin0 + (y - cy) * cos0;
                for (int k = 0; k < n; k++) {
                    add(tmp, i, src, w, h, (float) (cx + dx), (float) (cy + dy));
                    double nx = dx * cosStep[n] - dy * sinStep[n];
                    dy = dx * sinStep[n] + dy * cosStep[n];
                    dx = nx;
                }
                put(dst, tmp, i, n);
            }
        }
    }

    /**
     * Motion blur along angle degrees: each pixel averages length pixels centred on itself, and
     * the result is laid over src by opacity.
     */
    public static void h(byte[] dst, byte[] src, int[] tmp, int w, int h, float angle, float opacity, int length) {
        motion(dst, src, tmp, w, h, angle, opacity, length, -0.5f);
    }

    /** Motion blur as h, trailing behind each pixel (a streak from it against angle). */
    public static void g(byte[] dst, byte[] src, int[] tmp, int w, int h, float angle, float opacity, int length) {
        motion(dst, src, tmp, w, h, angle, opacity, length, -1f);
    }

    private static void motion(byte[] dst, byte[] src, int[] tmp, int w, int h, float angle,
            float opacity, int length, float from) {
        java.util.Arrays.fill(tmp, 0);
        double a = Math.toRadians(angle);
        float ux = (float) Math.cos(a), uy = (float) Math.sin(a);
        int n = Math.max(1, length);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                for (int k = 0; k < n; k++) {
                    float t = (from + (float) k / n) * length;
                    add(tmp, i, src, w, h, x + ux * t, y + uy * t);
                }
                for (int c = 0; c < 4; c++) {
                    int s = src[i * 4 + c] & 0xff;
                    dst[i * 4 + c] = (byte) Math.round(s + (tmp[i * 4 + c] / (float) n - s) * opacity);
                }
            }
        }
    }

    /**
     * Pixel mosaic: cells of cellW x cellH with a corner at (x, y), each filled with its average
     * colour. mode 0 plain; 1 with tone (RGBA) laid over the average by its alpha; 2 round cells:
     * circleMask (ARGB, cellW x cellH) shows the average through its alpha over src tinted by tone,
     * using maskRow (maskLen bytes, cellH rows of the image width) for the mask of one cell row.
     */
    public static void i(byte[] dst, byte[] src, int w, int h, int cellW, int cellH, int x, int y,
            int mode, byte[] tone, int[] circleMask, byte[] maskRow, int maskLen) {
        cellW = Math.max(1, cellW);
        cellH = Math.max(1, cellH);
        int x0 = Math.floorMod(x, cellW) - cellW;
        int y0 = Math.floorMod(y, cellH) - cellH;
        if (mode == 2) {
            for (int k = 0; k < maskLen; k++) {
                int row = k / w, col = Math.floorMod(k % w - x0, cellW);
                maskRow[k] = (byte) (circleMask[row * cellW + col] >>> 24);
            }
        }
        int[] sum = new int[4];
        for (int cy = y0; cy < h; cy += cellH) {
            for (int cx = x0; cx < w; cx += cellW) {
                int top = Math.max(0, cy), bottom = Math.min(h, cy + cellH);
                int left = Math.max(0, cx), right = Math.min(w, cx + cellW);
                java.util.Arrays.fill(sum, 0);
                for (int yy = top; yy < bottom; yy++) {
                    for (int xx = left; xx < right; xx++) {
                        for (int c = 0; c < 4; c++) {
                            sum[c] += src[(yy * w + xx) * 4 + c] & 0xff;
                        }
                    }
                }
                int count = Math.max(1, (bottom - top) * (right - left));
                for (int c = 0; c < 4; c++) {
                    sum[c] /= count;
                    if (mode == 1) {
                        sum[c] += ((tone[c] & 0xff) - sum[c]) * (tone[3] & 0xff) / 255;
                    }
                }
                for (int yy = top; yy < bottom; yy++) {
                    for (int xx = left; xx < right; xx++) {
                        int p = (yy * w + xx) * 4;
                        if (mode != 2) {
                            for (int c = 0; c < 3; c++) {
                                dst[p + c] = (byte) sum[c];
                            }
                            dst[p + 3] = src[p + 3];
                            continue;
                        }
                        int m = maskRow[(yy - cy) * w + xx] & 0xff;
                        for (int c = 0; c < 3; c++) {
                            int s = src[p + c] & 0xff;
                            s += ((tone[c] & 0xff) - s) * (tone[3] & 0xff) / 255;
                            dst[p + c] = (byte) (s + (sum[c] - s) * m / 255);
                        }
                        dst[p + 3] = src[p + 3];
                    }
                }
            }
        }
    }

    /**
     * Pattern stamping: the shape mask (objW x objH, 1 byte a pixel) is laid on a grid of pitch
     * stepX x stepY screen units times scale, centred on the screen (screenW x screenH units times
     * scale); under it src shows over dst. Each row is shifted by speed pitches more than the
     * last.
     */
    public static void j(byte[] dst, byte[] src, int w, int h, int objW, int objH, float speed,
            byte[] shape, float scale, int stepX, int stepY, int screenW, int screenH) {
        stampGrid(dst, src, w, h, objW, objH, speed, shape, scale, stepX, stepY, screenW, screenH, 0f);
    }

    /** Pattern stamping as j, with every other row shifted by half a pitch more (staggered). */
    public static void k(byte[] dst, byte[] src, int w, int h, int objW, int objH, float speed,
            byte[] shape, float scale, int stepX, int stepY, int screenW, int screenH) {
        stampGrid(dst, src, w, h, objW, objH, speed, shape, scale, stepX, stepY, screenW, screenH, 0.5f);
    }

    private static void stampGrid(byte[] dst, byte[] src, int w, int h, int objW, int objH,
            float speed, byte[] shape, float scale, int stepX, int stepY, int screenW, int screenH,
            float stagger) {
        float pitchX = Math.max(1f, stepX * scale), pitchY = Math.max(1f, stepY * scale);
        float centerX = screenW * scale * 0.5f, centerY = screenH * scale * 0.5f;
        int firstRow = (int) Math.floor((-objH - centerY) / pitchY);
        for (int row = firstRow; centerY + row * pitchY - objH * 0.5f < h; row++) {
            float shift = (row * speed + (row & 1) * stagger) * pitchX;
            float rowX = centerX + shift - (float) Math.ceil((centerX + shift + objW) / pitchX) * pitchX;
            int top = Math.round(centerY + row * pitchY - objH * 0.5f);
            for (float cx = rowX; cx - objW * 0.5f < w; cx += pitchX) {
                int left = Math.round(cx - objW * 0.5f);
                for (int y = Math.max(0, -top); y < objH && top + y < h; y++) {
                    for (int x = Math.max(0, -left); x < objW && left + x < w; x++) {
                        int m = shape[y * objW + x] & 0xff;
                        int p = ((top + y) * w + left + x) * 4;
                        for (int c = 0; c < 3; c++) {
                            int d = dst[p + c] & 0xff;
                            dst[p + c] = (byte) (d + ((src[p + c] & 0xff) - d) * m / 255);
                        }
                    }
                }
            }
        }
    }

    /**
     * Samples one colour a grid cell (column-major: column x rows + row) into cellColors as ARGB:
     * the mean of img (sampleW x sampleH RGBA) under the shape mask (maskW x maskH) placed at the
     * cell. Columns start at startX and step stepX, rows at startY and step stepY; with align
     * (see EffectRenderer.drawShape) alternate columns drop half a row, picked by parity and pass.
     * originX and originY are the shape's own offset, already drawn into the mask.
     */
    public static void l(int[] cellColors, byte[] img, byte[] mask, int originX, int originY,
            int sampleW, int sampleH, int maskW, int maskH, int cols, int rows,
            float startX, float stepX, float startY, float stepY, int parity, int align, int pass) {
        sampleCells(cellColors, img, mask, sampleW, sampleH, maskW, maskH, cols, rows,
                startX, stepX, startY, stepY, parity, align, pass, false);
    }

    /** As l with rows and columns swapped (row-major, rows shifted by half a column). */
    public static void m(int[] cellColors, byte[] img, byte[] mask, int originX, int originY,
            int sampleW, int sampleH, int maskW, int maskH, int cols, int rows,
            float startY, float stepY, float startX, float stepX, int parity, int align, int pass) {
        sampleCells(cellColors, img, mask, sampleW, sampleH, maskW, maskH, rows, cols,
                startY, stepY, startX, stepX, parity, align, pass, true);
    }

    private static void sampleCells(int[] out, byte[] img, byte[] mask, int sw, int sh, int mw, int mh,
            int outerCount, int innerCount, float outerStart, float outerStep,
            float innerStart, float innerStep, int parity, int align, int pass, boolean swapped) {
        float half = -innerStep * 0.5f;
        float[] table;
        if (align > 0) {
            table = pass % 2 == 0 ? new float[]{0f, half} : new float[]{half, 0f};
        } else if (align == -2) {
            table = new float[]{0f, half};
        } else if (align == -3 && pass > 2) {
            table = new float[]{half, half};
        } else {
            table = new float[]{0f, 0f};
        }
        for (int o = 0; o < outerCount; o++) {
            float outerPos = outerStart + o * outerStep;
            float shift = table[(o + parity) % 2];
            for (int in = 0; in < innerCount; in++) {
                float innerPos = innerStart + in * innerStep + shift;
                int cellX = Math.round(swapped ? innerPos : outerPos);
                int cellY = Math.round(swapped ? outerPos : innerPos);
                long r = 0, g = 0, b = 0, weight = 0;
                for (int my = 0; my < mh; my++) {
                    int y = cellY + my;
                    if (y < 0 || y >= sh) {
                        continue;
                    }
                    for (int mx = 0; mx < mw; mx++) {
                        int x = cellX + mx;
                        int wgt = mask[my * mw + mx] & 0xff;
                        if (x < 0 || x >= sw || wgt == 0) {
                            continue;
                        }
                        int p = (y * sw + x) * 4;
                        r += (img[p] & 0xff) * wgt;
                        g += (img[p + 1] & 0xff) * wgt;
                        b += (img[p + 2] & 0xff) * wgt;
                        weight += wgt;
                    }
                }
                if (weight == 0) {
                    // nothing of the shape lies on the image: take the pixel nearest the cell
                    int p = (clampIndex(cellY + mh / 2, sh) * sw + clampIndex(cellX + mw / 2, sw)) * 4;
                    r = img[p] & 0xff;
                    g = img[p + 1] & 0xff;
                    b = img[p + 2] & 0xff;
                    weight = 1;
                }
                out[o * innerCount + in] = 0xff000000 | (int) (r / weight) << 16
                        | (int) (g / weight) << 8 | (int) (b / weight);
            }
        }
    }

    /**
     * The linear gradation into the mask (the alpha of an RGBA buffer or the bytes of a 1-byte
     * one): 0 at (x0, y0), rising to 255 at the line through (x1, y1) square to the direction
     * between the two, and 255 beyond it. balance (-1..1) moves the ramp by that part of its
     * length: a positive one toward (x0, y0).
     */
    public static void fillLine(byte[] mask, int w, int h, int x0, int y0, int x1, int y1, float balance) {
        line(mask, w, h, x0, y0, x1, y1, balance, false);
    }

    /** As fillLine on both sides of (x0, y0): 255 beyond the line and beyond its mirror image. */
    public static void strokeLine(byte[] mask, int w, int h, int x0, int y0, int x1, int y1, float balance) {
        line(mask, w, h, x0, y0, x1, y1, balance, true);
    }

    private static void line(byte[] mask, int w, int h, int x0, int y0, int x1, int y1,
            float balance, boolean mirrored) {
        int ch = mask.length >= w * h * 4 ? 4 : 1;
        float vx = x1 - x0, vy = y1 - y0;
        float len2 = vx * vx + vy * vy;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float t = len2 == 0f ? 1f : ((x - x0) * vx + (y - y0) * vy) / len2;
                float cover = (mirrored ? Math.abs(t) : t) + balance;
                mask[(y * w + x) * ch + ch - 1] = (byte) Math.round(255f * Math.max(0f, Math.min(1f, cover)));
            }
        }
    }
}
