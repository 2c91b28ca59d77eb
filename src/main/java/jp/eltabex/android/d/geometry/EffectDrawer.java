/*
 * Applies one of nine image effects to an ImageBuffer, chosen by an index that selects a parameter
 * group of an EffectSet. The shape effects scale their geometry by the given factor and paint a
 * white anti-aliased shape into a temporary ALPHA_8 bitmap the size of the source. They hand that
 * mask and the source bytes to RenderScriptBlur.blurBitmapToBytes, then recycle the bitmap. The
 * other cases blur the whole buffer, fill its alpha, or draw a line from a rectangle's centre and
 * optionally invert. Scaling is applied to a fresh object filled by copyTo, not to the caller's
 * group, so the EffectSet keeps its unscaled values.
 */
package jp.eltabex.android.d.geometry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import jp.eltabex.android.drawing.IconDrawer;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.imaging.ByteImageOps;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.util.BitmapUtils;

/**
 * 効果処理を実行する描画クラス。
 */
public final class EffectDrawer
{
	/**
	 * Indices 0 to 8 follow the same order as EffectSet.getParam, and any other index does
	 * nothing. Only cases 0 and 1 read destination; every other case rewrites source.pixels in
	 * place.
	 */
	public static void drawEffect (Context context, int index, EffectSet params, ImageBuffer source, ImageBuffer destination, float scale)
	{
		switch (index)
		{
			case 0:
				// Case 0 multiplies its blur radius by scale, while case 1 passes zoom unscaled.
				drawScaledCopy (context, source, destination, params.outline, scale);
			break;
			case 1:
				drawCopy (context, source, destination, params.stroke);
			break;
			case 2:
				applyMask (source, params.glow);
			break;
			case 3:
				drawOvalEffect (context, source, params.oval, scale);
			break;
			case 4:
				drawCircleEffect (context, source, params.circle, scale);
			break;
			case 5:
				drawRectEffect (context, source, params.rect, scale);
			break;
			case 6:
				applyScaledMask (source, params.mask, scale);
			break;
			case 7:
				applyScaledEffect (source, params.tint, scale);
			break;
			case 8:
				drawFramedEffect (context, source, params.blur, scale);
			break;
		}
	}

	/**
	 * Blurs through a rotated rectangular mask. zoom, the blur radius, is scaled with the
	 * geometry: zoom 20 at scale 0.5 becomes 10. angle is left as stored.
	 */
	private static void drawRectEffect (Context context, ImageBuffer source, ZoomRect params, float scale)
	{
		ZoomRect scaledParams = new ZoomRect();
		params.copyTo (scaledParams);
		scaledParams.zoom *= scale;
		scaledParams.left *= scale;
		scaledParams.top *= scale;
		scaledParams.width *= scale;
		scaledParams.height *= scale;

		RectF shapeRect = new RectF();

		shapeRect.left = scaledParams.left;
		shapeRect.top = scaledParams.top;
		shapeRect.right = scaledParams.left + scaledParams.width;
		shapeRect.bottom = scaledParams.top + scaledParams.height;

		Bitmap bitmap = BitmapUtils.createBitmap (source.width, source.height, Bitmap.Config.ALPHA_8);

		// When the mask bitmap cannot be created, the effect is skipped and source is left
		// untouched.
		if (bitmap == null)
			return;

		Canvas canvas = new Canvas (bitmap);
		// The rotation is about the rectangle's own centre, so the shape turns in place. It must
		// be set before drawPath, because it only affects later drawing.
		canvas.rotate (scaledParams.angle, shapeRect.centerX(), shapeRect.centerY());
		// Flag value 1 is Paint.ANTI_ALIAS_FLAG, so the mask edges get partial alpha.
		Paint paint = new Paint (1);

		paint.setColor (0xffffffff);
		paint.setStyle (Paint.Style.FILL);
		paint.setAntiAlias (true);

		Path clipPath = new Path();

		clipPath.addRect (shapeRect, Path.Direction.CW);
		canvas.drawPath (clipPath, paint);
		// The last argument is true only when mode is 0.
		RenderScriptBlur.blurBitmapToBytes (context, source.pixels, bitmap, source.width, source.height, scaledParams.zoom, scaledParams.mode == 0);
		// Recycling happens after the blur has read the mask; the bitmap must not be touched
		// afterwards.
		BitmapUtils.recycleBitmap (bitmap);
	}

