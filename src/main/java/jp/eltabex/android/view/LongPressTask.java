/*
 * Runs after the delay set in onTouchEvent: reports the tracker's last point through onLongPress,
 * then clears longPressTask so another can be scheduled.
 */
package jp.eltabex.android.view;

final class LongPressTask implements Runnable {
    final TouchTracker tracker;

    LongPressTask(TouchTracker touchTracker) {
        this.tracker = touchTracker;
    }

    @Override
    public final void run() {
        if (this.tracker.listener != null) {
            this.tracker.listener.onLongPress(this.tracker.lastPoint.x, this.tracker.lastPoint.y);
        }
        this.tracker.longPressTask = null;
    }
}
