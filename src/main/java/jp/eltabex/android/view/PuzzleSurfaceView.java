/*
 * A GLSurfaceView that shows the renderer's sprites, turns raw touches into gestures and applies
 * them. onTouchEvent feeds each MotionEvent through the shared TouchTracker state and calls back
 * into this view's GestureListener methods. Pans and pinches move sprite 0 directly, while
 * snap-backs and double taps go through InertiaAnimator, whose start and end callbacks switch the
 * tracker off and on. One-finger drags are traced onto board, using sprite 1's origin and scale to
 * map screen points. TouchListener receives a numeric code for each stage and can veto drag
 * points.
 */
package jp.eltabex.android.view;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.d.trace.LineTracer;
import jp.eltabex.android.d.trace.PlotListener;
import jp.eltabex.android.util.MathUtils;

public final class PuzzleSurfaceView extends GLSurfaceView implements InertiaAnimator.AnimationListener, TouchTracker.GestureListener {
    /**
     * Optional; receives code 1 for each event, 2 on down, 3 on up, 4 at drag start, 5 at drag end
     * and 6 from onLongPress, and can refuse drag points through allowMove.
     */
    public TouchListener listener = null;
    public SceneRenderer renderer = null;
    private TouchTracker touchTracker = null;
    private InertiaAnimator animator = null;
    /**
     * Pinch limits for sprite 0; scaleFloor is half of minScale, and onPinch stops shrinking
     * there.
     */
    private float maxScale = 2.0f;
    private float minScale = 0.5f;
    private float scaleFloor = 0.5f;
    /**
     * Origin of sprite 1 recorded at drag start; toContentPoint subtracts it.
     */
    private final PointF panOrigin = new PointF();
    /**
     * Inverse of sprite 1's scale at drag start.
     */
    private float pixelScale = 0.0f;
    /**
     * Previous drag point in board coordinates; each traced segment starts here.
     */
    private PointF lastFocus = new PointF();
    public LineTracer board = null;
    public boolean needsRedraw = true;
    /**
     * Values onDoubleTap works with: saved center, saved scale, and the zoom used when the current
     * scale equals the saved one.
     */
    private float savedOffsetX = 0.0f;
    private float savedOffsetY = 0.0f;
    private float savedScale = 0.0f;
    private float savedZoom = 0.0f;
    /**
     * When true, one-finger drags are traced onto board.
     */
    public boolean dragMode = true;
    /**
     * True between drag start and drag end.
     */
    public boolean dragging = false;
    private boolean pendingPan = false;
    /**
     * True while a drag or pan callback is running.
     */
    public boolean inGesture = false;

    public interface TouchListener {
        boolean allowMove(float x, float y);

        boolean onTouchAction(int code, float x, float y);

        boolean onMoveCommitted();
    }

    /**
     * Returns true whatever the listener answers.
     */
    private boolean notifyTouch(int eventType, float x, float y) {
        if (this.listener != null) {
            this.listener.onTouchAction(eventType, x, y);
        }
        return true;
    }

    /**
     * Example: origin (100, 50) and sprite 1 scale 2 give pixelScale 0.5, so touch (300, 250) maps
     * to (100, 100).
     */
    private PointF toContentPoint(float x, float y) {
        x -= this.panOrigin.x;
        y -= this.panOrigin.y;
        float cx = (float) Math.round(this.pixelScale * x);
        return new PointF(cx, (float) Math.round(this.pixelScale * y));
    }

    /**
     * A refused point leaves lastFocus unchanged, so the next allowed point connects from the last
     * accepted one.
     */
    private void handleDrag(float x, float y) {
        if (this.listener != null && !this.listener.allowMove(x, y)) {
            return;
        }
        PointF cur = toContentPoint(x, y);
        // traceSegment takes x0, x1, y0, y1 in that order; only a positive result leads to
        // onMoveCommitted or, without a listener, a delayed redraw.
        if (this.board.getListener() != null
                && this.board.traceSegment((int) this.lastFocus.x, (int) cur.x, (int) this.lastFocus.y, (int) cur.y) > 0) {
            if (this.listener != null) {
                this.listener.onMoveCommitted();
            } else {
                scheduleRedraw();
            }
        }
        this.lastFocus = cur;
    }

