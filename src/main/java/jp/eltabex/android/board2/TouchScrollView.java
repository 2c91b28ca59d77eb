/*
 * A HorizontalScrollView that tells listener about scroll positions and reports when scrolling has
 * come to rest. Touch events move scrollState between its three values. While the finger is up,
 * every scroll change restarts a 100 ms timer on the main-thread handler; when the timer runs out,
 * onSettled gets the final x and the state returns to idle. Horizontal overscroll is limited to
 * maxOverScroll pixels.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class TouchScrollView extends HorizontalScrollView implements View.OnTouchListener {
    public ScrollListener listener = null;
    public int maxOverScroll = 100;
    // 0: idle, 1: scrolling under the finger, 2: settling after the finger was lifted
    private int scrollState = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable settleRunnable = null;

    public interface ScrollListener {
        void onScrolled(int x, boolean byUser);

        void onSettled(int finalX);
    }

    public TouchScrollView(Context context) {
        super(context, null);
        setOnTouchListener(this);
    }

    public TouchScrollView(Context context, byte ignored) {
        super(context, null);
        setOnTouchListener(this);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Removes the pending settle callback, if any, so that only one is ever queued.
     */
    private void cancelSettle() {
        if (this.settleRunnable != null) {
            this.handler.removeCallbacks(this.settleRunnable);
            this.settleRunnable = null;
        }
    }

    private void postSettle() {
        final int delay = 100;
        this.settleRunnable = new Runnable() {
            @Override
            public final void run() {
                if (TouchScrollView.this.listener != null) {
                    ScrollListener scrollListener = TouchScrollView.this.listener;
                    int scrollX = TouchScrollView.this.getScrollX();
                    TouchScrollView.this.getScrollY();
                    scrollListener.onSettled(scrollX);
                }
                TouchScrollView.this.scrollState = 0;
                TouchScrollView.this.settleRunnable = null;
            }
        };
        this.handler.postDelayed(this.settleRunnable, (long) delay);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // Scroll changes while idle are not reported; onScrolled's flag is true only while the
        // finger is on the view.
        if (this.listener != null && this.scrollState != 0) {
            this.listener.onScrolled(x, this.scrollState == 1);
        }
        // Each scroll step while settling pushes the settle callback back, so onSettled fires 100
        // ms after the last movement.
        if (this.scrollState == 2) {
            cancelSettle();
            postSettle();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This view is its own touch listener, so scrolling is driven here by calling
        // super.onTouchEvent and returning its result.
        boolean handled = super.onTouchEvent(event);
        // Masks off the pointer index; ACTION_DOWN and ACTION_MOVE both mark the scroll as user
        // driven.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                cancelSettle();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            // Up, cancel and second-pointer actions all start the settle phase.
            default:
                cancelSettle();
                this.scrollState = 2;
                postSettle();
                return handled;
        }
        this.scrollState = 1;
        return handled;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only the horizontal limit is replaced; the vertical one is passed through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, this.maxOverScroll, maxOverScrollY, isTouchEvent);
    }
}
