/*
 * Computes the pixel sizes an image gets at several tiers, and the frame geometry on screen.
 * applySizeRule has to run first, because it sets the limits that fitToSize reads. fitToSize then
 * fits an input width and height against those limits and stores the fit sizes and width ratios.
 * updateZoom and the snapshot methods read those results. layoutFrame stands apart and rebuilds
 * the frame from a view size and AppConfig heights.
 */
package jp.eltabex.android.settings;

import android.graphics.Point;
import android.graphics.PointF;
import jp.eltabex.android.AppConfig;
import jp.eltabex.android.crop.PathPoints;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.util.MathUtils;

/**
 * 画像サイズ を保持します。
 */
public final class ImageSizer {
	public int widthOriginal;
	public int heightOriginal;
	/**
	 * In fitToSize, sizeLarge bounds fitSizeMedium, sizeMedium bounds fitSizeSmall and gridCount
	 * bounds fitSizeGrid; gridRemainder / gridCount is the ratio that shrinks fitSizeGrid into
	 * gridSize.
	 */
	public int sizeLarge;
	public int sizeMedium;
	public int gridCount;
	public int gridRemainder;
	public int sizeSmall;
	public Point fitSizeLarge;
	public Point fitSizeMedium;
	public Point fitSizeSmall;
	public Point fitSizeGrid;
	public Point gridSize;
	public float scaleLarge;
	public float scaleMedium;
	public float scaleGrid;
	public float scaleSmall;
	public float scaleMin;
	public float scaleMinGrid;
	public float zoom;
	public float zoomFactor;
	public final PathPoints frame;
	public final float touchRadius;
	public float touchScale;
	public final PointF touchCenter;

	public ImageSizer() {
		this.widthOriginal = 0;
		this.heightOriginal = 0;
		this.sizeLarge = 0;
		this.sizeMedium = 0;
		this.gridCount = 0;
		this.gridRemainder = 0;
		this.sizeSmall = 0;
		this.fitSizeLarge = new Point();
		this.fitSizeMedium = new Point();
		this.fitSizeSmall = new Point();
		this.fitSizeGrid = new Point();
		this.gridSize = new Point();
		this.scaleLarge = 0.0F;
		this.scaleMedium = 0.0F;
		this.scaleGrid = 0.0F;
		this.scaleSmall = 0.0F;
		this.scaleMin = 0.0F;
		this.scaleMinGrid = 0.0F;
		this.zoom = 1.0F;
		this.zoomFactor = 0.0F;
		this.frame = new PathPoints();
		this.touchRadius = 20.0F;
		this.touchScale = 0.0F;
		this.touchCenter = new PointF();
	}

	/**
	 * When either side exceeds maxSize, the size shrinks so the longer side equals maxSize;
	 * otherwise, when the longer side is below minSize, it grows so the longer side equals
	 * minSize; otherwise it is kept, then floored. Because the maxSize test runs first, it wins
	 * when both limits apply, and a minSize of -1 disables growing. For example, 4000x3000 with
	 * maxSize 2000 scales by 0.5 to 2000x1500.
	 */
	private static Point fitWithin(int width, int height, int maxSize, int minSize) {
		PointF fit;
		final int maxDim = Math.max(width, height);
		if (width > maxSize || height > maxSize) {
			fit = ImageSizer.scaleToFit(width, height, maxSize);
		} else if (maxDim < minSize) {
			fit = ImageSizer.scaleToFit(width, height, minSize);
		} else {
			fit = new PointF(width, height);
		}

		return new Point((int)Math.floor(fit.x), (int)Math.floor(fit.y));
	}

	private static Point fitWithinSized(int width, int height, int maxSize, int minSize, int extraSize) {
		return ImageSizer.fitWithinSizedAdjusted(width, height, maxSize, minSize, extraSize);
	}

	private static PointF scaleToFit(float width, float height, float target) {
		final float factor = ImageSizer.scaleFactor(width, height, target);
		return new PointF(width * factor, height * factor);
	}

	/**
	 * The width is the divisor only when it is strictly larger, so a square divides by its height.
	 */
	private static float scaleFactor(float width, float height, float target) {
		float factor = 0.0F;
		if (width > height) {
			factor = MathUtils.safeDivide(target, width);
		} else {
			factor = MathUtils.safeDivide(target, height);
		}

		return factor;
	}

	/**
	 * When the fitted shorter side is at least 2 below maxSize, margin is half that gap and the
	 * longer side is scaled to longer + margin, with the shorter side following. The scaled size
	 * replaces the fit only when both fitted sides are below extraSize. For example, 5120x2560
	 * with maxSize 1280 fits to 1280x640, then margin 320 gives scale 1.25 and 1600x800 for
	 * extraSize 4096, but 1280x640 stays for extraSize 1000.
	 */
	private static Point fitWithinSizedAdjusted(int width, int height, int maxSize, int minSize, int extraSize) {
		final Point fit = ImageSizer.fitWithin(width, height, maxSize, minSize);
		final int margin = (int)((maxSize - Math.min(fit.x, fit.y)) * 0.5F);
		if (margin > 0) {
			float scale;
			if (fit.x > fit.y) {
				scale = (float)(fit.x + margin) / fit.x;
			} else {
				scale = (float)(fit.y + margin) / fit.y;
			}

			final int scaledX = (int)(fit.x * scale);
			final int scaledY = (int)(fit.y * scale);
			// From fitToSize, extraSize never exceeds the longer input side, so a fit that
			// fitWithin kept or grew always reaches it; only a shrunk fit gets enlarged.
			if (fit.x >= extraSize || fit.y >= extraSize) {
			} else {
				fit.x = scaledX;
				fit.y = scaledY;
			}
		}

		return fit;
	}

