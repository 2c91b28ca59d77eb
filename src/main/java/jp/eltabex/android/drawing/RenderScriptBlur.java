/*
 * Blurs and resizes image data with the RenderScript intrinsics, converting between bitmaps, byte
 * arrays, ImageBuffer and Allocations. One RenderScript context is created lazily by
 * getRenderScript and shared by the public entry points until release destroys it. Blurring goes
 * through blurAllocation: it copies the input for a non-positive radius, blurs directly up to
 * radius 24, and otherwise shrinks, blurs at 24 and scales back up. Resizing runs bicubic
 * ScriptIntrinsicResize on RGBA data at four bytes per pixel, and readAllocation copies each
 * result into a fresh array on the target buffer.
 */
package jp.eltabex.android.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;
import android.renderscript.Type;

import jp.eltabex.android.imaging.ImageOps;

/** 画像をぼかすクラス. */
public final class RenderScriptBlur {
	private static ScriptIntrinsicResize resizer;
	private static ScriptIntrinsicBlur u8Blur;
	private static ScriptIntrinsicBlur rgbaBlur;
	private static RenderScript renderScript;

	public static ScriptIntrinsicBlur createU8Blur(RenderScript rs) {
		return ScriptIntrinsicBlur.create(rs, Element.U8(rs));
	}

	public static ScriptIntrinsicBlur createRgbaBlur(RenderScript rs) {
		return ScriptIntrinsicBlur.create(rs, Element.RGBA_8888(rs));
	}

	public static ScriptIntrinsicResize createResizer(RenderScript rs) {
		return ScriptIntrinsicResize.create(rs);
	}

	/**
	 * Allocation で指定されたメモリ領域をぼかして別の領域に格納する.
	 * @param rs RenderScript の実体
	 * @param allocation ぼかすイメージが格納されたメモリ領域
	 * @param width 画素単位のイメージの幅
	 * @param height 画素単位のイメージの高さ
	 * @param radius ぼかしの半径
	 * @param typed ビット数(Element)
	 * @return ぼかし結果を格納したメモリ領域
	 */
	public static android.renderscript.Allocation blurAllocation(RenderScript rs, Allocation allocation, int width, int height,
																												float radius, Element typed) {
		// Builds a new resize script and a new blur script, both bound to rs, on each call and
		// delegates to the full overload.
		return blurAllocation(rs, ScriptIntrinsicResize.create(rs), ScriptIntrinsicBlur.create(rs, typed), allocation, width, height, radius,
													typed);
	}

	public static android.renderscript.Allocation createAllocation(RenderScript rs, Element elem, int width, int height) {
		// elem=Element.U8(rs)  1画素(pixelAllocation)=1byte
		// elem=Element.RGBA_8888(rs)  1画素(pixelAllocation)=4byte R8bit, G8bit, B8bit, A8bit
		android.renderscript.Allocation allocation;
		// X is the width and Y is the height, so byte arrays passed to copyFrom or copyTo must
		// hold width × height elements of elem.
		Type typ = new Type.Builder(rs, elem).setX(width).setY(height).create();
		allocation = Allocation.createTyped(rs, typ, Allocation.USAGE_SCRIPT);
		return allocation;
	}

