/*
 * Draws six textured sprites with OpenGL ES 1.x, using a pixel-aligned orthographic projection
 * whose origin is at the bottom left. Other threads stage images through setSpriteImage and
 * updateSpritePixels, which record a state code on the sprite. onDrawFrame runs on the GL thread
 * and turns those codes into texture uploads, but only on a frame where the public dirty flag is
 * true. The staging methods never set dirty, so callers must set it afterwards. A one-permit
 * semaphore serialises staging against drawing. The fill methods turn stored GL positions into
 * top-left view coordinates using viewHeight.
 */
package jp.eltabex.android.view;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.util.ArrayUtils;

public final class SceneRenderer implements android.opengl.GLSurfaceView.Renderer {

    /**
     * Checked and cleared by onDrawFrame: only a frame that sees true uploads staged pixels and
     * resets the state of all six sprites to 0.
     */
    public boolean dirty = false;
    private final Sprite[] sprites;
    /**
     * Holds indices into sprites in painting order: onDrawFrame draws sprites[drawOrder[i]] for i
     * from 0 to 5, so later entries paint over earlier ones.
     */
    public final int[] drawOrder;
    /**
     * Has one permit and guards sprite image data and state between the staging methods and
     * onDrawFrame.
     */
    private final Semaphore lock;

    /**
     * Holds RGBA components. onDrawFrame reads them on every frame, so changes take effect on the
     * next frame without recreating the surface.
     */
    public final float[] clearColor;

    /**
     * Starts at 1 and changes only in onSurfaceChanged. It is the height used to flip y between
     * view and GL coordinates.
     */
    int viewWidth = 1;
    int viewHeight = 1;

    public SceneRenderer() {
        this.clearColor = new float[4];
        setClearColor(0f, 0f, 0f, 1f);
        this.sprites = new Sprite[6];
        this.drawOrder = new int[] {
                0, 1, 2, 3, 4, 5
        };
        this.lock = new Semaphore(1);

        for (int i = 0; i < 6; ++i) {
            this.sprites[i] = new Sprite();
        }
    }

    /**
     * Stays 2048 until onSurfaceCreated stores the value reported by GL_MAX_TEXTURE_SIZE. It is
     * static, so the most recently created surface sets it for all renderers.
     */
    private static int maxTextureSize = 2048;

    public static int getMaxTextureSize() {
        return maxTextureSize;
    }

