/*
 * Holds raw image bytes with width, height, byte count and a scale value, and moves pixel data
 * between instances. Storage either comes from allocate, which sizes a new array as width × height
 * × channels, or is attached as-is through assign and copyShallow. copyFrom and copyDataFrom copy
 * the bytes, and copyDataFrom only copies into a buffer of the same shape. isValid reports whether
 * both dimensions are positive and an array is present.
 */
package jp.eltabex.android.drawing;

import jp.eltabex.android.util.ArrayUtils;

/**
 * 画像処理用のバッファクラス
 */
public final class ImageBuffer  {
	public int width;
	public int height;
	public int byteCount; // width*height*(1 pixel byteCount)
	public float scale;
	public byte[] pixels; // byteCount = count * ((bits per channel)/8) * channels
	// alpha8 channels = 1, rgba channels = 4

	public ImageBuffer() {
		reset();
	}

	/** 解放 */
	private void clearData() {
		width = 0;
		height = 0;
		byteCount = 0;
		pixels = null;
	}

	/** リセット */
	public void reset() {
		width = 0;
		height = 0;
		byteCount = 0;
		scale = 0;
		pixels = null;
	}

	/** メモリ確保 */
	public void allocate(int width, int height, int channels) {
		clearData();
		if (width <= 0 || height <= 0 || channels <= 0) return;
		this.width = width;
		this.height = height;
		// One byte per channel, so allocate(4, 3, 4) yields 48 bytes. On OutOfMemoryError every
		// field except scale is zeroed again.
		int dataSize = width * height * channels;
		byteCount = dataSize;
		try {
			pixels = new byte[dataSize];
		} catch (OutOfMemoryError e) {
			clearData();
		}
	}

	/** メモリ領域を設定 */
	public void assign(int width, int height, int byteCount, byte[] bytes) {
		this.width = width;
		this.height = height;
		this.byteCount = byteCount;
		this.pixels = bytes;
	}

	public void assignRgba(int width, int height, byte[] bytes) {
		assign(width, height, width * height * 4, bytes);
	}

	/** 値をコピー */
	public boolean copyFrom(ImageBuffer src) {
		try {
			this.width = src.width;
			this.height = src.height;
			this.byteCount = src.byteCount;
			this.scale = src.scale;
			// Fields are overwritten before the copy, so if src.pixels is null the caught
			// exception returns false with src's dimensions already set. The existing array is
			// reused only when its length matches.
			if (pixels == null || pixels.length != src.pixels.length) {
				// メモリ確保
				pixels = new byte[src.pixels.length];
			}
			ArrayUtils.copyBytes(src.pixels, 0, pixels, 0, pixels.length);
		} catch (Exception e) {
			return false;
		} catch (OutOfMemoryError e) {
			return false;
		}
		return true;
	}

	/** 配列の長さを取得 */
	public int getDataLength() {
		if (pixels != null) return pixels.length;
		return 0;
	}

	/** 値をコピー */
	public void copyShallow(ImageBuffer src) {
		// byteCount is taken from the shared array's length, not from src.byteCount, and scale is
		// left unchanged.
		this.width = src.width;
		this.height = src.height;
		this.byteCount = src.getDataLength();
		this.pixels = src.pixels;
	}

	/** 有効な画像か */
	public boolean isValid() {
		return width > 0 && height > 0 && pixels != null;
	}

	/** イメージのデータコピー */
	public boolean copyDataFrom(ImageBuffer src) {
		if (pixels != null && src != null && src.pixels != null && pixels.length == src.pixels.length && width == src.width && height == src.height) {
			ArrayUtils.copyBytes(src.pixels, 0, pixels, 0, pixels.length);
			return true;
		}
		return false;
	}
}