	/**
	 * Allocation で指定されたメモリ領域をぼかして別の領域に格納する.
	 * @param rs RenderScript の実体
	 * @param blurrer ぼかし処理を実行するオブジェクト
	 * @param allocation ぼかすイメージが格納されたメモリ領域
	 * @param width 画素単位のイメージの幅
	 * @param height 画素単位のイメージの高さ
	 * @param radius ぼかしの半径
	 * @param typed ビット数(Element)
	 * @return ぼかし結果を格納したメモリ領域
	 */
	public static android.renderscript.Allocation blurAllocation(RenderScript rs, ScriptIntrinsicResize resizer, ScriptIntrinsicBlur blurrer,
																												Allocation allocation, int width, int height,
																												float radius, Element typed) {
		// The returned Allocation has the input's type and a copy of its data, so the result is a
		// separate Allocation even when nothing is blurred.
		if (radius <= 0) {
			// ぼかし処理をしない場合、結果は同じ
			// 元画像のコピーの allocation で返す
			Allocation ret = Allocation.createTyped(rs, allocation.getType(), Allocation.USAGE_SCRIPT);
			ret.copyFrom(allocation);
			return ret;
		}

		// 半径が上限を超える場合は縮小してからぼかし、元のサイズに戻す
		float maxBlurRadius = 24;
		// 24 stays under ScriptIntrinsicBlur's limit of 25. Radius 48 gives scaleFactor 2, so a
		// 100 × 60 image is shrunk to 50 × 30, blurred at 24 and enlarged back to 100 × 60.
		float scaleFactor = radius / maxBlurRadius;
		boolean shrinkBlurReshape = scaleFactor > 1.0f;
		// ぼかし結果の Allocation を生成
		Allocation ret = createAllocation(rs, typed, width, height);
		if (shrinkBlurReshape) {
			if (resizer == null) {
				resizer = ScriptIntrinsicResize.create(rs);
			}
			// Sizes are rounded up and then clamped to at least 1. For example, width 5 at
			// scaleFactor 10 gives ceil(0.5) = 1.
			int subsampledWidth = (int)Math.ceil(width / scaleFactor);
			int subsampledHeight = (int)Math.ceil(height / scaleFactor);
			// validate dimensions
			if (subsampledWidth <= 0) {
				subsampledWidth = 1;
			}
			if (subsampledHeight <= 0) {
				subsampledHeight = 1;
			}
			// ぼかし前の Allocation を生成
			Allocation subsampled = createAllocation(rs, typed, subsampledWidth, subsampledHeight);
			// ぼかし結果の Allocation を生成
			Allocation subsampledBlurred = createAllocation(rs, typed, subsampledWidth, subsampledHeight);

			// 画像のリサイズを行う
			resizer.setInput(allocation);
			// The resizer writes from whatever was last passed to setInput, so setInput must
			// precede each forEach_bicubic. Here it shrinks into subsampled, and later it enlarges
			// into ret.
			resizer.forEach_bicubic(subsampled);
			// 縮小した画像をぼかす(半径は固定)
			blurrer.setRadius(maxBlurRadius);
			blurrer.setInput(subsampled);
			blurrer.forEach(subsampledBlurred);
			// リサイズ画像を書き戻す
			resizer.setInput(subsampledBlurred);
			resizer.forEach_bicubic(ret);
		} else {
			// ぼかしを適用
			blurrer.setRadius(radius);
			// Within the limit, the blur writes straight into ret at the requested radius.
			blurrer.setInput(allocation);
			blurrer.forEach(ret);
		}
		return ret;
	}

	/**
	 * Later calls ignore context and return the cached instance until release clears it.
	 */
	public static android.renderscript.RenderScript getRenderScript(Context context) {
		if (renderScript != null) {
			return renderScript;
		}
		renderScript = RenderScript.create(context);
		return renderScript;
	}

	/**
	 * This destroys the context and drops the references. The next getRenderScript call creates a new context.
	 */
	public static void release() {
		if (renderScript != null) {
			renderScript.destroy();
			renderScript=null;
		}
		if (resizer != null) {
			resizer=null;
		}
		if (u8Blur != null) {
			u8Blur=null;
		}
		if (rgbaBlur != null) {
			rgbaBlur=null;
		}
	}


