/*
 * A FrameLayout that carries a public content view reference, null by default; performClick only
 * delegates to the superclass.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public final class ContentFrame extends FrameLayout {

	public View content = null;

	public ContentFrame(final Context context) {
		super(context);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