	private void fillSnapshot(ImageBuffer dest) {
		dest.width = this.fitSizeSmall.x;
		dest.height = this.fitSizeSmall.y;
		dest.scale = this.scaleMedium;
	}

	private void fillFitGridSnapshot(ImageBuffer dest) {
		dest.width = this.fitSizeGrid.x;
		dest.height = this.fitSizeGrid.y;
		dest.scale = this.scaleGrid;
	}

	private void fillGridSnapshot(ImageBuffer dest) {
		dest.width = this.gridSize.x;
		dest.height = this.gridSize.y;
		dest.scale = this.scaleSmall;
	}

	/**
	 * Returns a new buffer sized to fitSizeSmall with scaleMedium, so its width times the scale
	 * comes back to about fitSizeMedium.x.
	 */
	public final ImageBuffer toSnapshot() {
		ImageBuffer result = null;

		result = new ImageBuffer();
		this.fillSnapshot(result);
		return result;
	}

	/**
	 * Fresh PointF objects are allocated on each call, so points taken earlier keep their values.
	 * anchor is the view size less the header height, and endPoint and controlPoint2 are half of
	 * anchor. controlPoint1 is anchor minus the touchRadius inset, and on y also minus the bottom
	 * margin.
	 */
	public final void layoutFrame(float width, float height) {
		final int chromeHeight = AppConfig.getFooterHeight() + AppConfig.getToolbarHeight();
		final float top = height - AppConfig.getHeaderHeight();
		AppConfig.getHeaderMargin();
		this.frame.anchor = new PointF(width, top);
		this.frame.startPoint = new PointF(this.touchRadius, this.touchRadius);
		this.frame.endPoint = new PointF(this.frame.anchor.x * 0.5F, this.frame.anchor.y * 0.5F);
		this.frame.controlPoint1 = new PointF(this.frame.anchor.x, this.frame.anchor.y);
		this.frame.controlPoint1.x -= this.frame.startPoint.x;
		this.frame.controlPoint1.y -= this.frame.startPoint.y;
		this.frame.controlPoint1.y -= AppConfig.getBottomMargin();
		this.frame.controlPoint2 = new PointF(this.frame.endPoint.x, this.frame.endPoint.y);
		this.frame.corner = new PointF(width, height);
		final float headerHeight = AppConfig.getHeaderHeight();
		final float headerBottom = AppConfig.getTopMargin() + headerHeight;
		AppConfig.getHeaderMargin();
		// For example, height 1920 with top margin 50, header 100, footer 120 and toolbar 80
		// leaves 1570, so handle.y is 785 + 50 = 835.
		final float adjustedHeight = this.frame.corner.y - (headerBottom + chromeHeight);
		this.frame.handle = new PointF(this.frame.corner.x * 0.5F, adjustedHeight * 0.5F + AppConfig.getTopMargin());
	}

	/**
	 * When fitSizeMedium is narrower than tall, twice the view width is divided by its width;
	 * otherwise twice the view height is divided by its height. For example, a 1600x800 fit with
	 * height 2000 gives 4000 / 800 = 5. The division is in float, so the constructor's (0,0)
	 * yields infinity or NaN rather than an exception.
	 */
	public final void updateZoom(int width, int height) {
		if (this.fitSizeMedium.x < this.fitSizeMedium.y) {
			this.zoomFactor = width * 2.0F / this.fitSizeMedium.x;
		} else {
			this.zoomFactor = height * 2.0F / this.fitSizeMedium.y;
		}
	}

