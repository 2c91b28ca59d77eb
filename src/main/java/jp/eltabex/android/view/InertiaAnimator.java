/*
 * Animates sprite pieceIndex of the view's SceneRenderer toward a target scale and center over a
 * short time that depends on distance. computeStep and clampToBounds both pick a duration through
 * dampen and then call startAnimation. startAnimation splits the remaining change into per-frame
 * steps and starts a Timer, whose ticks are re-posted through handler before they touch the
 * renderer. finishIfDone snaps to the exact target, stops the timer and notifies listener, which
 * PuzzleSurfaceView uses to switch touch off while an animation runs. Starting a new animation
 * first finishes a running one.
 */
package jp.eltabex.android.view;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

import jp.eltabex.android.util.MathUtils;

public final class InertiaAnimator {
    /**
     * Told when an animation starts and when finishIfDone completes it; may be null.
     */
    AnimationListener listener = null;
    PuzzleSurfaceView view = null;
    SceneRenderer renderer = null;
    /**
     * Index of the animated sprite; the constructor sets it to 0.
     */
    int pieceIndex = 0;
    /**
     * Current ticking Timer, or null when idle; queued ticks compare themselves against it to
     * detect that they were replaced.
     */
    private Timer timer = null;
    private float durationSeconds = 0.0f;
    /**
     * Frames still to run; it is the cube base for the next step and counts down by one per tick.
     */
    int remainingFrames = 0;
    /**
     * Scale change per unit of frame cube, so a tick with n frames left adds acceleration times n
     * cubed.
     */
    float acceleration = 0.0f;
    /**
     * Exact end scale that finishIfDone applies, removing rounding left over from the float steps.
     */
    private float targetScale = 0.0f;
    /**
     * Center movement per unit of frame cube, used the same way as acceleration.
     */
    PointF stepVector = new PointF();
    /**
     * Running center, advanced on each tick and passed to centerPiece.
     */
    PointF currentPos = new PointF();
    private PointF targetPos = new PointF();
    private PointF lastPos = new PointF();
    private float startScale = 0.0f;
    /**
     * Created on the constructing thread and bound to its looper; timer ticks are re-posted
     * through it.
     */
    Handler handler = new Handler();
    /**
     * Shortest and longest animation time in seconds that dampen returns.
     */
    private float minFactor = 0.3f;
    private float maxFactor = 0.5f;
    private int framePeriodMs = 16;
    private float pendingScale = 0.0f;
    private RectF contentBounds = new RectF();
    private RectF viewBounds = new RectF();
    /**
     * Scale limits that clampToBounds animates back to; setZoomLimits replaces them.
     */
    private float maxZoom = 2.0f;
    private float minZoom = 0.5f;

    public interface AnimationListener {
        void onAnimationStart();

        void onAnimationEnd();
    }

    /**
     * Reads view.renderer at once, so the view must create its renderer before creating this
     * animator.
     */
    public InertiaAnimator(PuzzleSurfaceView view) {
        this.view = view;
        this.renderer = view.renderer;
        this.pieceIndex = 0;
    }

