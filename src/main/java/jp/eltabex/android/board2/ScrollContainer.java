/*
 * A horizontal TouchScrollView whose single child is a LinearLayout, content, that fills it;
 * callers add their views to content.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.widget.LinearLayout;

public final class ScrollContainer extends TouchScrollView {
    private HostListener listener2 = null;
    public LinearLayout content = null;

    public interface HostListener {
    }

    public ScrollContainer(Context context) {
        super(context, (byte) 0);
        this.content = new LinearLayout(context);
        this.content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // A HorizontalScrollView holds one direct child, so everything else goes inside content.
        ViewUtils.addViewSafely(this, this.content);
    }
}