	/**
	 * sizeCap, the longer side clamped to maxSize, is the extraSize for every tier. fitSizeLarge
	 * can only shrink, down to heightOriginal. The medium and small tiers grow a longer side under
	 * 1024 up to 1024, and the grid tier up to 512.
	 */
	public final void fitToSize(int width, int height, int maxSize) {
		int sizeCap = Math.max(width, height);
		if (sizeCap > maxSize) {
			sizeCap = maxSize;
		}

		this.fitSizeLarge = ImageSizer.fitWithin(width, height, this.heightOriginal, -1);
		this.fitSizeMedium = ImageSizer.fitWithinSized(width, height, this.sizeLarge, 1024, sizeCap);
		this.fitSizeSmall = ImageSizer.fitWithinSized(width, height, this.sizeMedium, 1024, sizeCap);
		this.fitSizeGrid = ImageSizer.fitWithinSized(width, height, this.gridCount, 512, sizeCap);
		// With the 512 and 256 limits the ratio is 0.5, so a 1024x512 grid fit gives 512x256.
		if (this.gridCount > 0) {
			final float ratio = this.gridRemainder / (float)this.gridCount;
			this.gridSize = new Point(MathUtils.round(this.fitSizeGrid.x * ratio), MathUtils.round(this.fitSizeGrid.y * ratio));
		} else {
			this.gridSize = ImageSizer.fitWithinSized(width, height, this.gridRemainder, 512, sizeCap);
		}

		this.scaleLarge = 1.0F;
		// Each scale is fitSizeMedium.x divided by a smaller tier's width, plus 0.0001; being
		// float division, a zero width gives infinity or NaN.
		this.scaleMedium = this.fitSizeMedium.x / (float)this.fitSizeSmall.x + 0.0001F;
		this.scaleGrid = this.fitSizeMedium.x / (float)this.fitSizeGrid.x + 0.0001F;
		this.scaleSmall = this.fitSizeMedium.x / (float)this.gridSize.x + 0.0001F;
		this.scaleMin = MathUtils.safeDivide(this.scaleMedium, this.scaleGrid);
		this.scaleMinGrid = MathUtils.safeDivide(this.scaleMedium, this.scaleSmall);
	}

	/**
	 * A heapSize above 1,500,000,000 picks the larger presets. Any requested value up to 2048,
	 * including 0 and negatives, then overwrites all six limits, so heapSize stops mattering.
	 * heightOriginal becomes requested, sizeMedium, sizeLarge and sizeSmall its floored half,
	 * gridCount its floored quarter and gridRemainder its floored eighth; for example, 1001 gives
	 * 1001, 500, 250 and 125.
	 */
	public final void applySizeRule(long heapSize, int requested, int mode) {
		switch (mode) {
			case 2: {
				if (heapSize > 1500000000L) {
					this.heightOriginal = 3264;
					this.sizeMedium = 1632;
					this.gridCount = 816;
					this.gridRemainder = 408;
					this.sizeLarge = 1632;
				} else {
					this.heightOriginal = 2560;
					this.sizeMedium = 1280;
					this.gridCount = 512;
					this.gridRemainder = 256;
					this.sizeLarge = 1280;
				}

				this.sizeSmall = 1080;
				if (requested > 2048) {
				} else {
					// Exactly 2048 is first swapped for a mode-specific size: 1920 here, 1280 in
					// mode 1 (giving 1280, 640, 320, 160) and 960 otherwise.
					if (requested == 2048) {
						requested = 1920;
					}

					this.heightOriginal = requested;
					this.sizeMedium = (int)Math.floor(0.5F * requested);
					this.gridCount = (int)Math.floor(0.25F * requested);
					this.gridRemainder = (int)Math.floor(0.125F * requested);
					this.sizeLarge = this.sizeMedium;
					this.sizeSmall = this.sizeMedium;
				}
				break;
			}
			case 1: {
				if (heapSize > 1500000000L) {
					this.heightOriginal = 1920;
					this.sizeMedium = 1280;
					this.gridCount = 540;
					this.gridRemainder = 408;
					this.sizeLarge = 1280;
					this.sizeSmall = 960;
				} else {
					this.heightOriginal = 1920;
					this.sizeMedium = 960;
					this.gridCount = 512;
					this.gridRemainder = 256;
					this.sizeLarge = 1280;
					this.sizeSmall = 720;
				}

				if (requested > 2048) {
				} else {
					if (requested == 2048) {
						requested = 1280;
					}

					this.heightOriginal = requested;
					this.sizeMedium = (int)Math.floor(0.5F * requested);
					this.gridCount = (int)Math.floor(0.25F * requested);
					this.gridRemainder = (int)Math.floor(0.125F * requested);
					this.sizeLarge = this.sizeMedium;
					this.sizeSmall = this.sizeMedium;
				}
				break;
			}
			default: {
				this.heightOriginal = 1280;
				this.sizeMedium = 960;
				if (heapSize > 1500000000L) {
					this.gridCount = 540;
					this.gridRemainder = 408;
				} else {
					this.gridCount = 512;
					this.gridRemainder = 256;
				}

				this.sizeLarge = 1280;
				this.sizeSmall = 720;
				if (requested > 2048) {
				} else {
					if (requested == 2048) {
						requested = 960;
					}

					this.heightOriginal = requested;
					this.sizeMedium = (int)Math.floor(0.5F * requested);
					this.gridCount = (int)Math.floor(0.25F * requested);
					this.gridRemainder = (int)Math.floor(0.125F * requested);
					this.sizeLarge = this.sizeMedium;
					this.sizeSmall = this.sizeMedium;
				}
				break;
			}
		}
	}

	public final ImageBuffer toLargeSnapshot() {
		ImageBuffer result = null;

		result = new ImageBuffer();
		this.fillFitGridSnapshot(result);
		return result;
	}

	/**
	 * Same pattern as toSnapshot, for gridSize with scaleSmall.
	 */
	public final ImageBuffer toSmallSnapshot() {
		ImageBuffer result = null;

		result = new ImageBuffer();
		this.fillGridSnapshot(result);
		return result;
	}
}
