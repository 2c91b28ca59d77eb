package jp.eltabex.android.shape;

/**
 * Vertex generators for the shapes that IconDrawer, ShapeView and EffectRenderer turn into Paths.
 * Each fills the caller's x and y arrays for a shape inside the bounds (l, t, r, b) and reports
 * the number of points (or segments) in its int array; angles are in degrees, 0 pointing right,
 * and the first vertex of a polygon points up.
 */
public final class NativePath {

    private static float rad(double degree) {
        return (float) Math.toRadians(degree);
    }

    /** Puts the point at angle degree on the ellipse (cx, cy, rx, ry) at index i. */
    private static void put(float[] x, float[] y, int i, float cx, float cy, float rx, float ry, double degree) {
        x[i] = cx + rx * (float) Math.cos(rad(degree));
        y[i] = cy + ry * (float) Math.sin(rad(degree));
    }

    /**
     * A star of sides points: 2 x sides vertices, the even ones on the bounds' ellipse and the odd
     * ones ratio of the way out, turned by degree. Ratio 1 gives a polygon with its edges halved.
     */
    public static void a(float[] x, float[] y, int[] n, float l, float t, float r, float b,
            int sides, float ratio, float degree) {
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        for (int i = 0; i < sides * 2; i++) {
            float k = i % 2 == 0 ? 1f : ratio;
            put(x, y, i, cx, cy, rx * k, ry * k, -90.0 + degree + 180.0 * i / sides);
        }
        n[0] = sides * 2;
    }

    /**
     * A regular polygon of sides vertices from startDegree, shrunk by strokeRatio of its radius so
     * that a stroke of that width stays inside the bounds.
     */
    public static void b(float[] x, float[] y, int[] n, float l, float t, float r, float b,
            int sides, float startDegree, float strokeRatio) {
        float k = 1f - strokeRatio * 0.5f;
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f * k, ry = (b - t) * 0.5f * k;
        for (int i = 0; i < sides; i++) {
            put(x, y, i, cx, cy, rx, ry, -90.0 + startDegree + 360.0 * i / sides);
        }
        n[0] = sides;
    }

    /**
     * A polygon of code % 100 corners (3 to 16) whose edges bow out by bulge of their length:
     * a start point, then two control points and an end point a curve.
     */
    public static void c(float[] x, float[] y, int[] n, float l, float t, float r, float b,
            int code, float bulge, float unused) {
        int sides = Math.max(3, Math.min(16, code % 100));
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        put(x, y, 0, cx, cy, rx, ry, -90.0);
        for (int i = 0; i < sides; i++) {
            double a0 = -90.0 + 360.0 * i / sides, a1 = -90.0 + 360.0 * (i + 1) / sides;
            // the controls sit at a third and two thirds of the edge, pushed out from the centre
            double mid = (a0 + a1) * 0.5;
            float out = 1f + bulge;
            put(x, y, 3 * i + 1, cx, cy, rx * out, ry * out, a0 + (mid - a0) * 0.6);
            put(x, y, 3 * i + 2, cx, cy, rx * out, ry * out, a1 - (a1 - mid) * 0.6);
            put(x, y, 3 * i + 3, cx, cy, rx, ry, a1);
        }
        n[0] = 1 + 3 * sides;
    }

    /**
     * Petals for codes 1100 to 1999: code % 100 petals (2 to 16) between points ratio of the way
     * out, each a cubic Bezier whose controls reach the bounds, widened by scale.
     */
    public static void d(float[] x, float[] y, int[] n, float l, float t, float r, float b,
            int code, float ratio, float scale) {
        int petals = Math.max(2, Math.min(16, code % 100));
        float inner = ratio > 0f && ratio < 1f ? ratio : 0.5f;
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        double spread = 180.0 / petals * (0.5 + Math.abs(scale) * 0.5);
        put(x, y, 0, cx, cy, rx * inner, ry * inner, -90.0);
        for (int i = 0; i < petals; i++) {
            double a0 = -90.0 + 360.0 * i / petals, a1 = -90.0 + 360.0 * (i + 1) / petals;
            double mid = (a0 + a1) * 0.5;
            put(x, y, 3 * i + 1, cx, cy, rx, ry, mid - spread);
            put(x, y, 3 * i + 2, cx, cy, rx, ry, mid + spread);
            put(x, y, 3 * i + 3, cx, cy, rx * inner, ry * inner, a1);
        }
        n[0] = 1 + 3 * petals;
    }