	public static void blurBitmap(Context context, Bitmap bitmap, int width, int height, float radiusPixels) {
		android.renderscript.RenderScript rs = getRenderScript(context);
		// width and height size the output Allocation, and copyTo writes its contents back into
		// the same bitmap.
		android.renderscript.Allocation allocation = android.renderscript.Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE, android.renderscript.Allocation.USAGE_SCRIPT);
		android.renderscript.Allocation blured = blurAllocation(rs, allocation, width, height, radiusPixels, android.renderscript.Element.RGBA_8888(rs));
		blured.copyTo(bitmap);
	}

	public static void blurBitmapToBytes(Context context, byte[] dest, Bitmap srcBitmap, int width, int height, float radiusPixels, boolean isAlpha8) {
		android.renderscript.RenderScript rs = getRenderScript(context);
		android.renderscript.Allocation allocation = android.renderscript.Allocation.createFromBitmap(rs, srcBitmap, Allocation.MipmapControl.MIPMAP_NONE, android.renderscript.Allocation.USAGE_SCRIPT);
		// The result is blurred as U8 and read back as width × height single bytes. They then go
		// to ImageOps.copyAlpha8 when isAlpha8 is set, and to ImageOps.copyBytesToPixels
		// otherwise.
		android.renderscript.Allocation blured = blurAllocation(rs, allocation, width, height, radiusPixels, android.renderscript.Element.U8(rs));
		byte[] bytesBlured = new byte[width*height];
		blured.copyTo(bytesBlured);
		if (isAlpha8) {
			ImageOps.copyAlpha8(dest, bytesBlured, width, height);
		} else {
			ImageOps.copyBytesToPixels(dest, bytesBlured, width, height);
		}
	}

	public static void blurBytes(Context c, byte[] dest, byte[] bytes, int width, int height, float radiusPixels, boolean isAlpha8) {
		android.renderscript.RenderScript rs = getRenderScript(c);
		// bytes must hold width × height single-byte samples. The blurred result is read back at
		// that size and handed to ImageOps as in blurBitmapToBytes.
		android.renderscript.Allocation allocation = createAllocation(rs, android.renderscript.Element.U8(rs), width, height);
		allocation.copyFrom(bytes);
		android.renderscript.Allocation blured = blurAllocation(rs, allocation, width, height, radiusPixels, android.renderscript.Element.U8(rs));
		byte[] bytesBlured = new byte[width*height];
		blured.copyTo(bytesBlured);
		if (isAlpha8) {
			ImageOps.copyAlpha8(dest, bytesBlured, width, height);
		} else {
			ImageOps.copyBytesToPixels(dest, bytesBlured, width, height);
		}
	}

	public static void resizeBuffer(Context context, ImageBuffer output, ImageBuffer input) {
		// Equal sizes skip RenderScript and copy the whole buffer, scale included, via copyFrom.
		if (output.width == input.width && output.height == input.height) {
			output.copyFrom(input);
			return;
		}
		// Both buffers are treated as RGBA at four bytes per pixel. The result goes into output's
		// existing array, which copyTo requires to hold outWidth × outHeight × 4 bytes.
		byte[] outBytes = output.pixels;
		int outWidth = output.width;
		int outHeight = output.height;
		byte[] inBytes = input.pixels;
		int inWidth = input.width;
		int inHeight = input.height;
		android.renderscript.RenderScript rs = getRenderScript(context);
		ScriptIntrinsicResize resizer = createResizer(rs);
		android.renderscript.Element elem = android.renderscript.Element.RGBA_8888(rs);
		// A zero or negative target size becomes 1 for the Allocation only; the output array keeps
		// its length.
		if (outWidth <= 0) {
			outWidth = 1;
		}
		if (outHeight <= 0) {
			outHeight = 1;
		}
		android.renderscript.Allocation allocationIn = createAllocation(rs, elem, inWidth, inHeight);
		android.renderscript.Allocation allocationOut = createAllocation(rs, elem, outWidth, outHeight);
		allocationIn.copyFrom(inBytes);
		resizer.setInput(allocationIn);
		resizer.forEach_bicubic(allocationOut);
		allocationOut.copyTo(outBytes);
	}

	public static void resizeAll(Context context, ImageBuffer resource, ImageBuffer[] outputs) {
		ImageBuffer inBuffer = resource;
		byte[] inBytes = inBuffer.pixels;
		int inWidth = inBuffer.width;
		int inHeight = inBuffer.height;
		android.renderscript.RenderScript rs = getRenderScript(context);
		ScriptIntrinsicResize resizer = createResizer(rs);
		android.renderscript.Allocation allocationIn = createAllocation(rs, android.renderscript.Element.RGBA_8888(rs), inWidth, inHeight);
		allocationIn.copyFrom(inBytes);
		resizer.setInput(allocationIn);
		android.renderscript.Allocation dataOut = null;
		// Each output after the first is resized from the previous output rather than from
		// resource, for example 1024 → 512 → 256. Every outBuffer receives a new pixel array from
		// readAllocation.
		for (ImageBuffer outBuffer: outputs) {
			int outWidth = outBuffer.width;
			int outHeight = outBuffer.height;
			dataOut = createAllocation(rs, android.renderscript.Element.RGBA_8888(rs), outWidth, outHeight);
			resizer.forEach_bicubic(dataOut);
			readAllocation(outBuffer, dataOut, outBuffer.width, outBuffer.height, 4);
			// set input to output (for continous resizing)
			resizer.setInput(dataOut);
		}
	}

	public static void resizeFirst(Context context, ImageBuffer buffer, ImageBuffer[] outputs) {
		android.renderscript.RenderScript rs = getRenderScript(context);
		ScriptIntrinsicResize resizer = createResizer(rs);
		android.renderscript.Allocation dataIn = createAllocation(rs, android.renderscript.Element.RGBA_8888(rs), buffer.width, buffer.height);
		dataIn.copyFrom(buffer.pixels);
		resizer.setInput(dataIn);
		// first
		for (int i = 0; i<=0; i++) {
			// Only outputs[0] is produced, so outputs needs at least one element.
			ImageBuffer dst = outputs[i];
			android.renderscript.Allocation dataOut = createAllocation(rs, android.renderscript.Element.RGBA_8888(rs), dst.width, dst.height);
			resizer.forEach_bicubic(dataOut);
			readAllocation(dst, dataOut, dst.width, dst.height, 4);
		}
	}

	public static void readAllocation(ImageBuffer result, Allocation remoteBuffer, int width, int height, int bytesAtPixel) {
		// Replaces result's array with a new width × height × bytesAtPixel array holding the
		// Allocation's data. scale is left as it was.
		int size = width*height*bytesAtPixel;
		byte[] localBuffer = null;
		try {
			localBuffer = new byte[size];
		} catch (OutOfMemoryError e) {
			localBuffer = new byte[size];
		}
		remoteBuffer.copyTo(localBuffer);
		result.width = width;
		result.height = height;
		result.byteCount = size;
		result.pixels = localBuffer;
	}
}