	/**
	 * Works the same way as drawRectEffect, but the outline comes from IconDrawer.addCurveRect.
	 * margin is passed as stored, not multiplied by scale.
	 */
	private static void drawFramedEffect (Context context, ImageBuffer source, ZoomRect params, float scale)
	{
		ZoomRect scaledParams = new ZoomRect();
		params.copyTo (scaledParams);
		scaledParams.zoom *= scale;
		scaledParams.left *= scale;
		scaledParams.top *= scale;
		scaledParams.width *= scale;
		scaledParams.height *= scale;

		RectF shapeRect = new RectF();

		shapeRect.left = scaledParams.left;
		shapeRect.top = scaledParams.top;
		shapeRect.right = scaledParams.left + scaledParams.width;
		shapeRect.bottom = scaledParams.top + scaledParams.height;

		Bitmap bitmap = BitmapUtils.createBitmap (source.width, source.height, Bitmap.Config.ALPHA_8);

		if (bitmap == null)
			return;

		Canvas canvas = new Canvas (bitmap);
		canvas.rotate (scaledParams.angle, shapeRect.centerX(), shapeRect.centerY());
		Paint paint = new Paint (1);

		paint.setColor (0xffffffff);
		paint.setStyle (Paint.Style.FILL);
		paint.setAntiAlias (true);

		Path clipPath = new Path();

		IconDrawer.addCurveRect (clipPath, shapeRect, scaledParams.margin);
		canvas.drawPath (clipPath, paint);
		RenderScriptBlur.blurBitmapToBytes (context, source.pixels, bitmap, source.width, source.height, scaledParams.zoom, scaledParams.mode == 0);
		BitmapUtils.recycleBitmap (bitmap);
	}

	/**
	 * Draws a line through strokeRotated on the scaled rectangle. zoom is not scaled here and
	 * reaches strokeLine as stored.
	 */
	private static void applyScaledEffect (ImageBuffer source, ZoomRect params, float scale)
	{
		ZoomRect scaledParams = new ZoomRect();

		params.copyTo (scaledParams);
		scaledParams.left *= scale;
		scaledParams.top *= scale;
		scaledParams.width *= scale;
		scaledParams.height *= scale;
		strokeRotated (source.pixels, source.width, source.height, scaledParams);

		// Any non-zero mode inverts the whole buffer after the line is drawn, not only the line.
		if (scaledParams.mode != 0)
			ImageOps.invert (source.pixels, source.width, source.height);
	}

	/**
	 * Works like applyScaledEffect, but fills through fillRotated instead of stroking.
	 */
	private static void applyScaledMask (ImageBuffer source, ZoomRect params, float scale)
	{
		ZoomRect scaledParams = new ZoomRect();

		params.copyTo (scaledParams);
		scaledParams.left *= scale;
		scaledParams.top *= scale;
		scaledParams.width *= scale;
		scaledParams.height *= scale;
		fillRotated (source.pixels, source.width, source.height, scaledParams);

		if (scaledParams.mode != 0)
			ImageOps.invert (source.pixels, source.width, source.height);
	}

	/**
	 * When dest is null, the blur target becomes a copy of source, premultiplied in place.
	 */
	private static void drawScaledCopy (Context context, ImageBuffer source, ImageBuffer dest, ZoomRect params, float scale)
	{
		ImageBuffer sourceCopy = new ImageBuffer();

		if (dest == null)
		{
			sourceCopy.copyFrom (source);
			ImageOps.premultiplyInPlace (sourceCopy.pixels, sourceCopy.pixels, sourceCopy.width, sourceCopy.height);
			dest = sourceCopy;
		}

		// Radius example: zoom 8 at scale 0.25 gives 2.
		float blurRadius = params.zoom * scale;

		RenderScriptBlur.blurBytes (context, source.pixels, dest.pixels, source.width, source.height, blurRadius, false);
	}

	private static void drawCopy (Context context, ImageBuffer source, ImageBuffer dest, ZoomRect params)
	{
		ImageBuffer sourceCopy = new ImageBuffer();

		if (dest == null)
		{
			sourceCopy.copyFrom (source);
			ImageOps.premultiplyInPlace (sourceCopy.pixels, sourceCopy.pixels, sourceCopy.width, sourceCopy.height);
			dest = sourceCopy;
		}

		// The radius is params.zoom unscaled, and the final flag is true where case 0 passes
		// false.
		RenderScriptBlur.blurBytes (context, source.pixels, dest.pixels, source.width, source.height, params.zoom, true);
	}

	private static void applyMask (ImageBuffer source, ZoomRect params)
	{
		// Alpha is mapped to a byte by truncation: 0.5 gives 127, because 127.5 is cut down.
		ImageOps.fillAlpha (source.pixels, (int) (params.alpha * 255), source.width, source.height);
	}

