/*
 * Holds the gesture state that PuzzleSurfaceView.onTouchEvent reads and writes between events:
 * last and down points, pointer count and spacing of the previous event, tap counting, accumulated
 * drag length and the pending LongPressTask. listener receives the recognized gestures. It starts
 * disabled, with tapDistance taken from AppConfig.
 */
package jp.eltabex.android.view;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import jp.eltabex.android.AppConfig;

public final class TouchTracker {
    GestureListener listener = null;
    /**
     * Pixel radius for taps, and the path length that starts a drag.
     */
    double tapDistance = 20.0d;
    public boolean enabled = false;
    PointF lastPoint = new PointF();
    PointF downPoint = new PointF();
    /**
     * -1 means no previous event is recorded.
     */
    int lastPointerCount = -1;
    double pinchDistance = -1.0d;
    boolean pinching = false;
    int tapCount = 0;
    long lastTapTime = 0;
    float dragDistance = 0.0f;
    boolean dragging = false;
    boolean longPressing = false;
    PointF longPressPoint = new PointF();
    /**
     * Bound to the main looper; LongPressTask is posted and removed here.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable longPressTask = null;

    public interface GestureListener {
        void onDoubleTap(float x, float y);

        void onDragEnd(float x, float y, float lastX, float lastY);

        void onDragMove(float x, float y, float lastX, float lastY);

        void onFlingEnd(float x, float y);

        void onLongPress(float x, float y);

        void onPanMove(float toX, float toY, float fromX, float fromY);

        void onPinch(float delta, float focusX, float focusY, float prevFocusX, float prevFocusY);

        void onPinchStart(float x, float y, float downX, float downY);

        void onTouchDown(float x, float y);

        void onTouchMove(float x, float y);

        void onTouchUp(float x, float y);
    }

    public TouchTracker() {
        this.tapDistance = AppConfig.getTapDistance();
    }

    /**
     * Clears gesture state; an open drag is first closed through onDragEnd at lastPoint with no
     * movement. lastPoint, lastTapTime and a pending task are kept.
     */
    final void reset() {
        if (this.dragging) {
            notifyDragMove(this.lastPoint.x, this.lastPoint.y, this.lastPoint.x, this.lastPoint.y);
            this.dragging = false;
        }
        this.lastPointerCount = -1;
        this.pinchDistance = -1.0d;
        this.pinching = false;
        this.dragging = false;
        this.longPressing = false;
        this.tapCount = 0;
        this.dragDistance = 0.0f;
    }

    final void notifyTouchUp(float x, float y) {
        if (this.listener != null) {
            this.listener.onTouchUp(x, y);
        }
    }

    final void notifyDragMove(float x, float y, float lastX, float lastY) {
        if (this.listener != null) {
            this.listener.onDragEnd(x, y, lastX, lastY);
        }
    }

    /**
     * Removes a scheduled LongPressTask so it cannot fire.
     */
    final void cancelLongPress() {
        if (this.longPressTask != null) {
            this.handler.removeCallbacks(this.longPressTask);
            this.longPressTask = null;
        }
    }
}