    /**
     * An oval through code % 100 points (4 when fewer than 2, at most 16) joined by cubic Beziers;
     * ratio 0.5 gives a true ellipse, less pinches the curves in, more squares them off.
     */
    public static void e(float[] x, float[] y, int[] n, float l, float t, float r, float b,
            int code, float ratio, float unused) {
        int num = code % 100 < 2 ? 4 : Math.min(16, code % 100);
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        // handle length of a circle arc of 360/num degrees, scaled by ratio / 0.5
        float handle = (float) (4.0 / 3.0 * Math.tan(Math.PI / (2 * num))) * ratio * 2f;
        put(x, y, 0, cx, cy, rx, ry, -90.0);
        for (int i = 0; i < num; i++) {
            float a0 = rad(-90.0 + 360.0 * i / num), a1 = rad(-90.0 + 360.0 * (i + 1) / num);
            x[3 * i + 1] = cx + rx * ((float) Math.cos(a0) - handle * (float) Math.sin(a0));
            y[3 * i + 1] = cy + ry * ((float) Math.sin(a0) + handle * (float) Math.cos(a0));
            x[3 * i + 2] = cx + rx * ((float) Math.cos(a1) + handle * (float) Math.sin(a1));
            y[3 * i + 2] = cy + ry * ((float) Math.sin(a1) - handle * (float) Math.cos(a1));
            x[3 * i + 3] = cx + rx * (float) Math.cos(a1);
            y[3 * i + 3] = cy + ry * (float) Math.sin(a1);
        }
        n[0] = 1 + 3 * num;
    }

    /**
     * A rectangle with rounded corners of percent of the shorter half side: a start point, then for
     * each side a line end and a corner curve (two controls, end). control sets the handle length
     * (0 gives a circular corner).
     */
    public static void f(float[] x, float[] y, int[] n, float l, float t, float r, float b,
            int unused, float percent, float control) {
        float rad = Math.abs(percent) * Math.min(r - l, b - t) * 0.5f;
        float k = rad * (1f - (control != 0f ? control : 0.5523f));
        float[] px = {l + rad, r - rad, r - k, r, r, r, r, r - k, r - rad, l + rad, l + k, l, l, l, l, l + k, l + rad};
        float[] py = {t, t, t, t + k, t + rad, b - rad, b - k, b, b, b, b, b - k, b - rad, t + rad, t + k, t, t};
        System.arraycopy(px, 0, x, 0, px.length);
        System.arraycopy(py, 0, y, 0, py.length);
        n[0] = px.length;
    }

    /**
     * A superellipse outline in 720 points, from an ellipse (ratio 0) toward a rectangle (ratio 1),
     * turned by degree about the centre.
     */
    public static void g(float[] x, float[] y, int[] n, float l, float t, float r, float b,
            float ratio, float degree) {
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        double power = 2.0 / (2.0 + Math.max(0f, ratio) * 8.0);
        double turn = Math.toRadians(degree);
        int count = Math.min(720, x.length);
        for (int i = 0; i < count; i++) {
            double a = 2 * Math.PI * i / count;
            double c = Math.cos(a), s = Math.sin(a);
            double px = rx * Math.signum(c) * Math.pow(Math.abs(c), power);
            double py = ry * Math.signum(s) * Math.pow(Math.abs(s), power);
            x[i] = cx + (float) (px * Math.cos(turn) - py * Math.sin(turn));
            y[i] = cy + (float) (px * Math.sin(turn) + py * Math.cos(turn));
        }
        n[0] = count;
    }