	/**
	 * Paints a solid circle at the scaled centre and radius, then blurs with the scaled softness
	 * as radius. For example, radius 40 at scale 2 becomes 80.
	 */
	private static void drawCircleEffect (Context context, ImageBuffer source, CircleEffect params, float scale)
	{
		CircleEffect scaledParams = new CircleEffect();

		params.copyTo (scaledParams);

		scaledParams.softness *= scale;
		scaledParams.radius *= scale;
		scaledParams.centerX *= scale;
		scaledParams.centerY *= scale;

		Bitmap bitmap = BitmapUtils.createBitmap (source.width, source.height, Bitmap.Config.ALPHA_8);

		if (bitmap == null)
			return;

		Canvas canvas = new Canvas (bitmap);
		Paint paint = new Paint (1);

		paint.setColor (0xffffffff);
		paint.setStyle (Paint.Style.FILL);
		paint.setAntiAlias (true);

		canvas.drawCircle (scaledParams.centerX, scaledParams.centerY, scaledParams.radius, paint);
		RenderScriptBlur.blurBitmapToBytes (context, source.pixels, bitmap, source.width, source.height, scaledParams.softness, scaledParams.mode == 0);
		BitmapUtils.recycleBitmap (bitmap);
	}

	/**
	 * Paints a rotated ellipse mask, and strength, scaled like the radii, is the blur amount.
	 */
	private static void drawOvalEffect (Context context, ImageBuffer source, GlowParams params, float scale)
	{
		GlowParams scaledParams = new GlowParams();

		params.copyTo (scaledParams);

		scaledParams.strength *= scale;
		scaledParams.radiusX *= scale;
		scaledParams.radiusY *= scale;
		scaledParams.centerX *= scale;
		scaledParams.centerY *= scale;

		Bitmap bitmap = BitmapUtils.createBitmap (source.width, source.height, Bitmap.Config.ALPHA_8);

		if (bitmap == null)
			return;

		Canvas canvas = new Canvas (bitmap);
		// Rotation is about the ellipse centre, so radiusX and radiusY stay along the rotated
		// axes.
		canvas.rotate (scaledParams.angle, scaledParams.centerX, scaledParams.centerY);
		Paint paint = new Paint (1);

		paint.setColor (0xffffffff);
		paint.setStyle (Paint.Style.FILL);
		paint.setAntiAlias (true);

		Path clipPath = new Path();
		RectF rect = new RectF ();

		// The oval's bounds are the centre plus or minus each radius: centre (100,50) with radii
		// (40,20) gives left 60, top 30, right 140, bottom 70.
		rect.left = scaledParams.centerX - scaledParams.radiusX;
		rect.top = scaledParams.centerY - scaledParams.radiusY;
		rect.right = scaledParams.centerX + scaledParams.radiusX;
		rect.bottom = scaledParams.centerY + scaledParams.radiusY;
		clipPath.addOval (rect, Path.Direction.CW);
		canvas.drawPath (clipPath, paint);
		RenderScriptBlur.blurBitmapToBytes (context, source.pixels, bitmap, source.width, source.height, scaledParams.strength, scaledParams.mode == 0);
		BitmapUtils.recycleBitmap (bitmap);
	}

	/**
	 * 矩形の中心から角度方向へ、矩形の半分の大きさまで線を塗る。
	 */
	private static void fillRotated (byte[] source, int width, int height, ZoomRect params)
	{
		RectF bounds = new RectF ();

		bounds.left = params.left;
		bounds.right = bounds.left + params.width;
		bounds.top = params.top;
		bounds.bottom = bounds.top + params.height;

		// The centre is truncated to int pixels.
		int fromX = (int) bounds.centerX(), fromY = (int) bounds.centerY();
		double radians = Math.toRadians (params.angle);
		// x uses half the width times cos, and y half the height times sin, so the end lies on the
		// ellipse inscribed in the rectangle. For bounds 0,0,100,40 at angle 90 the line runs from
		// (50,20) to (50,40), since 50·cos90° truncates to 0.
		int toX = fromX + (int) (bounds.width() * 0.5f * (float) Math.cos (radians));
		int toY = fromY + (int) (bounds.height() * 0.5f * (float) Math.sin (radians));

		// zoom is passed as stored as fillLine's last argument.
		ByteImageOps.fillLine (source, width, height, fromX, fromY, toX, toY, params.zoom);
	}

	/**
	 * 矩形の中心から角度方向へ、矩形の半分の大きさまで線を描く。
	 */
	private static void strokeRotated (byte[] source, int width, int height, ZoomRect params)
	{
		// Uses the same endpoint geometry as fillRotated, but draws with strokeLine instead of
		// fillLine.
		RectF bounds = new RectF ();

		bounds.left = params.left;
		bounds.right = bounds.left + params.width;
		bounds.top = params.top;
		bounds.bottom = bounds.top + params.height;

		int fromX = (int) bounds.centerX(), fromY = (int) bounds.centerY();
		double radians = Math.toRadians (params.angle);
		int toX = fromX + (int) (bounds.width() * 0.5f * (float) Math.cos (radians));
		int toY = fromY + (int) (bounds.height() * 0.5f * (float) Math.sin (radians));

		ByteImageOps.strokeLine (source, width, height, fromX, fromY, toX, toY, params.zoom);
	}
}
