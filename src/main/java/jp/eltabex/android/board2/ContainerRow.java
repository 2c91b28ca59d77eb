/*
 * A LinearLayout subclass whose performClick override only delegates to the superclass.
 */
package jp.eltabex.android.board2;

import android.content.Context;
import android.widget.LinearLayout;

public final class ContainerRow extends LinearLayout {

	public ContainerRow(final Context context) {
		super(context);
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
