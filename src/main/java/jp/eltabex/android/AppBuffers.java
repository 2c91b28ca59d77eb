package jp.eltabex.android;

/**
 * App-wide working memory, reserved once before the first screen is built. Every image step of
 * this build allocates the ImageBuffer it works on, so no buffer is held here ahead of use.
 */
public final class AppBuffers {

    public static void allocate() {
    }
}