    /**
     * Returns the duration chosen by the animator, in seconds.
     */
    public float computeZoomStep(float scale, PointF target) {
        return this.animator.computeStep(scale, target);
    }

    public float getPieceScale(int index) {
        return this.renderer.getSpriteScale(index);
    }

    /**
     * Top-left corner of sprite 0.
     */
    public PointF getPieceOffset() {
        PointF p = new PointF();
        this.renderer.fillSpriteOrigin(0, p);
        return p;
    }

    /**
     * Writes v as sprite 0's scale.
     */
    public void setOffsetX(float v) {
        this.renderer.setSpriteScale(0, v);
    }

    /**
     * Turns a center into the top-left offset using sprite 0's scaled size: scaled width 400 and x
     * 500 give offset x 300.
     */
    public void centerPiece(float x, float y) {
        Sprite spr = this.renderer.getSprite(0);
        float w = spr.getScaledWidth();
        float h = spr.getScaledHeight();
        this.renderer.setSpriteOffset(x - (w * 0.5f), y - (h * 0.5f));
    }

    public void setSavedState(float offsetX, float offsetY, float scale, float zoom) {
        this.savedOffsetX = offsetX;
        this.savedOffsetY = offsetY;
        this.savedScale = scale;
        this.savedZoom = zoom;
    }

    @Override
    public void onPinch(float delta, float focusX, float focusY, float prevFocusX, float prevFocusY) {
        PointF pivot = new PointF();
        this.renderer.fillSpriteOrigin(0, pivot);
        Sprite spr = this.renderer.getSprite(0);
        float curScale = this.renderer.getSpriteScale(0);
        float w = spr.image.width * curScale;
        float h = spr.image.height * curScale;
        delta *= w / this.renderer.viewWidth;
        float newScale = curScale - delta;
        float factor;
        // Beyond the zoom limits the pinch is damped instead of stopped
        if (newScale > this.maxScale) {
            // Over the maximum the step is divided by the overshoot, but only once the overshoot
            // exceeds 1; smaller overshoots pass unchanged.
            factor = newScale - this.maxScale;
            if (factor < 1.0f) {
                factor = 1.0f;
            }
            newScale = curScale - (delta / factor);
        } else if (newScale < this.minScale) {
            // Below the minimum the step is multiplied by twice the distance above scaleFloor,
            // which reaches 0 at the floor. Example: minScale 0.5, floor 0.25 and tentative scale
            // 0.4 give factor 0.3.
            factor = (newScale - this.scaleFloor) * 2.0f;
            if (factor < 0.0f) {
                factor = 0.0f;
            }
            newScale = curScale - (delta * factor);
        }
        float newW = spr.image.width * newScale;
        float newH = spr.image.height * newScale;
        PointF size = new PointF();
        PointF newSize = new PointF();
        PointF pos = new PointF();
        size.x = w;
        size.y = h;
        newSize.x = newW;
        newSize.y = newH;
        pos.x = focusX - pivot.x;
        pos.y = focusY - pivot.y;
        // Keep the pinch focus at the same spot of the image
        pivot.x -= (newSize.x - size.x) / (size.x / pos.x);
        pivot.y -= (newSize.y - size.y) / (size.y / pos.y);
        this.renderer.setSpriteScale(0, newScale);
        this.needsRedraw = true;
        // The image then follows the movement of the pinch midpoint itself.
        pivot.x += focusX - prevFocusX;
        pivot.y += focusY - prevFocusY;
        this.renderer.setSpriteOffset(pivot.x, pivot.y);
        super.requestRender();
    }

    /**
     * State 1 is kept once set; any other state is replaced.
     */
    public void setPieceStatus(int pieceId, int state) {
        this.renderer.dirty = true;
        Sprite spr = this.renderer.getSprite(pieceId);
        if (spr.state != 1) {
            spr.state = state;
        }
    }

    /**
     * Ids outside 0 to 5 are ignored; layer goes to blendMode and alpha to the fourth color
     * component.
     */
    public void setPieceLayer(int pieceId, int layer, float alpha) {
        if (pieceId >= 0 && pieceId < 6) {
            Sprite spr = this.renderer.getSprite(pieceId);
            if (spr != null) {
                spr.blendMode = layer;
                spr.color[3] = alpha;
            }
        }
    }