    /**
     * Skips the sprite when its scaled width or height is not positive, as with the default scale
     * of 0. Otherwise it sets the texture crop rectangle from the sprite's crop and calls
     * glDrawTexfOES at window position posX, posY. The GL object must also implement GL11 and
     * GL11Ext.
     */
    private static void drawSprite(GL10 g, Sprite spr) {
        float w = spr.getScaledWidth();
        float h = spr.getScaledHeight();
        if ((0f < w) && (0f < h)) {
            int[] _crop = new int[4];
            spr.setCrop(_crop);
            g.glBindTexture(GL10.GL_TEXTURE_2D, spr.textureId);
            ((GL11) g).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, _crop, 0);
            ((GL11Ext) g).glDrawTexfOES(spr.posX, spr.posY, 0f, spr.getScaledWidth(),
                    spr.getScaledHeight());
        }
    }

    public final Sprite getSprite(int index) {
        if ((0 <= index) && (index < this.sprites.length)) {
            return this.sprites[index];
        }
        return null;
    }

    /**
     * Converts a top-left offset into GL coordinates for every sprite: posY = viewHeight -
     * (scaledHeight + y). For example, with viewHeight 800, scaled height 200 and y 50, posY is
     * 550, so the sprite's top edge sits at 750, which is 50 pixels below the top of the view.
     */
    public final void setSpriteOffset(float x, float y) {
        if (0 < this.sprites.length) {
            Sprite spr = this.sprites[0];
            spr.setPosition(x, this.viewHeight - (spr.getScaledHeight() + y));
        }
        for (int i = 0; i < 6; ++i) {
            Sprite spr = this.sprites[i];
            spr.setPosition(x, this.viewHeight - (spr.getScaledHeight() + y));
        }
    }

    public final void setClearColor(float r, float g, float b, float a) {
        this.clearColor[0] = r;
        this.clearColor[1] = g;
        this.clearColor[2] = b;
        this.clearColor[3] = a;
    }

    /**
     * Whatever the index, the loop leaves all six sprites with scale val.
     */
    public final void setSpriteScale(int index, float val) {
        if ((0 <= index) && (index < sprites.length)) {
            this.sprites[index].scale = val;
        }
        for (int i = 0; i < 6; ++i) {
            this.sprites[i].scale = val;
        }
    }

    /**
     * Inverts setSpriteOffset to give the top-left corner in y-down view coordinates. With posY
     * 550, viewHeight 800 and scaled height 200, y is 50. It writes 0,0 for an unscaled sprite or
     * an index outside the range.
     */
    public final void fillSpriteOrigin(int index, android.graphics.PointF buf) {
        if ((0 <= index) && (index < sprites.length)) {
            Sprite spr = this.sprites[index];
            if (0 < spr.scale) {
                buf.x = spr.posX;
                buf.y = this.viewHeight - spr.posY - spr.getScaledHeight();
            } else {
                buf.x = 0;
                buf.y = 0;
            }
        } else {
            buf.x = 0;
            buf.y = 0;
        }
    }

    /**
     * For an index outside the range, buf is left untouched, so getSpriteRect then returns an
     * empty RectF.
     */
    public final void fillSpriteRect(int index, android.graphics.RectF buf) {
        if ((0 <= index) && (index < sprites.length)) {
            Sprite spr = this.sprites[index];
            buf.left = spr.posX;
            buf.top = this.viewHeight - spr.posY - spr.getScaledHeight();
            buf.right = buf.left + spr.getScaledWidth();
            buf.bottom = buf.top + spr.getScaledHeight();
        }
    }

    /**
     * Replaces pixel data in the sprite's existing image array, copying the destination array's
     * length from buf.pixels, and sets state 2. State 2 only rewrites the existing texture and
     * never resizes it, so the image should still fit the texture made by an earlier
     * setSpriteImage.
     */
    public final void updateSpritePixels(int index, ImageBuffer buf) {
        if ((null != buf.pixels) && (0 < buf.width) && (0 < buf.height)) {
            if ((0 <= index) && (index < sprites.length)) {
                Sprite spr = this.sprites[index];
                boolean held = false;
                try {
                    this.lock.acquire();
                    held = true;
                    spr.image.width = buf.width;
                    spr.image.height = buf.height;
                    spr.image.byteCount = buf.getDataLength();
                    ArrayUtils.copyBytes(buf.pixels, 0, spr.image.pixels, 0, spr.image.pixels.length);
                    spr.state = 2;
                } catch (InterruptedException ie) {
                } finally {
                    // If acquire is interrupted, held stays false, nothing is changed and the
                    // update is dropped.
                    if (held) {
                        this.lock.release();
                    }
                }
            }
        }
    }

    /**
     * Stages a new image with state 1, which makes onDrawFrame rebuild the texture storage when
     * the size changes.
     */
    public final void setSpriteImage(int index, ImageBuffer buf, float zoom) {
        if ((null != buf.pixels) && (0 < buf.width) && (0 < buf.height)) {
            if ((0 <= index) && (index < sprites.length)) {
                Sprite spr = this.sprites[index];
                boolean held = false;
                try {
                    this.lock.acquire();
                    held = true;
                    spr.image.copyShallow(buf);
                    spr.zoom = zoom;
                    // The crop (0, height, width, -height) starts at the last row and runs upward,
                    // flipping the image vertically when it is drawn.
                    spr.crop[0] = 0;
                    spr.crop[1] = spr.image.height;
                    spr.crop[2] = spr.image.width;
                    spr.crop[3] = -spr.image.height;
                    spr.state = 1;
                } catch (InterruptedException ie) {
                } finally {
                    if (held) {
                        this.lock.release();
                    }
                }
            }
        }
    }

    /**
     * Returns the effective scale, scale times zoom, or 0 for an index outside the range.
     */
    public final float getSpriteScale(int index) {
        if ((0 <= index) && (index < sprites.length)) {
            Sprite spr = this.sprites[index];
            return spr.scale * spr.zoom;
        }
        return 0;
    }

    /**
     * Adds half the scaled size to the top-left origin; y increases downward here.
     */
    public final void fillSpriteCenter(int index, android.graphics.PointF buf) {
        if ((0 <= index) && (index < sprites.length)) {
            Sprite spr = this.sprites[index];
            fillSpriteOrigin(index, buf);
            buf.x += spr.getScaledWidth() * 0.5f;
            buf.y += spr.getScaledHeight() * 0.5f;
        }
    }

    public final android.graphics.RectF getSpriteRect(int index) {
        android.graphics.RectF buf = new android.graphics.RectF();
        fillSpriteRect(index, buf);
        return buf;
    }

    public final android.graphics.PointF getSpriteCenter(int index) {
        android.graphics.PointF buf = new android.graphics.PointF();
        fillSpriteCenter(index, buf);
        return buf;
    }

    // GLSurfaceView.Renderer methods

    @Override
    public final void onDrawFrame(GL10 g) {
        // Runs on the GL thread with the lock held for the whole frame. It first applies staged
        // uploads if dirty is set, then clears the surface and draws the visible sprites.
        // InterruptedException and NullPointerException end the frame early, and finally still
        // releases the lock if it was taken.
        boolean held = false;
        try {
            this.lock.acquire();
            held = true;

            if (this.dirty) {
                for (int i = 0; i < 6; ++i) {
                    Sprite spr = this.sprites[i];
                    if (spr.image.getDataLength() > 0 && spr.image.width > 0 && spr.image.height > 0) {
                        switch (spr.state) {
                        // Full upload: a texture id is created on first use. Storage is
                        // reallocated with zero-filled bytes only when the power-of-two size
                        // changes. The image is then written into the top-left sub-region.
                        case 1:
                            g.glTexEnvf(GL11.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                                    GL10.GL_MODULATE);
                            if (spr.textureId == 0) {
                                int[] textures = new int[1];
                                g.glGenTextures(1, textures, 0);
                                spr.textureId = textures[0];
                            }
                            g.glBindTexture(GL10.GL_TEXTURE_2D, spr.textureId);
                            if (spr.updateTextureSize(spr.image.width, spr.image.height)) {
                                // Uses 4 bytes per texel to match GL_RGBA with GL_UNSIGNED_BYTE;
                                // the image pixels are read in the same layout.
                                byte[] texBuf = new byte[spr.texWidth * spr.texHeight * 4];
                                ByteBuffer texDirBuf = ByteBuffer.wrap(texBuf);
                                g.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, spr.texWidth,
                                        spr.texHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                                        texDirBuf);
                            }
                            ByteBuffer texDirBuf = ByteBuffer.wrap(spr.image.pixels);
                            g.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, spr.image.width,
                                    spr.image.height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                                    texDirBuf);
                            // Clamping and linear filtering are set again on every full upload,
                            // for the texture just bound.
                            g.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                                    GL10.GL_CLAMP_TO_EDGE);
                            g.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                                    GL10.GL_CLAMP_TO_EDGE);
                            g.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                                    GL10.GL_LINEAR);
                            g.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                                    GL10.GL_LINEAR);
                            break;
                        // Pixel-only update: the existing texture is rewritten in place with no
                        // size check.
                        case 2: {
                            g.glBindTexture(GL10.GL_TEXTURE_2D, spr.textureId);
                            ByteBuffer _bTexBuf = ByteBuffer.wrap(spr.image.pixels);
                            g.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, spr.image.width,
                                    spr.image.height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
                                    _bTexBuf);
                            break; }
                        }
                    }
                    spr.state = 0;
                }
                this.dirty = false;
            }

            g.glEnable(GL10.GL_ALPHA_TEST);
            g.glEnable(GL10.GL_BLEND);
            g.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2],
                    this.clearColor[3]);
            g.glClear(GL10.GL_COLOR_BUFFER_BIT);
            // Reused for every sprite and refilled from that sprite's four-component color.
            float[] c = new float[4];
            for (int i = 0; i < 6; ++i) {
                int ord = this.drawOrder[i];
                Sprite spr = this.sprites[ord];
                // Sprites that have no texture yet, or are hidden, are not drawn.
                if ((0 != spr.textureId) && (!spr.hidden)) {
                    if (4 == spr.color.length) {
                        ArrayUtils.copyFloats(spr.color, c, spr.color.length);
                    }

                    // Modes 0 and 3 fall through to the normal alpha draw below. Mode 1 draws only
                    // the GL_ONE_MINUS_DST_COLOR pass. Mode 2 draws normally and then adds that
                    // pass on top. Any other mode draws nothing.
                    switch (spr.blendMode) {
                    case 0:

                        break;
                    case 1:
                        g.glEnable(GL10.GL_BLEND);
                        g.glBindTexture(GL10.GL_TEXTURE_2D, spr.textureId);
                        // The result is src times (1 - dst) plus dst. The texture is modulated by
                        // a grey level equal to the sprite's alpha, so with alpha 0 the pass
                        // leaves the frame unchanged.
                        g.glBlendFunc(GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ONE);
                        g.glColor4f(1.0f * c[3], 1.0f * c[3], 1.0f * c[3], 1.0f);
                        drawSprite(g, spr);
                        continue;
                    case 2:
                        g.glEnable(GL10.GL_BLEND);
                        g.glBindTexture(GL10.GL_TEXTURE_2D, spr.textureId);
                        g.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                        g.glColor4f(1f, 1f, 1f, 1f);
                        drawSprite(g, spr);
                        g.glBlendFunc(GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ONE);
                        g.glColor4f(1.0f * c[3], 1.0f * c[3], 1.0f * c[3], 1.0f);
                        drawSprite(g, spr);
                        continue;
                    case 3:

                        break;
                    default:
                        continue;
                    }

                    // The sprite stored at index 0, not the first drawn, is painted with blending
                    // off; every other sprite is alpha-blended over what is already drawn.
                    if (0 == ord) {
                        g.glDisable(GL10.GL_BLEND);
                        g.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
                    } else {
                        g.glEnable(GL10.GL_BLEND);
                        g.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    }
                    g.glColor4f(c[0], c[1], c[2], c[3]);
                    drawSprite(g, spr);
                }
            }
            // Turned off at the end of the frame; the next frame enables them again before
            // drawing.
            g.glDisable(GL10.GL_ALPHA_TEST);
            g.glDisable(GL10.GL_BLEND);
        } catch (InterruptedException ie) {
        } catch (NullPointerException ne) {
        } finally {
            if (held) {
                this.lock.release();
            }
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 g, int width, int height) {
        // Records the size for the y flip and sets an orthographic projection in which one unit is
        // one pixel, with 0,0 at the bottom left.
        this.viewWidth = width;
        this.viewHeight = height;
        g.glViewport(0, 0, width, height);
        g.glMatrixMode(GL10.GL_PROJECTION);
        android.opengl.GLU.gluOrtho2D(g, 0, width, 0, height);
    }

    @Override
    public final void onSurfaceCreated(GL10 g, javax.microedition.khronos.egl.EGLConfig config) {
        // Sets fixed GL state once per surface: no dithering or depth test, with 2D texturing,
        // alpha test and blending enabled.
        g.glClearColor(this.clearColor[0], this.clearColor[1], this.clearColor[2],
                this.clearColor[3]);
        g.glDisable(GL10.GL_DITHER);
        g.glDisable(GL10.GL_DEPTH_TEST);
        g.glEnable(GL10.GL_TEXTURE_2D);
        g.glEnable(GL10.GL_ALPHA_TEST);
        g.glEnable(GL10.GL_BLEND);
        g.glDisable(GL10.GL_DEPTH_TEST);
        int[] mtsBuf = new int[1];
        g.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, mtsBuf, 0);
        maxTextureSize = mtsBuf[0];
    }

}