    /**
     * Shapes made of parts. 28002, a flower: x/y[0] is the centre, then the rounded outline of
     * the heart (on-curve points odd, controls even; counts[0] points in all), and in sub the corner
     * pairs of five petals with their angles in degrees (counts[1] points). 28004, a face: x/y hold
     * corner pairs of ovals (counts[0] points), sub holds circles as centre and radius (in subX of
     * the second entry). control widens the petals. Other codes give no parts.
     */
    public static void h(float[] x, float[] y, float[] subX, float[] subY, float[] degrees, int[] counts,
            float l, float t, float r, float b, int code, float control) {
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        counts[0] = 0;
        counts[1] = 0;
        if (code == 28002) {
            x[0] = cx;
            y[0] = cy;
            int lobes = 6;
            for (int i = 0; i < lobes; i++) {
                put(x, y, 1 + 2 * i, cx, cy, rx * 0.25f, ry * 0.25f, 360.0 * i / lobes);
                put(x, y, 2 + 2 * i, cx, cy, rx * 0.4f, ry * 0.4f, 360.0 * (i + 0.5) / lobes);
            }
            counts[0] = 1 + 2 * lobes;
            float petal = 0.18f * (1f + Math.max(0f, control));
            for (int i = 0; i < 5; i++) {
                double a = -90.0 + 72.0 * i;
                float px = cx + rx * 0.62f * (float) Math.cos(rad(a)), py = cy + ry * 0.62f * (float) Math.sin(rad(a));
                subX[2 * i] = px - rx * 0.36f;
                subY[2 * i] = py - ry * petal;
                subX[2 * i + 1] = px + rx * 0.36f;
                subY[2 * i + 1] = py + ry * petal;
                degrees[i] = (float) a;
            }
            counts[1] = 10;
        } else if (code == 28004) {
            x[0] = l;
            y[0] = t + ry * 0.2f;
            x[1] = r;
            y[1] = b;
            counts[0] = 2;
            float eye = Math.min(rx, ry) * 0.12f;
            subX[0] = cx - rx * 0.35f;
            subY[0] = cy;
            subX[1] = eye;
            subX[2] = cx + rx * 0.35f;
            subY[2] = cy;
            subX[3] = eye;
            counts[1] = 4;
        }
    }

    /**
     * Stroked shapes of ShapeStyle codes 29000 to 29999 about (cx, cy) with half sizes rx and ry,
     * turned by degree: code % 6 + 2 spokes through the centre (mode 1, stroked with the width in
     * widths), and for an odd tens digit a filled diamond at the centre (mode 0). endpoints holds
     * each segment's end, cumulative, and ends with 0.
     */
    public static void i(float[] x, float[] y, int[] endpoints, int[] modes, float[] widths,
            float cx, float cy, float rx, float ry, float degree, int code) {
        int spokes = code % 6 + 2;
        int p = 0, seg = 0;
        float width = Math.max(1f, Math.min(rx, ry) * 0.15f);
        for (int i = 0; i < spokes; i++) {
            double a = degree + 180.0 * i / spokes;
            put(x, y, p++, cx, cy, rx, ry, a);
            put(x, y, p++, cx, cy, rx, ry, a + 180.0);
            endpoints[seg] = p;
            modes[seg] = 1;
            widths[seg++] = width;
        }
        if ((code / 10) % 2 == 1) {
            for (int i = 0; i < 4; i++) {
                put(x, y, p++, cx, cy, rx * 0.3f, ry * 0.3f, degree + 90.0 * i);
            }
            endpoints[seg] = p;
            modes[seg] = 0;
            widths[seg++] = 0f;
        }
        endpoints[seg] = 0;
    }