    private void startAnimation(PointF target, float scale) {
        // A running animation is ended first: with remainingFrames at 0, finishIfDone jumps it to
        // its own target, cancels its timer and reports its end before the new start is reported.
        if (this.timer != null) {
            this.remainingFrames = 0;
            finishIfDone();
        }
        if (this.listener != null) {
            this.listener.onAnimationStart();
        }
        this.targetScale = scale;
        this.targetPos.set(target);
        float durationSec = this.durationSeconds;
        this.framePeriodMs = 16;
        // durationSeconds runs at about 60 ticks per second. Example: 0.3 gives
        // roughly 18 ticks.
        this.remainingFrames = (int) (durationSec / 0.016666668f);
        // Below one frame no timer starts and nothing moves.
        if (this.remainingFrames <= 0) {
            return;
        }
        // Steps shrink with the cube of the remaining frames
        float sum = 0.5f * ((float) this.remainingFrames) * (1.0f + ((float) this.remainingFrames));
        // sum is n(n+1)/2, and its square equals 1 cubed plus 2 cubed up to n cubed, the total of
        // all tick factors, so the steps add up to exactly the full change. Example: n = 2 gives
        // sum 3, denominator 9, and steps of 8/9 then 1/9 of the distance.
        float denominator = sum * sum;
        this.acceleration = (scale - this.renderer.getSpriteScale(this.pieceIndex)) / denominator;
        // Position steps are measured from the sprite's current center.
        this.currentPos = this.renderer.getSpriteCenter(this.pieceIndex);
        this.currentPos.x -= 0.0f;
        this.currentPos.y -= 0.0f;
        this.stepVector.set(target);
        this.stepVector.x = (this.stepVector.x - this.currentPos.x) / denominator;
        this.stepVector.y = (this.stepVector.y - this.currentPos.y) / denominator;
        // The Timer fires on its own thread, first at once and then every 16 ms.
        this.timer = new Timer();
        final Timer tickTimer = this.timer;
        this.timer.schedule(new TimerTask() {
            @Override
            public final void run() {
                // Each tick is re-posted through handler so the renderer and view are changed on
                // the handler's thread.
                InertiaAnimator.this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Ticks already queued from a timer that was cancelled or replaced are
                        // dropped.
                        if (InertiaAnimator.this.timer != tickTimer) {
                            return;
                        }
                        float factor = (float) ((InertiaAnimator.this.remainingFrames * InertiaAnimator.this.remainingFrames) * InertiaAnimator.this.remainingFrames);
                        // Scale is stepped from the renderer's current value, while the center is
                        // stepped from currentPos.
                        float newScale = InertiaAnimator.this.renderer.getSpriteScale(InertiaAnimator.this.pieceIndex) + (InertiaAnimator.this.acceleration * factor);
                        InertiaAnimator.this.currentPos.x += InertiaAnimator.this.stepVector.x * factor;
                        InertiaAnimator.this.currentPos.y += InertiaAnimator.this.stepVector.y * factor;
                        InertiaAnimator.this.renderer.setSpriteScale(InertiaAnimator.this.pieceIndex, newScale);
                        InertiaAnimator.this.view.centerPiece(InertiaAnimator.this.currentPos.x, InertiaAnimator.this.currentPos.y);
                        InertiaAnimator.this.view.requestRedraw();
                        // Counting down after the step means the last tick uses factor 1, and the
                        // finishIfDone call right after it ends the animation.
                        InertiaAnimator.this.remainingFrames--;
                        InertiaAnimator.this.finishIfDone();
                    }
                });
            }
        }, 0L, (long) this.framePeriodMs);
    }

    /**
     * Maps a distance linearly onto the range minFactor to maxFactor: a negative distance gives
     * minFactor, one beyond threshold gives maxFactor. Example: with the defaults, half the
     * threshold gives 0.3 + 0.2 × 0.5 = 0.4 s, roughly 24 frames.
     */
    private float dampen(float distance, float threshold) {
        float result = this.minFactor;
        if (distance < 0.0f) {
            return result;
        }
        if (distance > threshold) {
            return this.maxFactor;
        }
        return this.minFactor + (((this.maxFactor - this.minFactor) * distance) / threshold);
    }

    /**
     * Chooses a duration from how much the larger image side grows or shrinks on screen, starts
     * the animation and returns that duration in seconds.
     */
    public final float computeStep(float scale, PointF target) {
        Sprite spr = this.renderer.getSprite(this.pieceIndex);
        PointF viewSize = new PointF((float) this.renderer.viewWidth, (float) this.renderer.viewHeight);
        this.lastPos = this.renderer.getSpriteCenter(this.pieceIndex);
        this.startScale = this.renderer.getSpriteScale(this.pieceIndex);
        float currentDim = Math.max(spr.image.width, spr.image.height);
        float newDim = scale * currentDim;
        float delta = newDim - (spr.scale * currentDim);
        // Zooming in reaches the longest duration after a quarter of the view width, zooming out
        // only after twice the width. Example: view width 1000 and a side growing by 125 px give
        // threshold 250 and 0.4 s.
        float threshold = delta > 0.0f ? 0.25f * viewSize.x : viewSize.x * 2.0f;
        this.durationSeconds = dampen(Math.abs(delta), threshold);
        startAnimation(target, scale);
        return this.durationSeconds;
    }

    /**
     * Called after every tick and when a new animation replaces a running one; does nothing while
     * frames remain. Ending applies the exact target scale and center, then clears timer so the
     * next start does not try to finish it again.
     */
    final void finishIfDone() {
        if (this.remainingFrames <= 0) {
            this.renderer.setSpriteScale(this.pieceIndex, this.targetScale);
            this.view.centerPiece(this.targetPos.x, this.targetPos.y);
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            if (this.listener != null) {
                this.listener.onAnimationEnd();
            }
        }
    }

    /**
     * Arguments come maximum first.
     */
    public final void setZoomLimits(float maxScale, float minScale) {
        this.maxZoom = maxScale;
        this.minZoom = minScale;
    }

    /**
     * Runs after a pinch ends. If the scale left the zoom limits or an image edge crossed the view
     * center, animates back into place; otherwise nothing changes.
     */
    public final void clampToBounds(float touchX, float touchY) {
        this.contentBounds.left = 0.0f;
        this.contentBounds.top = 0.0f;
        this.contentBounds.right = (float) this.renderer.viewWidth;
        this.contentBounds.bottom = (float) this.renderer.viewHeight;
        this.viewBounds.left = 0.0f;
        this.viewBounds.top = 0.0f;
        this.viewBounds.right = (float) this.renderer.viewWidth;
        this.viewBounds.bottom = (float) this.renderer.viewHeight;
        boolean needsUpdate = false;
        boolean zoomChanged = false;
        float curScale = this.renderer.getSpriteScale(this.pieceIndex);
        PointF pivot = this.renderer.getSpriteCenter(this.pieceIndex);
        PointF pivotCopy = new PointF(pivot.x, pivot.y);
        PointF screenOld = new PointF();
        PointF objectOld = new PointF();
        RectF origBounds = this.renderer.getSpriteRect(this.pieceIndex);
        // A second rect keeps the bounds at the old scale for the re-centering below.
        RectF oldBounds = this.renderer.getSpriteRect(this.pieceIndex);
        float newScale;
        if (curScale > this.maxZoom) {
            newScale = this.maxZoom;
            needsUpdate = true;
            zoomChanged = true;
            this.pendingScale = newScale;
            // Touch point in unscaled image units, measured from the old top-left corner.
            objectOld.x = (touchX - origBounds.left) / curScale;
            objectOld.y = (touchY - origBounds.top) / curScale;
            // The scale is set to the limit only so the renderer reports center and rect at the
            // new size; it is restored before animating.
            this.renderer.setSpriteScale(this.pieceIndex, newScale);
            this.renderer.fillSpriteCenter(this.pieceIndex, pivot);
        } else if (curScale < this.minZoom) {
            newScale = this.minZoom;
            needsUpdate = true;
            // Here the center is read before the scale changes and zoomChanged stays false, so no
            // touch-point correction follows.
            this.renderer.fillSpriteCenter(this.pieceIndex, pivot);
            this.pendingScale = newScale;
            objectOld.x = (touchX - origBounds.left) / curScale;
            objectOld.y = (touchY - origBounds.top) / curScale;
            this.renderer.setSpriteScale(this.pieceIndex, this.minZoom);
        } else {
            newScale = curScale;
        }
        // origBounds now holds the rect at the possibly clamped scale.
        this.renderer.fillSpriteRect(this.pieceIndex, origBounds);
        if (zoomChanged) {
            // Keep the touched point in place while zooming back to the limit
            float width = origBounds.width();
            float height = origBounds.height();
            origBounds.left = pivot.x - (0.5f * width);
            origBounds.top = pivot.y - (0.5f * height);
            origBounds.left += (oldBounds.width() - width) * 0.5f;
            origBounds.top += (oldBounds.height() - height) * 0.5f;
            // Touch point in image units at the new scale; its difference to objectOld, times
            // newScale, is how far the touched image point would drift, and pivot and bounds are
            // both shifted back by that amount.
            screenOld.x = (touchX - origBounds.left) / newScale;
            screenOld.y = (touchY - origBounds.top) / newScale;
            pivot = new PointF(pivotCopy.x, pivotCopy.y);
            pivot.x -= (objectOld.x - screenOld.x) * newScale;
            pivot.y -= (objectOld.y - screenOld.y) * newScale;
            origBounds.left -= (objectOld.x - screenOld.x) * newScale;
            origBounds.top -= (objectOld.y - screenOld.y) * newScale;
            origBounds.right = origBounds.left + width;
            origBounds.bottom = origBounds.top + height;
        }
        // Pull the image back so that it still covers the view center
        float viewW = (float) this.renderer.viewWidth;
        float viewH = (float) this.renderer.viewHeight;
        if (origBounds.left > viewW * 0.5f) {
            // Each rule puts the offending edge on the view center. Example: view width 1000,
            // image width 600, left edge at 600: pivot.x becomes 500 + 300 = 800, so the left edge
            // ends at 500.
            pivot.x = (0.5f * this.contentBounds.width()) + (0.5f * origBounds.width());
            needsUpdate = true;
        }
        if (origBounds.top > viewH * 0.5f) {
            pivot.y = (0.5f * this.contentBounds.height()) + (0.5f * origBounds.height());
            needsUpdate = true;
        }
        if (origBounds.right < viewW * 0.5f) {
            pivot.x = (0.5f * this.contentBounds.width()) - (0.5f * origBounds.width());
            needsUpdate = true;
        }
        if (origBounds.bottom < viewH * 0.5f) {
            pivot.y = (0.5f * this.contentBounds.height()) - (0.5f * origBounds.height());
            needsUpdate = true;
        }
        if (needsUpdate) {
            // Restore the starting scale so the animation runs from what is on screen to newScale.
            this.renderer.setSpriteScale(this.pieceIndex, curScale);
            // Duration grows with the distance the center must travel and reaches maxFactor at
            // half the shorter view side.
            float paddedDiag = Math.min(viewW, viewH) * 0.5f;
            PointF curCenter = this.renderer.getSpriteCenter(this.pieceIndex);
            float distFromEdge = (float) MathUtils.distance(curCenter.x, curCenter.y, pivot.x, pivot.y);
            this.durationSeconds = dampen(distFromEdge, paddedDiag);
            startAnimation(pivot, newScale);
        }
    }
}
