/*
 * Holds one drawable for SceneRenderer: its image, its GL window position with origin at the
 * bottom left, and its texture bookkeeping. Its drawn size is image size times scale times zoom.
 * The renderer reads state as a pending-upload code and resets it to 0 after uploading: 1 means a
 * full texture setup, 2 means pixels only.
 */
package jp.eltabex.android.view;

import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.util.ArrayUtils;
import jp.eltabex.android.util.MathUtils;

public final class Sprite {
    float posX;
    float posY;
    float scale;
    float zoom;
    int textureId;
    int texWidth;
    int texHeight;
    public boolean hidden;
    public int state;
    public int blendMode;
    public ImageBuffer image;
    /**
     * Holds the texture crop rectangle as u, v, width, height; setSpriteImage uses a negative
     * height to flip the image.
     */
    int[] crop;
    float[] color;

    public Sprite() {
        posX = 0f;
        posY = 0f;
        // Scale starts at 0, so a new sprite has zero drawn size and is skipped until it is
        // scaled.
        scale = 0f;
        zoom = 1f;
        texWidth = 0;
        texHeight = 0;
        hidden = false;
        state = 0;
        blendMode = 0;
        image = new ImageBuffer();
        crop = new int[4];
        color = new float[] {
                1f, 1f, 1f, 1f
        };
    }

    public final void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public final float getScaledWidth() {
        return image.width * scale * zoom;
    }

    public final float getScaledHeight() {
        return image.height * scale * zoom;
    }

    // Copies the crop rectangle into buffer.
    public final void setCrop(int[] buffer) {
        ArrayUtils.copyInts(crop, buffer, 4);
    }

    /**
     * Rounds each side to a value of the form 1 << n and returns true only when that changes the
     * stored texture size, which tells the renderer to reallocate storage. A non-positive width or
     * height resets both stored sides to 0 and returns false.
     */
    public final boolean updateTextureSize(int width, int height) {
        if (0 < width && 0 < height) {
            int texW = 1 << MathUtils.log2Ceil(width);
            int texH = 1 << MathUtils.log2Ceil(height);
            if (texWidth != texW || texHeight != texH) {
                texWidth = texW;
                texHeight = texH;
                return true;
            }
        } else {
            texWidth = 0;
            texHeight = 0;
        }
        return false;
    }

}