    public void setPieceTexture(int pieceId, ImageBuffer image) {
        this.renderer.updateSpritePixels(pieceId, image);
    }

    public void setPieceTextureScaled(int pieceId, ImageBuffer image, float scale) {
        this.renderer.setSpriteImage(pieceId, image, scale);
    }

    /**
     * The flag written is the sprite's hidden flag.
     */
    public void setPieceSelected(int pieceId, boolean hidden) {
        if (pieceId >= 0 && pieceId < 6) {
            this.renderer.getSprite(pieceId).hidden = hidden;
        }
    }

    /**
     * Writes sprite 0's center into offset.
     */
    public void setPieceOffset(PointF offset) {
        this.renderer.fillSpriteCenter(0, offset);
    }

    public void loadBoard(PlotListener listener) {
        this.board.setListener(listener);
    }

    /**
     * The tracker starts disabled, so touches are ignored until this call or an animation end
     * enables it.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchTracker.enabled = touchEnabled;
    }

    /**
     * Returns null for layers outside 0 to 5.
     */
    public Sprite getPiece(int layer) {
        if (layer < 0 || layer >= 6) {
            return null;
        }
        return this.renderer.getSprite(layer);
    }

    /**
     * Posts a redraw to the main looper 16 ms later; if the post is refused, marks dirty and
     * renders at once.
     */
    public void scheduleRedraw() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable redraw = new Runnable() {
            @Override
            public final void run() {
                PuzzleSurfaceView.this.renderer.dirty = true;
                PuzzleSurfaceView.this.requestRedraw();
            }
        };
        if (!handler.postDelayed(redraw, 16L)) {
            this.renderer.dirty = true;
            super.requestRender();
        }
    }

    public void setSecondaryLayer(float alpha) {
        // Sets the alpha of sprite 1.
        this.renderer.getSprite(1).color[3] = alpha;
    }

    /**
     * Also passes the limits to the animator, so pinch damping and snap-back use the same range.
     */
    public void setScaleRange(float maxScale, float minScale) {
        this.maxScale = maxScale;
        this.minScale = minScale;
        this.scaleFloor = 0.5f * minScale;
        this.animator.setZoomLimits(maxScale, minScale);
    }

    @Override
    public void onPinchStart(float x, float y, float prevX, float prevY) {
        this.inGesture = true;
        if (this.dragMode) {
            this.dragging = true;
            // Sprite 1's origin and inverse scale are captured once, so all points of this drag
            // map the same way.
            this.renderer.fillSpriteOrigin(1, this.panOrigin);
            this.pixelScale = 1.0f / this.renderer.getSpriteScale(1);
            // The first segment starts at the down point.
            this.lastFocus = toContentPoint(prevX, prevY);
            notifyTouch(4, x, y);
            PlotListener p = this.board.getListener();
            if (p != null) {
                // Starts a new trace with the listener's step count and limit.
                this.board.start(p.getSteps(), p.getLimit());
            }
            if (this.dragging) {
                handleDrag(x, y);
            }
        } else {
            this.dragging = false;
            if (this.pendingPan) {
                onPanMove(x, y, prevX, prevY);
            }
        }
        this.inGesture = false;
    }

    public void requestRedraw() {
        super.requestRender();
    }

    @Override
    public void onTouchDown(float x, float y) {
        if (this.listener != null) {
            this.listener.onTouchAction(2, x, y);
        }
    }

    /**
     * lastX and lastY carry the previous touch point, which is TouchTracker's lastPoint.
     */
    @Override
    public void onDragMove(float x, float y, float lastX, float lastY) {
        this.inGesture = true;
        if (this.dragging) {
            handleDrag(x, y);
        } else if (this.pendingPan) {
            onPanMove(x, y, lastX, lastY);
        }
        this.inGesture = false;
    }

    public void forceRedraw() {
        // Unlike requestRedraw, also marks the renderer dirty.
        this.renderer.dirty = true;
        super.requestRender();
    }

    @Override
    public void onTouchUp(float x, float y) {
        if (this.listener != null) {
            this.listener.onTouchAction(3, x, y);
        }
    }

    @Override
    public void onDragEnd(float x, float y, float lastX, float lastY) {
        this.inGesture = true;
        if (this.dragging) {
            notifyTouch(5, x, y);
            this.dragging = false;
        } else if (this.pendingPan) {
            onPanMove(x, y, lastX, lastY);
        }
        this.inGesture = false;
    }

    @Override
    public void onAnimationStart() {
        this.touchTracker.enabled = false;
    }

    @Override
    public void onTouchMove(float x, float y) {
        this.animator.clampToBounds(x, y);
    }

    @Override
    public void onPanMove(float toX, float toY, float fromX, float fromY) {
        PointF pos = new PointF();
        this.renderer.fillSpriteOrigin(0, pos);
        pos.x += toX - fromX;
        pos.y += toY - fromY;
        this.renderer.setSpriteOffset(pos.x, pos.y);
        super.requestRender();
    }

    @Override
    public void onAnimationEnd() {
        this.touchTracker.enabled = true;
        this.needsRedraw = true;
    }

    @Override
    public void onLongPress(float x, float y) {
        if (this.touchTracker.enabled && super.isEnabled()) {
            notifyTouch(6, x, y);
        }
    }

    /**
     * Replaces sprites 0 to 4 with one 1x1 RGBA image built from a new 4-byte array at scale 0,
     * leaving sprite 5 as it is; hasLoadedImage then reports false.
     */
    public void resetBoard() {
        this.needsRedraw = true;
        byte[] pixel = new byte[4];
        ImageBuffer buf = new ImageBuffer();
        buf.assignRgba(1, 1, pixel);
        this.renderer.setSpriteImage(0, buf, 0.0f);
        this.renderer.setSpriteImage(1, buf, 0.0f);
        this.renderer.setSpriteImage(2, buf, 0.0f);
        this.renderer.setSpriteImage(3, buf, 0.0f);
        this.renderer.setSpriteImage(4, buf, 0.0f);
        forceRedraw();
    }

    @Override
    public void onDoubleTap(float x, float y) {
        if (this.touchTracker.enabled && super.isEnabled()) {
            float curScale = this.renderer.getSpriteScale(0);
            // Toggle between the saved scale and the saved zoom
            if (this.savedScale == curScale) {
                // The comparison is exact, so only a scale equal to savedScale zooms in.
                PointF delta = new PointF();
                float target = this.savedZoom;
                PointF pos = this.renderer.getSpriteCenter(0);
                delta.x = x - pos.x;
                delta.y = y - pos.y;
                // Keeps the tapped point fixed. Example: center x 500, tap x 700, scale 1 to 2:
                // delta 200, new center 500 + 200 − 400 = 300, and the tapped image point lands at
                // 300 + 200 × 2 = 700.
                float factor = target / curScale;
                pos.x += delta.x - (delta.x * factor);
                pos.y += delta.y - (delta.y * factor);
                this.animator.computeStep(target, new PointF(pos.x, pos.y));
            } else {
                // Any other scale animates back to the saved scale and center.
                this.animator.computeStep(this.savedScale, new PointF(this.savedOffsetX, this.savedOffsetY));
            }
            super.requestRender();
        }
    }

    public void resetPieces() {
        // Sets the texture size of all six sprites to 0 by 0.
        for (int i = 0; i < 6; i++) {
            this.renderer.getSprite(i).updateTextureSize(0, 0);
        }
    }

    @Override
    public void onFlingEnd(float x, float y) {
        this.animator.clampToBounds(x, y);
    }

    public boolean hasLoadedImage() {
        // True only when both sides exceed one pixel, which excludes the placeholder set by
        // resetBoard.
        Sprite spr = this.renderer.getSprite(0);
        return spr.image.width > 1 && spr.image.height > 1;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public PuzzleSurfaceView(Context context) {
        // The renderer is created first because InertiaAnimator's constructor reads it; this view
        // then becomes the listener of both tracker and animator.
        super(context);
        this.renderer = new SceneRenderer();
        super.setRenderer(this.renderer);
        this.touchTracker = new TouchTracker();
        this.touchTracker.listener = this;
        this.animator = new InertiaAnimator(this);
        this.animator.listener = this;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        final float startX = ev.getX(0);
        final float startY = ev.getY(0);
        // A disabled view clears the tracker and leaves the event unconsumed.
        if (!isEnabled()) {
            this.touchTracker.reset();
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_UP && !super.hasOnClickListeners()) {
            performClick();
        }
        // Code 1 goes out for every event on an enabled view, before any gesture handling.
        notifyTouch(1, startX, startY);
        TouchTracker t = this.touchTracker;
        float x = startX;
        float y = startY;
        if (t.enabled) {
            int fingers = ev.getPointerCount();
            if (fingers != 1) {
                if (fingers != 2) {
                    // Three or more fingers: touch-up is sent only when the pointer count just
                    // changed, then all gesture state is cleared.
                    if (fingers != t.lastPointerCount) {
                        t.notifyTouchUp(x, y);
                    }
                    t.reset();
                    return true;
                }
                // Two fingers: pinch around the midpoint
                t.cancelLongPress();
                // A second finger ends a one-finger drag in progress.
                if (t.dragging) {
                    t.notifyDragMove(x, y, t.lastPoint.x, t.lastPoint.y);
                    t.dragging = false;
                    t.notifyTouchUp(x, y);
                }
                // Masking with 255 drops the pointer index, leaving the bare action.
                int masked = ev.getAction() & 255;
                // Any other action with two fingers ends the pinch below.
                if (masked == MotionEvent.ACTION_DOWN || masked == MotionEvent.ACTION_MOVE || masked == MotionEvent.ACTION_POINTER_UP) {
                    float x2 = ev.getX(1);
                    float y2 = ev.getY(1);
                    double dist = MathUtils.distance(x, y, x2, y2);
                    // Spacing of 10 px or less is skipped, which keeps the ratio below away from
                    // tiny divisors.
                    if (dist > 10.0d) {
                        PointF midpoint = new PointF();
                        MathUtils.setMidpoint(midpoint, x, y, x2, y2);
                        // The first two-finger event only records spacing and midpoint; later ones
                        // pinch. Example: spacing 200 then 250 gives 0.8 − 1 = −0.2, which onPinch
                        // turns into a larger scale.
                        if (t.lastPointerCount == fingers && dist > 0.0d) {
                            float scale = ((float) (t.pinchDistance / dist)) - 1.0f;
                            float px = t.lastPoint.x;
                            float py = t.lastPoint.y;
                            if (t.listener != null) {
                                t.listener.onPinch(scale, midpoint.x, midpoint.y, px, py);
                            }
                        }
                        t.lastPoint = midpoint;
                        t.pinchDistance = dist;
                        t.lastPointerCount = fingers;
                        t.pinching = true;
                    }
                    return true;
                }
                // Ending a pinch reports its last midpoint to onFlingEnd.
                if (t.pinching) {
                    float px = t.lastPoint.x;
                    float py = t.lastPoint.y;
                    if (t.listener != null) {
                        t.listener.onFlingEnd(px, py);
                    }
                }
                t.reset();
            } else {
                int action = ev.getAction();
                if (t.pinching) {
                    // One finger left after a pinch: keep panning
                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                        // The first one-finger event still sees lastPointerCount 2, so it only
                        // records the point; panning starts with the next event.
                        if (t.lastPointerCount == fingers) {
                            float pivotX = t.lastPoint.x;
                            float pivotY = t.lastPoint.y;
                            if (t.listener != null) {
                                t.listener.onPanMove(x, y, pivotX, pivotY);
                            }
                        }
                        t.lastPoint.set(x, y);
                        t.pinchDistance = -1.0d;
                        t.lastPointerCount = fingers;
                        return true;
                    }
                    // Any other one-finger action ends the gesture through onTouchMove.
                    float px = t.lastPoint.x;
                    float py = t.lastPoint.y;
                    if (t.listener != null) {
                        t.listener.onTouchMove(px, py);
                    }
                    t.reset();
                } else {
                    int masked = action & 255;
                    if (masked == MotionEvent.ACTION_DOWN) {
                        if (t.listener != null) {
                            t.listener.onTouchDown(x, y);
                        }
                        // Count taps to detect a double tap
                        if (!t.dragging) {
                            if (t.tapCount == 0) {
                                t.lastTapTime = System.currentTimeMillis();
                                t.tapCount++;
                            } else {
                                // A second down within tapDistance of the last point and less than
                                // 500 ms after the first sets longPressing, which marks a double
                                // tap awaiting its release; the pending task is cancelled.
                                double dist = MathUtils.distance(t.lastPoint.x, t.lastPoint.y, x, y);
                                if (t.tapCount > 0 && dist < t.tapDistance) {
                                    long elapsed = System.currentTimeMillis() - t.lastTapTime;
                                    if (0L < elapsed && elapsed < 500L) {
                                        t.cancelLongPress();
                                        t.longPressing = true;
                                        t.longPressPoint.x = x;
                                        t.longPressPoint.y = y;
                                    }
                                }
                                // Outside that window the down counts as a new first tap.
                                if (t.longPressing) {
                                    t.tapCount = 0;
                                } else {
                                    t.lastTapTime = System.currentTimeMillis();
                                    t.tapCount = 1;
                                }
                            }
                        }
                        // downPoint anchors the drag start; this path returns without a touch-up.
                        t.lastPoint.set(x, y);
                        t.downPoint.set(x, y);
                        t.dragDistance = 0.0f;
                        return true;
                    }
                    if (masked == MotionEvent.ACTION_MOVE) {
                        // During a second tap, moving tapDistance or more cancels the double tap.
                        if (t.longPressing) {
                            if (MathUtils.distance(t.longPressPoint.x, t.longPressPoint.y, x, y) >= t.tapDistance) {
                                t.longPressing = false;
                                t.tapCount = 0;
                            }
                            return true;
                        }
                        if (!t.dragging) {
                            // A drag starts once the finger moved far enough
                            double dist = MathUtils.distance(t.lastPoint.x, t.lastPoint.y, x, y);
                            // Path length since the down accumulates, not straight distance.
                            // Example: tapDistance 20 and three 8 px moves reach 24 and start the
                            // drag.
                            t.dragDistance = (float) (t.dragDistance + dist);
                            if (t.dragDistance > t.tapDistance) {
                                t.dragging = true;
                                t.tapCount = 0;
                                float downX = t.downPoint.x;
                                float downY = t.downPoint.y;
                                if (t.listener != null) {
                                    // The down point is passed as the previous point, so the trace
                                    // covers the whole movement.
                                    t.listener.onPinchStart(x, y, downX, downY);
                                }
                            }
                        } else {
                            float px = t.lastPoint.x;
                            float py = t.lastPoint.y;
                            if (t.listener != null) {
                                t.listener.onDragMove(x, y, px, py);
                            }
                        }
                        t.lastPoint.x = x;
                        t.lastPoint.y = y;
                        return true;
                    }
                    // Any other action, such as up, ends the single-finger gesture.
                    if (t.dragging) {
                        t.notifyDragMove(x, y, t.lastPoint.x, t.lastPoint.y);
                        // Clearing dragging before reset stops reset from sending a second drag
                        // end.
                        t.dragging = false;
                        t.reset();
                    } else if (t.longPressing) {
                        if (t.listener != null) {
                            t.listener.onDoubleTap(x, y);
                        }
                        t.tapCount = 0;
                        t.longPressing = false;
                        t.reset();
                    } else if (t.tapCount > 0) {
                        // A tap held longer than 300 ms is dropped. A quick one schedules
                        // LongPressTask 500 ms later unless one is pending, and tapCount stays 1
                        // so a following down can still make a double tap.
                        if (System.currentTimeMillis() - t.lastTapTime > 300L) {
                            t.tapCount = 0;
                            t.longPressing = false;
                        } else if (t.longPressTask == null) {
                            t.handler.postDelayed(t.longPressTask = new LongPressTask(t), 500L);
                        }
                    } else {
                        t.reset();
                    }
                }
            }
        } else {
            t.reset();
        }
        t.notifyTouchUp(x, y);
        return true;
    }
}
