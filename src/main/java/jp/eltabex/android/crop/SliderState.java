/*
 * Keeps size progress within minProgress to maxProgress and offset within 0 to maxOffset, with
 * limits set by configure.
 */
package jp.eltabex.android.crop;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.util.MathUtils;

/**
 * Slider state
 */
public final class SliderState {
	public int maxOffset = 200, maxProgress = 64, minProgress = 16, mode = 0;
	public int progress = 0, offset = 0;
	
	public SliderState() { reset(); }
	
	public void reset() { mode = 3; progress = 100; offset = 0; }

	/**
	 * Progress limit is 48 dp scaled by targetWidth over 320 dp, never below 48 dp: a width of 640
	 * dp gives 96 dp.
	 */
	public void configure(float targetWidth) {
		float progressScale = (float) AppConfig.dpToPx(24) * 2.0f;
		float scaled = progressScale * (targetWidth / (float) AppConfig.dpToPx(320));
		if (progressScale > scaled) scaled = progressScale;
		float maxOff = AppConfig.dragScale();
		maxProgress = scaled <= 0 ? 64 : (int) scaled;
		minProgress = 16;
		maxOffset = maxOff <= 0 ? 200 : (int) maxOff;
		progress = (int) scaled;
		offset = 0;
	}
	
	/**
	 * Out-of-range values are clamped, not rejected.
	 */
	public void setProgress(int val) {
		this.progress = val;
		if (val < minProgress) { this.progress = minProgress; return; }
		if (val > maxProgress) { this.progress = maxProgress; return; }
	}
	
	/**
	 * Values that MathUtils.isInRange rejects for 4 fall back to 3.
	 */
	public void setMode(int val) {
		this.mode = val;
		if (MathUtils.isInRange(val, 4)) return;
		this.mode = 3;
	}

	public void setOffset(int val) {
		this.offset = val;
		if (val < 0) { this.offset = 0; return; }
		if (val > maxOffset) { this.offset = maxOffset; return; }
	}
}