    /**
     * Icon segments for IconDrawer.drawPathSegments: a regular polygon of mode % 6 + 3 corners turned
     * mode x 7 degrees (type 0, first paint), and for mode % 3 == 1 a circle of a quarter size in
     * the second paint (type 31), for mode % 3 == 2 a cleared circle (type 32); a hollow box for
     * mode % 4 == 3 (type 11). count[0] is the number of segments; control rounds nothing and is
     * kept for the callers.
     */
    public static void j(float[] x, float[] y, int[] endpoints, int[] modes, int[] count, int mode,
            float l, float t, float r, float b, float control) {
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        int sides = mode % 6 + 3;
        int p = 0, seg = 0;
        for (int i = 0; i < sides; i++) {
            put(x, y, p++, cx, cy, rx, ry, -90.0 + mode * 7.0 + 360.0 * i / sides);
        }
        endpoints[seg] = p;
        modes[seg++] = 0;
        if (mode % 3 != 0) {
            x[p] = cx;
            y[p++] = cy;
            x[p] = Math.min(rx, ry) * 0.25f;
            y[p++] = 0f;
            endpoints[seg] = p;
            modes[seg++] = mode % 3 == 1 ? 31 : 32;
        }
        if (mode % 4 == 3) {
            x[p] = cx - rx * 0.2f;
            y[p++] = cy - ry * 0.2f;
            x[p] = cx + rx * 0.2f;
            y[p++] = cy + ry * 0.2f;
            endpoints[seg] = p;
            modes[seg++] = 11;
        }
        count[0] = seg;
    }

    /**
     * Shape codes 2xx: a polygon of code - 200 corners (at least 3) whose edges bow out by ratio of
     * their half length, as one closed polyline of eight points an edge: results = {1, points}.
     */
    public static void k(float[] x, float[] y, int[] results, float l, float t, float r, float b,
            int corners, float unused, float ratio) {
        int sides = Math.max(3, corners);
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        int p = 0;
        for (int i = 0; i < sides; i++) {
            float a0 = rad(-90.0 + 360.0 * i / sides), a1 = rad(-90.0 + 360.0 * (i + 1) / sides);
            float x0 = (float) Math.cos(a0), y0 = (float) Math.sin(a0);
            float x1 = (float) Math.cos(a1), y1 = (float) Math.sin(a1);
            // outward normal of the edge, from the centre through its midpoint
            float mx = (x0 + x1) * 0.5f, my = (y0 + y1) * 0.5f;
            float ml = (float) Math.hypot(mx, my);
            float half = (float) Math.hypot(x1 - x0, y1 - y0) * 0.5f;
            for (int s = 0; s < 8; s++) {
                float u = s / 8f;
                float bow = ratio * half * 4f * u * (1f - u);
                x[p] = cx + rx * (x0 + (x1 - x0) * u + mx / ml * bow);
                y[p++] = cy + ry * (y0 + (y1 - y0) * u + my / ml * bow);
            }
        }
        results[0] = 1;
        results[1] = p;
    }

    /**
     * The bounds' ellipse cut flat control half heights below its centre (0: a half ellipse), in
     * at most len points from the bottom round, left open.
     */
    public static void l(float[] x, float[] y, int[] n, int len, float l, float t, float r, float b,
            float unused, float control) {
        float cx = (l + r) * 0.5f, cy = (t + b) * 0.5f, rx = (r - l) * 0.5f, ry = (b - t) * 0.5f;
        float cut = cy + control * ry;
        int count = Math.min(len, 720);
        int p = 0;
        for (int i = 0; i < count; i++) {
            double a = 90.0 + 360.0 * i / count;
            float px = cx + rx * (float) Math.cos(rad(a)), py = cy + ry * (float) Math.sin(rad(a));
            x[p] = px;
            y[p++] = Math.min(py, cut);
        }
        n[0] = p;
    }
}
