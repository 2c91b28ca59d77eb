/*
 * Holds five ARGB color ints with opaque defaults; copy builds a new instance and fills it through
 * copyTo.
 */
package jp.eltabex.android.board2;

public final class ColorScheme {

	public int backgroundColor = 0xFF000000;
	public int textColor = 0xFFFFFFFF;
	public int borderColor = 0xFFFFFFFF;
	public int accentColor = 0xFF007AFF;
	public int hintColor = 0xFFFFFFFF;

	public ColorScheme copy() {
		ColorScheme cs = new ColorScheme();
		copyTo(cs);
		return cs;
	}

	/**
	 * Overwrites all five fields of cs, so cs must be non-null.
	 */
	public void copyTo(ColorScheme cs) {
		cs.backgroundColor = backgroundColor;
		cs.textColor = textColor;
		cs.borderColor = borderColor;
		cs.accentColor = accentColor;
		cs.hintColor = hintColor;
	}

}
