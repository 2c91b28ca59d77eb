/*
 * Builds RGBA image buffers for a settings preview. It resizes and center-crops a source into a
 * Bitmap, applies one effect chosen by a field's kind, and tiles shape patterns across an image.
 * applyEffect is the central path: it maps fieldId to a kind and may swap in a downscaled working
 * copy. It then runs that kind's RenderScript or native routine into block, scales the result back
 * into buffer, and finally blends with sourceBuffer or forces opaque alpha. Kind 18 goes through
 * drawShapeWithStyle or drawOutlinedShape, both of which call drawShape, and applyEffectWithBlur
 * transforms and resizes its input before calling applyEffect. The remaining methods wrap
 * RenderScript bicubic resizes, channel extraction and rectangle copies between ImageBuffers.
 */
package jp.eltabex.android.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicResize;

import java.util.Arrays;

import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.IconDrawer;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.imaging.ByteImageOps;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.jni.NativeCopy;
import jp.eltabex.android.shape.NativePath;
import jp.eltabex.android.util.ArrayUtils;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.ByteUtils;
import jp.eltabex.android.util.MathUtils;

/**
 * Holds only static methods and declares no fields, so calls share no state here; each method that
 * needs RenderScript fetches it through RenderScriptBlur.getRenderScript with the given Context.
 */
public final class EffectRenderer {

    // ======================== 元画像リサイズ ========================

    public static Bitmap resizeToBitmap(Context context, ImageBuffer source,
            int targetWidth, int targetHeight) {
        // Returns null for any non-positive source or target size, and also when the resize or the
        // destination allocation leaves a buffer invalid; otherwise the result is always a new
        // ARGB_8888 Bitmap of exactly targetWidth by targetHeight.
        if (source.width <= 0 || source.height <= 0
            || targetWidth <= 0 || targetHeight <= 0) {
            return null;
        }

        ImageBuffer scaled = new ImageBuffer();
        float scale;
        // The scale keys on the source's shorter side: a portrait 400x800 source with a 200x200
        // target gets scale 0.5 from the width, giving 200x400; a landscape or square source takes
        // the ratio from the heights instead.
        if (source.width < source.height) {
            scale = (targetWidth) / (float)source.width;
        } else {
            scale = (targetHeight) / (float)source.height;
        }
        // Flooring keeps the scaled size from rounding up past the product, e.g. 333 * 0.6 = 199.8
        // becomes 199.
        scaled.width = (int)Math.floor(source.width * scale);
        scaled.height = (int)Math.floor(source.height * scale);

        // scaled has only its width and height set at this point; resizeFirst is expected to fill
        // its pixels, so the isValid check is what detects a resize that produced nothing.
        RenderScriptBlur.resizeFirst(context, source, new ImageBuffer[]{scaled});
        if (!scaled.isValid()) return null;

        // Four channels per pixel, the same layout the scaled buffer and convertPixels work with.
        ImageBuffer dest = new ImageBuffer();
        dest.allocate(targetWidth, targetHeight, 4);
        if (!dest.isValid()) return null;

        // center crop of the scaled image
        int offsetX = (int)(Math.floor(scaled.width - dest.width) * 0.5d);
        // Example: scaled 200x400 into a 200x200 dest gives offsetX 0 and offsetY 100; an odd
        // difference such as 201 - 200 = 1 halves to 0.5 and truncates to 0, so the extra pixel is
        // dropped from the far side.
        int offsetY = (int)(Math.floor(scaled.height - dest.height) * 0.5d);

        // The two offsets come first, then destination and source arrays, then destination size
        // and source size; copyRectRgba calls the same routine in the same order with a Rect's
        // corner as the offset.
        NativeCopy.h(offsetX, offsetY, dest.pixels,
                scaled.pixels, dest.width, dest.height,
                scaled.width, scaled.height);

        // Bitmap.setPixels takes one packed int per pixel, so the byte buffer is converted into
        // pixelsInt before it can be written to the Bitmap.
        int[] pixelsInt = new int[dest.width * dest.height];
        ImageOps.convertPixels(pixelsInt, dest.pixels, dest.width, dest.height);

        // The stride passed to setPixels equals the bitmap width, so pixelsInt is read as rows
        // with no padding between them.
        Bitmap bitmap = BitmapUtils.createBitmap(dest.width, dest.height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixelsInt, 0, bitmap.getWidth(), 0, 0,
                bitmap.getWidth(), bitmap.getHeight());
        return bitmap;
    }

    // ======================== エフェクト合成 ========================

    public static void applyEffect(Context context,
            int fieldId,
            ImageBuffer buffer,
            ImageBuffer source,
            ImageBuffer sourceBuffer,
            LayerStack layerStack,
            PieceResult piece,
            float scaleMax,
            float displayScale,
            float previewScale,
            float opacity,
            int screenWidth,
            int screenHeight,
            int darken) {

        // Writes one field's effect into buffer, reading pixels from source, with sourceBuffer as
        // an optional layer blended on top and darken == 1 forcing full alpha when no same-size
        // blend happens. block and source_ start as buffer and source, and every effect below
        // writes into block and reads source_, so swapping in the downscaled pair is enough to
        // move the whole effect onto the small copy.
        ImageBuffer block = buffer;
        ImageBuffer source_ = source;
        // Kinds 0 to 6 and 14 to 18 have branches in the second switch; any other kind writes
        // nothing into buffer before the final blend step.
        int fieldKind = ToolTypes.getFieldKind(fieldId);

        // blurMax is the kind's main layer measure divided by a ToolValues reference value and is
        // used only to weaken opacity in preview mode. Kind 0 and every kind above 6 fall to
        // default, which also forces previewScale to 1, so those kinds never take the downscaled
        // path.
        float blurMax;
        switch (fieldKind) {
            case 1:
                blurMax = layerStack.frameLayer.width / ToolValues.getScaleMain();
                break;

            case 2:
                blurMax = layerStack.maskLayer.width / ToolValues.getScaleMain();
                break;

            case 3:
                blurMax = layerStack.shadowLayer.stroke / ToolValues.getRotationRange();
                break;

            case 4:
                blurMax = layerStack.glowLayer.stroke / ToolValues.getAngle();
                break;

            case 5:
                blurMax = layerStack.gradientLayer.top / ToolValues.getScaleInner();
                break;

            case 6:
                blurMax = layerStack.tintLayer.top / ToolValues.getScaleOuter();
                break;

            default:
                previewScale = 1.0f;
                blurMax = 1.0f;
                break;
        }

        int needsScaleBack;
        // Only a previewScale below 1 switches to the downscaled copy; 1 or more keeps working on
        // buffer at full size.
        if (previewScale < 1.0f) {
            // the preview works on a downscaled copy, so the effect strength is reduced
            float blurPercent = Math.round(blurMax * 100.0f) * 0.01f;
            // blurMax is first rounded to hundredths, then opacity is multiplied by 1 minus its
            // absolute value, but never by less than 0.25. Examples: blurMax 0.4 gives 0.6, -0.3
            // gives 0.7, 0.9 gives 0.1 and is raised to 0.25, 1.5 gives -0.5 and is raised to
            // 0.25, and 0.004 rounds to 0 and leaves opacity unchanged.
            float blurReducePercent = 0.25f;
            if (blurPercent == 0.0f) {
                blurReducePercent = 1.0f;
            } else {
                float remaining = 1.0f - (blurPercent < 0.0f ? -blurPercent : blurPercent);
                if (!(remaining < 0.25f)) {
                    blurReducePercent = remaining;
                }
            }
            float reducedOpacity = opacity * blurReducePercent;
            // Opacity is capped only from above, at 1.
            opacity = reducedOpacity > 1.0f ? 1.0f : reducedOpacity;

            // scaleMax shrinks by the same factor, so layer coordinates multiplied by it land
            // inside the smaller working image.
            scaleMax *= previewScale;
            source_ = new ImageBuffer();
            // The working size comes from buffer's dimensions rounded, e.g. 1000x800 at 0.5 gives
            // 500x400, while its pixels are resized from source.
            source_.allocate(Math.round(buffer.width * previewScale),
                    Math.round(buffer.height * previewScale), 4);
            RenderScriptBlur.resizeBuffer(context, source_, source);
            // In preview mode block and source_ are the same object, so each effect below receives
            // one array as both its output and its input.
            block = source_;
            // Tells the end of the method to resize block back up into buffer.
            needsScaleBack = 1;
        } else {
            needsScaleBack = 0;
        }

        switch (fieldKind) {
            case 0: {
                // Kind 0 went through the first switch's default branch, which set previewScale to
                // 1, so block is buffer and source_ is source here. The blur radius is m00 times
                // scaleMax, e.g. 4 * 1.5 = 6; a zero or negative m00 falls to a plain copy.
                if (layerStack.baseLayer.m00 > 0.0f && buffer != null) {
                    RenderScript rs = RenderScriptBlur.getRenderScript(context);
                    // The allocation is sized from source while the blur call is given buffer's
                    // size, so the two buffers are expected to match.
                    Allocation allocation = RenderScriptBlur.createAllocation(rs, Element.RGBA_8888(rs),
                            source.width, source.height);
                    allocation.copyFrom(source.pixels);
                    RenderScriptBlur.blurAllocation(rs, allocation, buffer.width, buffer.height,
                            layerStack.baseLayer.m00 * scaleMax, Element.RGBA_8888(rs))
                            .copyTo(buffer.pixels);
                } else {
                    block.copyDataFrom(source_);
                }
                break;
            }

            case 1: {
                // The radius is the length of the (hw, hh) diagonal times previewScale and
                // opacity. Example: hw 30 and hh 40 give 50, and at previewScale 0.5 and opacity
                // 0.6 that becomes 15; scaleMax already carries previewScale, so in preview mode
                // that factor enters twice.
                float hw = layerStack.frameLayer.width * scaleMax;
                float hh = layerStack.frameLayer.height * scaleMax;
                int radius = (int)((float)MathUtils.distance(0.0f, 0.0f, hw, hh)
                        * previewScale * opacity);
                // A radius that truncates to 0, including any opacity of 0, leaves block as a
                // plain copy of source_.
                if (radius <= 0) {
                    block.copyDataFrom(source_);
                    break;
                }
                // A fresh int array of four entries per pixel of the working image is allocated on
                // every call and passed along with both pixel arrays.
                int[] buf = new int[block.width * block.height * 4];
                // Centre and half sizes are converted to working-image pixels by scaleMax and
                // truncated; the trailing 1 is passed as given.
                ByteImageOps.d(block.pixels, source_.pixels, buf,
                        block.width, block.height,
                        (int)(layerStack.frameLayer.centerX * scaleMax),
                        (int)(layerStack.frameLayer.centerY * scaleMax),
                        (int)hw, (int)hh, radius, 1);
                break;
            }

            // Mirrors case 1 with maskLayer in place of frameLayer and ByteImageOps.c in place of
            // d.
            case 2: {
                float hw = layerStack.maskLayer.width * scaleMax;
                float hh = layerStack.maskLayer.height * scaleMax;
                int radius = (int)((float)MathUtils.distance(0.0f, 0.0f, hw, hh)
                        * previewScale * opacity);
                if (radius <= 0) {
                    block.copyDataFrom(source_);
                    break;
                }
                int[] buf = new int[block.width * block.height * 4];
                ByteImageOps.c(block.pixels, source_.pixels, buf,
                        block.width, block.height,
                        (int)(layerStack.maskLayer.centerX * scaleMax),
                        (int)(layerStack.maskLayer.centerY * scaleMax),
                        (int)hw, (int)hh, radius, 1);
                break;
            }

            case 3: {
                // The corner distance uses half of the full-size source, not the working block,
                // with halves truncated: an 800x600 source gives 400 and 300, so maxRadius is 500
                // and arcPerDegree is about 8.73.
                int side = (int)(source.width * 0.5f);
                int other = (int)(source.height * 0.5f);
                float maxRadius = (float)Math.sqrt(side * side + other * other);
                if (maxRadius != 0.0f) {
                    // arc length of one degree at the corner distance
                    float arcPerDegree = maxRadius * 6.2831855f * 1.0f / 360.0f;
                    // The angle is clamped to the range -30 to 30 before it is turned into a step
                    // count and passed on with its sign.
                    float maxAngle = layerStack.shadowLayer.stroke;
                    if (maxAngle > 30.0f) {
                        maxAngle = 30.0f;
                    } else if (maxAngle < -30.0f) {
                        maxAngle = -30.0f;
                    } else {
                        arcPerDegree *= 1.0f;
                    }
                    // Example: arcPerDegree 8.73 with maxAngle 20, previewScale 1 and opacity 1
                    // gives 174.5, which rounds to 175. A negative angle makes the product
                    // negative, so abs keeps steps positive while maxAngle keeps its sign for the
                    // call below.
                    int steps = Math.abs(Math.round(arcPerDegree * maxAngle
                            * previewScale * opacity));
                    // When maxRadius is 0, which happens for a source under 2 pixels on both sides
                    // because the halves truncate to 0, this branch writes nothing and block keeps
                    // whatever it held before.
                    if (steps <= 0) {
                        block.copyDataFrom(source_);
                        break;
                    }
                    int[] buf = new int[block.width * block.height * 4];
                    ByteImageOps.f(block.pixels, source_.pixels, buf,
                            block.width, block.height,
                            (int)(layerStack.shadowLayer.centerX * scaleMax),
                            (int)(layerStack.shadowLayer.centerY * scaleMax),
                            maxAngle, steps);
                }
                break;
            }

            // Mirrors case 3 with glowLayer.stroke as the angle and ByteImageOps.e as the routine.
            case 4: {
                int side = (int)(source.width * 0.5f);
                int other = (int)(source.height * 0.5f);
                float maxRadius = (float)Math.sqrt(side * side + other * other);
                if (maxRadius != 0.0f) {
                    float arcPerDegree = maxRadius * 6.2831855f * 1.0f / 360.0f;
                    float maxAngle = layerStack.glowLayer.stroke;
                    if (maxAngle > 30.0f) {
                        maxAngle = 30.0f;
                    } else if (maxAngle < -30.0f) {
                        maxAngle = -30.0f;
                    } else {
                        arcPerDegree *= 1.0f;
                    }
                    int steps = Math.abs(Math.round(arcPerDegree * maxAngle
                            * previewScale * opacity));
                    if (steps <= 0) {
                        block.copyDataFrom(source_);
                        break;
                    }
                    int[] buf = new int[block.width * block.height * 4];
                    ByteImageOps.e(block.pixels, source_.pixels, buf,
                            block.width, block.height,
                            (int)(layerStack.glowLayer.centerX * scaleMax),
                            (int)(layerStack.glowLayer.centerY * scaleMax),
                            maxAngle, steps);
                }
                break;
            }

            case 5: {
                // The step is gradientLayer.top times scaleMax, truncated, e.g. 3 * 0.3 = 0.9
                // becomes 0 and gives a plain copy; gradientLayer.left and the possibly reduced
                // opacity are passed through unchanged.
                int step_ = (int)(layerStack.gradientLayer.top * scaleMax);
                if (step_ <= 0) {
                    block.copyDataFrom(source_);
                    break;
                }
                int[] buf = new int[block.width * block.height * 4];
                ByteImageOps.h(block.pixels, source_.pixels, buf,
                        block.width, block.height,
                        layerStack.gradientLayer.left, opacity, step_);
                break;
            }

            case 6: {
                // Mirrors case 5 with tintLayer and ByteImageOps.g.
                int step_ = (int)(layerStack.tintLayer.top * scaleMax);
                if (step_ <= 0) {
                    block.copyDataFrom(source_);
                    break;
                }
                int[] buf = new int[block.width * block.height * 4];
                ByteImageOps.g(block.pixels, source_.pixels, buf,
                        block.width, block.height,
                        layerStack.tintLayer.left, opacity, step_);
                break;
            }

            case 14: {
                // The field's layer is cast to CircleShape, so a layer of another type throws
                // ClassCastException here. centerY and radius serve as the position, both scaled.
                // A plain copy happens only when both sizes are at most 1, so a 0-by-50 shape
                // still goes ahead.
                CircleShape shape = (CircleShape) layerStack.getLayer(fieldId);
                int w = (int)(shape.width * scaleMax);
                int h = (int)(shape.height * scaleMax);
                if (w <= 1 && h <= 1) {
                    block.copyDataFrom(source_);
                    break;
                }
                // This call passes mode 0 with no tone or mask arrays; cases 15 and 16 call the
                // same routine with modes 1 and 2 and their extra arrays.
                ByteImageOps.i(block.pixels, source_.pixels,
                        block.width, block.height, w, h,
                        (int)(shape.centerY * scaleMax),
                        (int)(shape.radius * scaleMax),
                        0, null, null, null, 0);
                break;
            }

            case 15: {
                // Case 15 needs both scaled sizes above 2, which is stricter than case 14. tone1
                // receives shape.order split into four bytes by ByteUtils.intToBytes.
                CircleShape shape = (CircleShape) layerStack.getLayer(fieldId);
                int w = (int)(shape.width * scaleMax);
                int h = (int)(shape.height * scaleMax);
                if (w > 2 && h > 2) {
                    byte[] tone1 = new byte[4];
                    ByteUtils.intToBytes(tone1, shape.order);
                    // The size arguments recompute the same values as w and h.
                    ByteImageOps.i(block.pixels, source_.pixels,
                            block.width, block.height,
                            (int)(shape.width * scaleMax),
                            (int)(shape.height * scaleMax),
                            (int)(shape.centerY * scaleMax),
                            (int)(shape.radius * scaleMax),
                            1, tone1, null, null, 0);
                    break;
                }
                block.copyDataFrom(source_);
                break;
            }

            case 16: {
                CircleShape shape = (CircleShape) layerStack.getLayer(fieldId);
                // Case 16 uses only the width, so the shape is a d-by-d square; 2 or less leaves a
                // plain copy.
                int d = (int)(shape.width * scaleMax);
                if (d <= 2) {
                    block.copyDataFrom(source_);
                    break;
                }
                // The mask is an antialiased white circle drawn into a d-by-d bitmap. For d = 40
                // the centre is 20 and the radius is floor(38 * 0.5) = 19; for d = 41 the centre
                // is floor(20.5) = 20 and 0.95 * 41 = 38.95 truncates to 38, again radius 19.
                int[] mask = new int[d * d];
                Bitmap bitmap = BitmapUtils.createBitmap(d, d,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);
                float cxy = (float)Math.floor(d * 0.5f);
                float r2 = (float)Math.floor((int)(0.95f * (float)d) * 0.5f);
                canvas.drawCircle(cxy, cxy, r2, paint);
                // The circle is read back as packed ARGB ints, after which the bitmap is recycled
                // because only the mask array is used from here on.
                bitmap.getPixels(mask, 0, d, 0, 0, d, d);
                BitmapUtils.recycleBitmap(bitmap);

                byte[] tone1 = new byte[4];
                ByteUtils.intToBytes(tone1, shape.order);
                // maskBytes holds block.width times d bytes and is passed together with that
                // length as the call's last argument.
                int maskLength = block.width * d;
                byte[] maskBytes = new byte[maskLength];
                ByteImageOps.i(block.pixels, source_.pixels,
                        block.width, block.height, d, d,
                        (int)(shape.centerY * scaleMax),
                        (int)(shape.radius * scaleMax),
                        2, tone1, mask, maskBytes, maskLength);
                break;
            }

            case 17: {
                SpriteState patternState = (SpriteState) layerStack.getLayer(fieldId);
                // A missing piece or a layer that is not present as a SpriteState leaves a plain
                // copy.
                if (piece == null || patternState == null) {
                    block.copyDataFrom(source_);
                    break;
                }

                // Without a known screen size, one is derived from the block divided by scaleMax,
                // e.g. a 500-pixel block at scaleMax 0.5 gives 1000.
                if (screenWidth <= 0 || screenHeight <= 0) {
                    screenWidth = MathUtils.round(block.width / scaleMax);
                    screenHeight = MathUtils.round(block.height / scaleMax);
                }

                // stepSize is the unscaled scaleY and objectWidth the scaled one, both truncated:
                // scaleY 24.7 at scaleMax 0.5 gives 24 and 12.
                int stepSize = (int)patternState.scaleY;
                int objectWidth = (int)(patternState.scaleY * scaleMax);

                // block starts as a copy of source_, so the shapes drawn by the loop land on top
                // of the original image.
                block.copyDataFrom(source_);
                if (objectWidth <= 2) {
                    block.copyDataFrom(source_);
                    break;
                }

                // smallSource is a separate copy of source_, processed by ImageOps.f with 0.5 and
                // then passed as the second array to every per-shape call, while block is the
                // first.
                ImageBuffer smallSource = new ImageBuffer();
                smallSource.copyFrom(source_);
                ImageOps.f(smallSource.pixels, smallSource.width,
                        smallSource.height, 0.5f);

                // A nonzero frames value is split into four bytes and applied to block through
                // ImageOps.u; otherwise block is blurred by duration times scaleMax when that
                // radius is positive, and left as is when it is not.
                if (patternState.frames != 0) {
                    byte[] tone = new byte[4];
                    ByteUtils.intToBytes(tone, patternState.frames);
                    ImageOps.u(block.pixels, tone, block.width, block.height);
                } else {
                    float blurRadius = patternState.duration * scaleMax;
                    if (blurRadius > 0.0f) {
                        RenderScript rs = RenderScriptBlur.getRenderScript(context);
                        Allocation in = RenderScriptBlur.createAllocation(rs, Element.RGBA_8888(rs),
                                block.width, block.height);
                        in.copyFrom(block.pixels);
                        RenderScriptBlur.blurAllocation(rs, in, block.width, block.height, blurRadius,
                                Element.RGBA_8888(rs)).copyTo(block.pixels);
                    }
                }

                // All four sizes share this one angle, the layer's progress plus 10.
                float angle = patternState.progress + 10.0f;
                ShapeStyle shape = new ShapeStyle(piece.piece);
                // The stroke ratio is scaled by screenWidth over 512 and by scaleMax, and is
                // replaced only when the result is at least as large. Example: ratio 2 with
                // screenWidth 2048 and scaleMax 0.5 becomes 4, while screenWidth 512 gives 1 and
                // keeps 2.
                float lineWidth = shape.strokeRatio
                        * (screenWidth / 512.0f) * scaleMax;
                if (shape.strokeRatio <= lineWidth) {
                    shape.strokeRatio = lineWidth;
                }

                // Up to four passes draw the shape at 1, 0.625, 0.375 and 0.2 of the base sizes;
                // phase caps the count at 4, and a phase of 0 or less draws none.
                float[] sizeFactors = new float[]{1.0f, 0.625f, 0.375f, 0.2f};
                float[] angles = new float[]{angle, angle, angle, angle};
                int maxShapeLimit = patternState.phase;
                if (maxShapeLimit > 4) {
                    maxShapeLimit = 4;
                }

                for (int i = 0; i < maxShapeLimit; ++i) {
                    // Example: objectWidth 40 gives widths 40, 25, 15 and 8. With objectWidth 3
                    // the widths are 3, 1, 1 and then 0, so the loop stops after three passes.
                    int currentStepSize = (int)(stepSize * sizeFactors[i]);
                    int currentObjectWidth = (int)(objectWidth * sizeFactors[i]);
                    shape.rotationOffset = angles[i];
                    if (currentObjectWidth <= 0) break;
                    ImageBuffer bitmapResult = new ImageBuffer();
                    // Slot mode 2 forces style 2 only for this render; the finally block restores
                    // the saved style whether the render succeeds, throws or continues.
                    int styleBak = shape.style;
                    if (piece.slot.mode == 2) {
                        shape.style = 2;
                    }
                    // A failed render skips only this size; the continue still runs the finally
                    // block before the next pass.
                    try {
                        Bitmap bitmap = ShapeStyle.render(currentObjectWidth,
                                shape.sizeRatio, shape, Bitmap.Config.ALPHA_8);
                        // When render returns null, bitmapResult stays an empty ImageBuffer and is
                        // still passed to the drawing call below.
                        if (bitmap != null) {
                            blurBitmapInto(context, bitmapResult, currentObjectWidth,
                                    currentObjectWidth, bitmap);
                            BitmapUtils.recycleBitmap(bitmap);
                        }
                    } catch (Exception ignored) {
                        continue;
                    } finally {
                        shape.style = styleBak;
                    }

                    // Every size after the first has its mask passed through scaleAlpha with 0.5
                    // before it is drawn.
                    if (i > 0) {
                        ImageOps.scaleAlpha(bitmapResult.pixels, bitmapResult.width,
                                bitmapResult.height, 0.5f);
                    }
                    // Slot mode 1 selects ByteImageOps.k and every other mode selects j, with
                    // identical arguments.
                    if (piece.slot.mode != 1) {
                        ByteImageOps.j(block.pixels, smallSource.pixels,
                                block.width, block.height,
                                currentObjectWidth, currentObjectWidth,
                                patternState.speed, bitmapResult.pixels,
                                scaleMax, currentStepSize, currentStepSize,
                                screenWidth, screenHeight);
                    } else {
                        ByteImageOps.k(block.pixels, smallSource.pixels,
                                block.width, block.height,
                                currentObjectWidth, currentObjectWidth,
                                patternState.speed, bitmapResult.pixels,
                                scaleMax, currentStepSize, currentStepSize,
                                screenWidth, screenHeight);
                    }
                }
                break;
            }

            case 18: {
                // The layer is cast to ItemState; a missing piece leaves a plain copy. The item's
                // weight becomes the rotation passed to drawShape, and scaleY times scaleMax must
                // exceed 2 pixels.
                ItemState item = (ItemState) layerStack.getLayer(fieldId);
                if (piece == null) {
                    block.copyDataFrom(source_);
                    break;
                }
                int objectWidth = (int)(item.scaleY * scaleMax);
                float itemRotation = item.weight;
                block.copyDataFrom(source_);
                if (objectWidth <= 2) {
                    block.copyDataFrom(source_);
                    break;
                }
                // A non-negative piece code is drawn by drawShapeWithStyle and a negative one by
                // drawOutlinedShape. Both draw onto block and take their colour samples from
                // source_, passing displayScale on as the pattern scale.
                if (piece.piece.code >= 0) {
                    drawShapeWithStyle(context, block, source_, item, piece, scaleMax,
                            displayScale, itemRotation);
                    break;
                }
                drawOutlinedShape(context, block, source_, item, piece, scaleMax,
                        displayScale, itemRotation);
                break;
            }

            default:
                break;
        }

        // The effect was written into the small copy, so it is resized back into the full-size
        // buffer before blending.
        if (needsScaleBack == 1) {
            RenderScriptBlur.resizeBuffer(context, buffer, block);
        }

        // A sourceBuffer with the same pixel count is blended over buffer and then darken is
        // ignored; when sourceBuffer is missing or differs in size, darken == 1 sets every alpha
        // to 255 and any other value leaves buffer as it is.
        if (sourceBuffer != null) {
            if (buffer.pixels.length == sourceBuffer.pixels.length) {
                ImageOps.blendPixels(buffer.pixels, sourceBuffer.pixels,
                        buffer.width, buffer.height);
            } else if (darken == 1) {
                ImageOps.fillAlpha(buffer.pixels, 255, buffer.width, buffer.height);
            }
        } else if (darken == 1) {
            ImageOps.fillAlpha(buffer.pixels, 255, buffer.width, buffer.height);
        }
    }

    public static void renderBlurredCircle(Context context, ImageBuffer imageBuffer_,
            int width, int height, int iconId) {
        // Draws a white circle centred in an ALPHA_8 bitmap and blurs it into imageBuffer_ as a
        // one-channel buffer; a non-positive size or a failed bitmap creation returns with
        // imageBuffer_ untouched.
        if (width <= 0 || height <= 0) {
            return;
        }

        Bitmap bitmap = BitmapUtils.createBitmap(width, height,
                Bitmap.Config.ALPHA_8);
        if (bitmap == null) {
            return;
        }

        // iconId picks alpha, radius ratio and blur factor: 0 gives 0.1, 0.3, 1.8; 1 gives 0.2,
        // 0.3, 1.8; 2 gives 0.4 with the default ratio 0.375 and 1.8; 4 gives 1.0, 0.625 and the
        // default factor 0.625; any other id, 3 included, gives 0.375, 0.625, 0.8.
        float radiusRatio = 0.375f;
        float blurFactor = 0.625f;
        float alphaRatio;
        switch (iconId) {
            case 0:
                alphaRatio = 0.1f;
                radiusRatio = 0.3f;
                blurFactor = 1.8f;
                break;
            case 1:
                alphaRatio = 0.2f;
                radiusRatio = 0.3f;
                blurFactor = 1.8f;
                break;
            case 2:
                alphaRatio = 0.4f;
                blurFactor = 1.8f;
                break;
            case 4:
                alphaRatio = 1.0f;
                radiusRatio = 0.625f;
                break;
            default:
                alphaRatio = 0.375f;
                radiusRatio = 0.625f;
                blurFactor = 0.8f;
                break;
        }

        float centerX = width * 0.5f;
        float centerY = height * 0.5f;
        // The radius is relative to half the width only, so a wide bitmap does not shrink it:
        // width 100 with iconId 0 gives radius 15 and a blur radius of 15 * 1.8 = 27.
        float radius = radiusRatio * centerX;

        Canvas canvas1 = new Canvas(bitmap);
        Paint paint1 = new Paint();
        paint1.setColor(ColorAlpha.withAlpha(Color.WHITE, alphaRatio));
        paint1.setStyle(Paint.Style.FILL);
        paint1.setAntiAlias(true);
        canvas1.drawCircle(centerX, centerY, radius, paint1);

        RenderScript rs = RenderScriptBlur.getRenderScript(context);
        ScriptIntrinsicBlur intrinsicBlur = RenderScriptBlur.createU8Blur(rs);
        // The blur radius passed on is the circle radius times blurFactor, together with a resizer
        // and the single-byte U8 element that matches the ALPHA_8 bitmap.
        Allocation blurred = RenderScriptBlur.blurAllocation(rs, RenderScriptBlur.createResizer(rs),
                intrinsicBlur,
                Allocation.createFromBitmap(rs, bitmap,
                        Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT),
                width, height, radius * blurFactor, Element.U8(rs));
        // The trailing 1 reads the result back as one byte per pixel at the bitmap's size; the
        // bitmap is recycled only after the allocation has been read.
        RenderScriptBlur.readAllocation(imageBuffer_, blurred, width, height, 1);
        BitmapUtils.recycleBitmap(bitmap);
    }

    private static void blurBitmapInto(Context context, ImageBuffer imageBuffer_,
            int width, int height, Bitmap bitmap) {
        // Copies a one-byte-per-pixel bitmap into a U8 allocation, runs blurAllocation with radius
        // 0 and no resizer, and replaces imageBuffer_'s contents with the result. The pixel array
        // is freshly allocated from the allocation's byte size on every call, so any earlier array
        // in imageBuffer_ is dropped.
        RenderScript renderScript = RenderScriptBlur.getRenderScript(context);
        Element element = Element.U8(renderScript);
        ScriptIntrinsicBlur intrinsicBlur = RenderScriptBlur.createU8Blur(renderScript);
        Allocation inAllocation = Allocation.createFromBitmap(renderScript, bitmap,
                Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        inAllocation.copyFrom(bitmap);
        Allocation allocation2 = RenderScriptBlur.blurAllocation(renderScript, null,
                intrinsicBlur, inAllocation, width, height, 0.0f, element);
        imageBuffer_.assign(width, height, allocation2.getBytesSize(), new byte[allocation2.getBytesSize()]);
        allocation2.copyTo(imageBuffer_.pixels);
    }

    public static void resizeBicubic(Context context, ImageBuffer dest, ImageBuffer source, float alpha) {
        // Bicubic resize from source into dest at dest's current width and height, so dest must
        // already carry its size; the result is read back as four channels.
        RenderScript rs = RenderScriptBlur.getRenderScript(context);
        ScriptIntrinsicResize scriptResize = RenderScriptBlur.createResizer(rs);
        Element rgba8888 = Element.RGBA_8888(rs);
        Allocation allocation = RenderScriptBlur.createAllocation(rs, rgba8888, source.width, source.height);
        Allocation allocation2 = RenderScriptBlur.createAllocation(rs, rgba8888, dest.width, dest.height);
        allocation.copyFrom(source.pixels);
        scriptResize.setInput(allocation);
        scriptResize.forEach_bicubic(allocation2);
        RenderScriptBlur.readAllocation(dest, allocation2, dest.width, dest.height, 4);
        // Only a positive alpha runs ImageOps.f over the resized pixels with that value; 0 or less
        // leaves the bicubic result as it is.
        if (alpha > 0.0f) {
            ImageOps.f(dest.pixels, dest.width, dest.height, alpha);
        }
    }

    public static void applyEffectWithBlur(Context context, ImageBuffer buffer, ImageBuffer source, int mode,
            Transform transform, int fieldId, LayerStack layerStack, PieceResult piece, ImageBuffer frontBuffer_,
            ImageBuffer backBuffer_, float scaleMax, float displayScale, float previewScale, float opacity,
            int screenWidth, int screenHeight,
            int darken) {
        // Transforms buffer in place through NativeCopy.applyTransform. When source is given, the
        // result is resized into source, the field's effect is run on it, and it is combined with
        // frontBuffer_ or backBuffer_. With a null source only the transform happens.
        ImageBuffer source_ = buffer;
        // The native call receives offsetY before offsetX, followed by scale, skewX, skewY and
        // rotation.
        float[] m = new float[]{transform.offsetY, transform.offsetX, transform.scale,
                transform.skewX, transform.skewY, transform.rotation};
        NativeCopy.applyTransform(buffer.pixels, buffer.width, buffer.height, mode, m);
        if (source != null) {
            // A positive rotation works on a copy, so ImageOps.f leaves buffer itself as the
            // transform left it.
            if (transform.rotation > 0.0f) {
                source_ = new ImageBuffer();
                source_.copyFrom(buffer);
                ImageOps.f(source_.pixels, source_.width, source_.height, transform.rotation);
            }
            RenderScript rs = RenderScriptBlur.getRenderScript(context);
            ScriptIntrinsicResize scriptResize = RenderScriptBlur.createResizer(rs);
            Element rgba8888 = Element.RGBA_8888(rs);
            Allocation inAllocation = RenderScriptBlur.createAllocation(rs, rgba8888, source_.width, source_.height);
            inAllocation.copyFrom(source_.pixels);
            // Buffers of equal size skip the bicubic pass and copy straight into source.
            if (source_.width != source.width || source_.height != source.height) {
                Allocation outAllocation = RenderScriptBlur.createAllocation(rs, rgba8888, source.width, source.height);
                scriptResize.setInput(inAllocation);
                scriptResize.forEach_bicubic(outAllocation);
                inAllocation = outAllocation;
            }
            inAllocation.copyTo(source.pixels);
            // source serves as both input and output, and sourceBuffer is null, so inside
            // applyEffect the final step can only force alpha when darken is 1.
            applyEffect(context, fieldId, source, source, null, layerStack, piece, scaleMax, displayScale,
                    previewScale, opacity, screenWidth, screenHeight, darken);
            // frontBuffer_ takes precedence over backBuffer_. A front buffer of a different size
            // returns without using backBuffer_, and a back buffer is used only when its size
            // matches.
            if (frontBuffer_ != null) {
                if (source.width != frontBuffer_.width || source.height != frontBuffer_.height) {
                    return;
                }
                ImageOps.blendPixels(source.pixels, frontBuffer_.pixels, source.width, source.height);
            } else if (backBuffer_ != null && source.width == backBuffer_.width && source.height == backBuffer_.height) {
                ImageOps.applyMask(source.pixels, backBuffer_.pixels, source.width, source.height);
            }
        }
    }

    // ======================== 描画 ========================

    private static void drawShape(Context context, ImageBuffer srcImageBuffer, ImageBuffer dstImageBuffer,
            ItemState itemState,
            float segWidth, float segHeight, float rotationDegrees, int textColor,
            float objectWidth, float objectHeight,
            ShapeStyle shape, float textOpacity,
            float lineMax, float patternScaleMax, boolean drawOutline) {

        // Tiles the shape over the whole image in a grid anchored at objectWidth and objectHeight,
        // one pass per path. rotationDegrees is compared with 90 and 270 and added to every
        // setRotate. shape.offsetX serves as the size ratio for boxes and arcs.
        int shapeId = shape.code;
        // shape.offsetY and the item's row are read here; offsetY goes only to NativePath.a, and
        // row becomes align, which picks the stagger pattern of the grid. drawResultAlpha is
        // textOpacity scaled to 0..255 and truncated, e.g. 0.5 gives 127.
        float starLineWidth = shape.offsetX;
        float arcMin = shape.offsetY;
        int align = itemState.row;
        int drawResultAlpha = (int)(255.0f * textOpacity);

        // rotated by 90 or 270 degrees: the grid runs along the other axis
        int swap = (rotationDegrees != 90.0f && rotationDegrees != 270.0f) ? 0 : 1;

        // bounds spans from (0, 0) to (segWidth, segHeight), e.g. 40 by 30, and its centre is the
        // pivot for every rotation below.
        RectF bounds = new RectF();
        bounds.right = segWidth * 1.0f;
        bounds.bottom = segHeight * 1.0f;
        bounds.left = segWidth * 0.0f;
        bounds.top = segHeight * 0.0f;
        bounds.right += bounds.left;
        bounds.bottom += bounds.top;

        float[] vertexX;
        float[] vertexY;
        int[] vertexCount;
        // Only positive ids get vertex arrays, sized ten slots per unit of id, e.g. 60 for id 6;
        // vertexCount[0] is read back as the number of points after NativePath.a.
        if (shapeId > 0) {
            int capacity = shapeId * 10;
            vertexX = new float[capacity];
            vertexY = new float[capacity];
            vertexCount = new int[1];
        } else {
            vertexX = null;
            vertexY = null;
            vertexCount = null;
        }

        Path path;
        float bX, bY, bW, bH;
        float insetX, insetY;

        // Ids from 1 to 99 become a closed polygon through the returned vertices.
        if (shapeId > 0 && shapeId < 100) {
            path = new Path();
            NativePath.a(vertexX, vertexY, vertexCount,
                    bounds.left, bounds.top, bounds.right, bounds.bottom,
                    shapeId, starLineWidth, arcMin);
            int verts = vertexCount[0];
            path.moveTo(vertexX[0], vertexY[0]);
            for (int i = 1; i < verts; ++i) {
                path.lineTo(vertexX[i], vertexY[i]);
            }
            path.close();

            // The tight box comes from the smallest and largest sorted coordinates, and the
            // fourth-smallest x and y give the insets; fewer than four points would make sorted[3]
            // throw ArrayIndexOutOfBoundsException.
            float[] sorted = new float[vertexCount[0]];
            ArrayUtils.copyFloats(vertexX, sorted, vertexCount[0]);
            Arrays.sort(sorted);
            bX = sorted[0];
            float x3 = sorted[3];
            float xMax = sorted[vertexCount[0] - 1];

            ArrayUtils.copyFloats(vertexY, sorted, vertexCount[0]);
            Arrays.sort(sorted);
            bY = sorted[0];
            float y3 = sorted[3];
            float yMax = sorted[vertexCount[0] - 1];

            // The item's rotation value chooses the box: 1 gives the tight box with no insets, 2
            // gives the tight box plus insets, and any other value gives the full bounds at the
            // origin with no insets.
            if (itemState.rotation != 1) {
                if (itemState.rotation == 2) {
                    bH = yMax - bY;
                    insetX = x3 - bX;
                    bW = xMax - bX;
                    insetY = y3 - bY;
                } else {
                    bW = bounds.width();
                    bH = bounds.height();
                    bY = 0.0f;
                    insetX = 0.0f;
                    insetY = 0.0f;
                    bX = 0.0f;
                }
            } else {
                bH = yMax - bY;
                bW = xMax - bX;
                insetX = 0.0f;
                insetY = 0.0f;
            }
        } else {
            // Ids at or below -1000 get a box scaled by the offsetX ratio and centred, without a
            // path; bounds 40 wide with ratio 0.5 gives bW 20 and bX 10. Of the remaining ids only
            // 27000 and 27101 continue, so 0 and any other id return without drawing or writing
            // anything.
            if (shapeId <= -1000) {
                bW = bounds.width() * starLineWidth;
                bH = bounds.height() * starLineWidth;
                bX = bounds.left + (bounds.width() - bW) * 0.5f;
                bY = bounds.top + (bounds.height() - bH) * 0.5f;
                path = null;
            } else if (shapeId != 27000) {
                if (shapeId != 27101) {
                    return;
                }
                path = new Path();
                IconDrawer.addShapeByCode(path, shapeId, bounds, starLineWidth);
                bX = bounds.left;
                bY = bounds.top;
                bW = bounds.width();
                bH = bounds.height();
            } else {
                // 27000 narrows only the width by the ratio and keeps the full height.
                path = new Path();
                IconDrawer.addShapeByCode(path, shapeId, bounds, starLineWidth);
                bW = bounds.width() * starLineWidth;
                bH = bounds.height();
                bX = bounds.left + (bounds.width() - bW) * 0.5f;
                bY = bounds.top;
            }
            insetX = 0.0f;
            insetY = 0.0f;
        }

        float centerX = bounds.centerX();
        float centerY = bounds.centerY();

        float cellWidth;
        float cellHeight;
        float cellInsetX;
        float cellInsetY;
        // For quarter-turn rotations the cell's width and height, its insets and its corner swap
        // axes, so the grid below can step along the other direction.
        if (swap != 0) {
            cellWidth = bH;
            cellInsetX = insetY;
            cellHeight = bW;
            cellInsetY = insetX;
            float swapTmp = bY;
            bY = bX;
            bX = swapTmp;
        } else {
            cellInsetX = insetX;
            cellWidth = bW;
            cellInsetY = insetY;
            cellHeight = bH;
        }

        // idx counts how many of these ten slots get filled; only that many paths are drawn.
        Path[] objShapeList = new Path[10];
        Matrix matrix = new Matrix();
        int groupId = itemState.groupId;
        float strokeWidth;
        int idx;

        // groupId picks how the shape is split into separately coloured pieces. 1 gives the path
        // and a 180-degree copy, 2 builds its own shapes for ids -1005 to -1001, 10 cuts the shape
        // into wedges, and any other group uses the single rotated path.
        if (groupId != 1) {
            if (groupId == 2) {
                switch (shapeId) {
                    case -1005: {
                        // Six points spanning halfSize either side of the centre, with one point
                        // at the centre; bounds 40 wide at ratio 0.5 gives halfSize 10. The inset
                        // on the running axis becomes halfSize, so the step shrinks to cellWidth -
                        // 10 and neighbouring cells overlap by that much.
                        float halfSize = bounds.width() * starLineWidth * 0.5f;
                        Path objShape = new Path();
                        float rightX = centerX + 1.0f;
                        float topY = centerY - halfSize;
                        objShape.moveTo(rightX, topY);
                        objShape.lineTo(centerX + halfSize + 1.0f, centerY);
                        float bottomY = centerY + halfSize;
                        objShape.lineTo(rightX, bottomY);
                        float leftX = centerX - halfSize;
                        objShape.lineTo(leftX, bottomY);
                        objShape.lineTo(centerX, centerY);
                        objShape.lineTo(leftX, topY);
                        objShape.close();
                        matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                                bounds.centerX(), bounds.centerY());
                        objShape.transform(matrix);
                        objShapeList[0] = objShape;
                        if (swap != 0) {
                            cellInsetY = halfSize;
                        } else {
                            cellInsetX = halfSize;
                        }
                        strokeWidth = 1.0f;
                        idx = 1;
                        break;
                    }

                    // Two point runs through IconDrawer.addArcPoints, left of centre and just
                    // right of it, then rotated; the inset rule is the same as for -1005.
                    case -1004: {
                        float halfSize = bounds.width() * starLineWidth * 0.5f;
                        Path objShape = new Path();
                        RectF oval = new RectF(bounds);
                        oval.left -= halfSize;
                        oval.right -= halfSize;
                        IconDrawer.addArcPoints(objShape, centerX - halfSize, centerY, halfSize, 0, true);
                        IconDrawer.addArcPoints(objShape, centerX + 1.0f, centerY, halfSize, 1, false);
                        matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                                bounds.centerX(), bounds.centerY());
                        objShape.transform(matrix);
                        objShapeList[0] = objShape;
                        if (swap != 0) {
                            cellInsetY = halfSize;
                        } else {
                            cellInsetX = halfSize;
                        }
                        strokeWidth = 1.0f;
                        idx = 1;
                        break;
                    }

                    // Two half arcs, 0 to 180 and 180 to 360, each kept as its own path, so each
                    // half gets its own colour sample and drawing pass.
                    case -1003: {
                        float[] arcStart = {0.0f, 180.0f};
                        float[] arcSweep = {180.0f, 180.0f};
                        idx = 0;
                        for (int h = 0; h < 2; ++h) {
                            (objShapeList[idx] = new Path()).addArc(bounds, arcStart[h], arcSweep[h]);
                            ++idx;
                        }
                        strokeWidth = 1.0f;
                        break;
                    }

                    // One full 360-degree arc path; neither id adds an inset.
                    case -1002:
                    case -1001:
                        idx = 0;
                        for (int h = 0; h <= 0; ++h) {
                            (objShapeList[idx] = new Path()).addArc(bounds, 0.0f, 360.0f);
                            ++idx;
                        }
                        strokeWidth = 1.0f;
                        break;

                    // Any other id under group 2 draws nothing, yet the source is still converted
                    // and written back unchanged at the end.
                    default:
                        idx = 0;
                        strokeWidth = 1.0f;
                        break;
                }
            } else if (groupId == 10) {
                // Group 10 strokes at 1% of segWidth, capped at 1, e.g. segWidth 60 gives 0.6.
                strokeWidth = 0.01f * segWidth;
                if (strokeWidth > 1.0f) {
                    strokeWidth = 1.0f;
                }
                // Four triangles, each joining one edge of the centred rectangle to the centre;
                // each run takes two corners and wraps from corner 3 back to 0.
                if (shapeId == -1000) {
                    matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                            bounds.centerX(), bounds.centerY());
                    float[] x = new float[4];
                    float[] y = new float[4];
                    int cornerCount = 4;
                    float rectW = bounds.width() * starLineWidth;
                    float rectH = bounds.height() * starLineWidth;
                    float rectLeft = bounds.left + (bounds.width() - rectW) * 0.5f;
                    float rectTop = bounds.top + (bounds.height() - rectH) * 0.5f;
                    x[0] = rectLeft;
                    y[0] = rectTop;
                    x[1] = rectW + rectLeft;
                    y[1] = rectTop;
                    x[2] = rectW + rectLeft;
                    y[2] = rectTop + rectH;
                    x[3] = rectLeft;
                    y[3] = rectTop + rectH;
                    int[] pStart = {0, 1, 2, 3};
                    int[] pCount = {2, 2, 2, 2};
                    idx = 0;
                    for (int h = 0; h < 4; ++h) {
                        int vIdx = pStart[h];
                        int k = pCount[h];
                        Path objShape = new Path();
                        objShapeList[idx] = objShape;
                        objShape.moveTo(x[vIdx], y[vIdx]);
                        for (int t = 1; t < k; ++t) {
                            vIdx++;
                            if (vIdx >= cornerCount) vIdx = 0;
                            objShape.lineTo(x[vIdx], y[vIdx]);
                        }
                        objShape.lineTo(centerX, centerY);
                        objShape.close();
                        objShape.transform(matrix);
                        ++idx;
                    }
                } else if (shapeId == 6) {
                    matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                            bounds.centerX(), bounds.centerY());
                    int[] pStart = {3, 7, 11};
                    int[] pCount = {4, 4, 4};
                    idx = 0;
                    for (int h = 0; h < 3; ++h) {
                        int vIdx = pStart[h];
                        int k = pCount[h];
                        Path objShape = new Path();
                        objShapeList[idx] = objShape;
                        objShape.moveTo(vertexX[vIdx], vertexY[vIdx]);
                        for (int t = 0; t < k; ++t) {
                            vIdx++;
                            if (vIdx >= vertexCount[0]) vIdx = 0;
                            objShape.lineTo(vertexX[vIdx], vertexY[vIdx]);
                        }
                        objShape.lineTo(centerX, centerY);
                        objShape.close();
                        objShape.transform(matrix);
                        ++idx;
                    }
                } else if (shapeId == 27000) {
                    matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                            bounds.centerX(), bounds.centerY());
                    float[] x = new float[4];
                    float[] y = new float[4];
                    int cornerCount = 4;
                    float rectW = bounds.width() * starLineWidth;
                    float rectH = bounds.height();
                    float rectLeft = bounds.left + (bounds.width() - rectW) * 0.5f;
                    float rectTop = bounds.top;
                    x[0] = rectLeft;
                    y[0] = rectTop;
                    x[1] = rectW + rectLeft;
                    y[1] = rectTop;
                    x[2] = rectW + rectLeft;
                    y[2] = rectTop + rectH;
                    x[3] = rectLeft;
                    y[3] = rectTop + rectH;
                    int[] pStart = {0, 1, 2, 3};
                    int[] pCount = {2, 2, 2, 2};
                    idx = 0;
                    for (int h = 0; h < 4; ++h) {
                        int vIdx = pStart[h];
                        int k = pCount[h];
                        Path objShape = new Path();
                        objShapeList[idx] = objShape;
                        objShape.moveTo(x[vIdx], y[vIdx]);
                        for (int t = 1; t < k; ++t) {
                            vIdx++;
                            if (vIdx >= cornerCount) vIdx = 0;
                            objShape.lineTo(x[vIdx], y[vIdx]);
                        }
                        objShape.lineTo(centerX, centerY);
                        objShape.close();
                        objShape.transform(matrix);
                        ++idx;
                    }
                } else if (shapeId == 3) {
                    matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                            bounds.centerX(), bounds.centerY());
                    int[] pStart = {1, 3, 5};
                    int[] pCount = {2, 2, 2};
                    float partW = bX + 0.333f * cellWidth;
                    idx = 0;
                    for (int h = 0; h < 3; ++h) {
                        int vIdx = pStart[h];
                        int k = pCount[h];
                        Path objShape = new Path();
                        objShapeList[idx] = objShape;
                        objShape.moveTo(vertexX[vIdx], vertexY[vIdx]);
                        for (int t = 0; t < k; ++t) {
                            vIdx++;
                            if (vIdx >= vertexCount[0]) vIdx = 0;
                            objShape.lineTo(vertexX[vIdx], vertexY[vIdx]);
                        }
                        objShape.lineTo(partW, centerY);
                        objShape.close();
                        objShape.transform(matrix);
                        ++idx;
                    }

                    // second half: the same pieces turned by 180 degrees
                    matrix.setRotate(180.0f, bounds.centerX(), bounds.centerY());
                    // The copies are turned again from the already rotated pieces, into new paths,
                    // so the first three stay as they are.
                    for (int h = 0; h < 3; ++h) {
                        Path rotated = new Path();
                        objShapeList[h].transform(matrix, rotated);
                        objShapeList[idx] = rotated;
                        ++idx;
                    }
                    cellInsetX = 0.0f;
                    cellInsetY = 0.0f;
                } else if (shapeId == 4) {
                    matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                            bounds.centerX(), bounds.centerY());
                    int[] pStart = {1, 3, 5, 7};
                    int[] pCount = {2, 2, 2, 2};
                    idx = 0;
                    for (int h = 0; h < 4; ++h) {
                        int vIdx = pStart[h];
                        int k = pCount[h];
                        Path objShape = new Path();
                        objShapeList[idx] = objShape;
                        objShape.moveTo(vertexX[vIdx], vertexY[vIdx]);
                        for (int t = 0; t < k; ++t) {
                            vIdx++;
                            if (vIdx >= vertexCount[0]) vIdx = 0;
                            objShape.lineTo(vertexX[vIdx], vertexY[vIdx]);
                        }
                        objShape.lineTo(centerX, centerY);
                        objShape.close();
                        objShape.transform(matrix);
                        ++idx;
                    }
                } else {
                    idx = 0;
                }
            } else {
                // The one path is rotated in place and drawn as a single piece.
                matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                        bounds.centerX(), bounds.centerY());
                path.transform(matrix);
                objShapeList[0] = path;
                strokeWidth = 1.0f;
                idx = 1;
            }
        } else {
            // Group 1 draws the path twice, at the base rotation and 180 degrees further, both
            // transformed into new paths so the original stays unrotated.
            objShapeList[0] = new Path();
            matrix.setRotate(shape.rotationOffset + 0.0f + rotationDegrees,
                    bounds.centerX(), bounds.centerY());
            path.transform(matrix, objShapeList[0]);
            objShapeList[1] = new Path();
            matrix.setRotate(shape.rotationOffset + 180.0f + rotationDegrees,
                    bounds.centerX(), bounds.centerY());
            path.transform(matrix, objShapeList[1]);
            strokeWidth = 1.0f;
            idx = 2;
        }

        // Half cell sizes feed the staggered offsets below. The step along the running axis
        // subtracts the inset, e.g. cellWidth 40 with inset 10 steps by 30.
        float halfCellWidth = cellWidth * 0.5f;
        float halfCellHeight = cellHeight * 0.5f;
        int originX = MathUtils.round(bX);
        int originY = MathUtils.round(bY);
        byte[] buffer = dstImageBuffer.pixels;
        int patternBufferWidth = dstImageBuffer.width;
        int patternBufferHeight = dstImageBuffer.height;
        float stepX = cellWidth - cellInsetX;
        // pixels is sized from dstImageBuffer but filled from srcImageBuffer, so both buffers must
        // share dimensions. It first carries the source into bitmap_, then holds per-cell colours,
        // and finally receives the finished bitmap.
        int[] pixels = new int[patternBufferWidth * patternBufferHeight];

        Bitmap bitmap_ = BitmapUtils.createBitmap(patternBufferWidth,
                patternBufferHeight, Bitmap.Config.ARGB_8888);
        ImageOps.convertPixels(pixels, srcImageBuffer.pixels, patternBufferWidth, patternBufferHeight);
        bitmap_.setPixels(pixels, 0, patternBufferWidth, 0, 0, patternBufferWidth, patternBufferHeight);

        Canvas canvas_ = new Canvas(bitmap_);
        Paint paint_ = new Paint();
        float stepY = cellHeight - cellInsetY;

        paint_.setColor(Color.WHITE);
        paint_.setStyle(Paint.Style.FILL);
        paint_.setStrokeWidth(0.0f);
        paint_.setAntiAlias(true);

        Paint outlinePaint;
        // A positive column draws a separate stroke in textColor: column times lineMax, unless 10%
        // of segWidth is not greater than column, in which case that 10% is used. Example:
        // segWidth 50 caps at 5, so column 2 with lineMax 0.5 gives 1, and column 6 gives 5.
        if (itemState.column > 0.0) {
            outlinePaint = new Paint();
            outlinePaint.setAntiAlias(true);
            outlinePaint.setColor(textColor);
            outlinePaint.setStyle(Paint.Style.STROKE);
            float maxStroke = 0.1f * segWidth;
            outlinePaint.setStrokeWidth(maxStroke > itemState.column ? itemState.column * lineMax : maxStroke);
        } else {
            // The fill colour is replaced per cell below, so textColor shows only through
            // outlinePaint; drawOutline only adds a stroke of strokeWidth to the fill.
            paint_.setColor(textColor);
            Paint.Style style;
            if (drawOutline) {
                paint_.setStrokeWidth(strokeWidth);
                style = Paint.Style.FILL_AND_STROKE;
            } else {
                style = Paint.Style.FILL;
            }
            paint_.setStyle(style);
            outlinePaint = null;
        }

        // Unswapped grid: columns advance by stepX and rows by cellHeight, with two extra cells on
        // each axis. Example: width 300 at stepX 30 gives 12 columns and halfColumns 6, so startX
        // is objectWidth - bX - 180 and parity is (6 + 1) % 2 = 1.
        if (swap == 0) {
            float gridWidth = MathUtils.safeDivide(srcImageBuffer.width, stepX);
            float gridHeight = MathUtils.safeDivide(srcImageBuffer.height, cellHeight);
            int columnCount = (int)Math.ceil(gridWidth) + 2;
            int halfColumns = columnCount >> 1;
            int rowCount = (int)Math.ceil(gridHeight) + 2;
            float startX = objectWidth - bX - halfColumns * stepX;
            float startY = objectHeight - bY - (rowCount >> 1) * cellHeight;
            int parity = (halfColumns + 1) % 2;

            // vertical offsets of alternating columns
            float[][] patternReduce = new float[2][];
            // align > 0 builds two mirrored tables chosen per path by h % 2, so alternate pieces
            // stagger oppositely; -2 staggers odd columns by half a cell; -3 shifts every column
            // of pieces after index 2; any other value uses no stagger. Columns pick their entry
            // with (column + parity) % 2.
            if (align > 0) {
                patternReduce[0] = new float[2];
                patternReduce[1] = new float[2];
                patternReduce[0][0] = startY;
                patternReduce[0][1] = startY - halfCellHeight;
                patternReduce[1][0] = startY - halfCellHeight;
                patternReduce[1][1] = startY;
            } else if (align == -2) {
                patternReduce[0] = new float[2];
                patternReduce[0][0] = startY;
                patternReduce[0][1] = startY - halfCellHeight;
            } else if (align == -3) {
                patternReduce[0] = new float[2];
                patternReduce[1] = new float[2];
                patternReduce[0][0] = startY;
                patternReduce[0][1] = startY;
                patternReduce[1][0] = startY - halfCellHeight;
                patternReduce[1][1] = startY - halfCellHeight;
            } else {
                patternReduce[0] = new float[2];
                patternReduce[0][0] = startY;
                patternReduce[0][1] = startY;
            }

            // The piece mask is segWidth by segHeight rounded up, before any pattern scaling.
            int maskWidth = (int)Math.ceil(segWidth);
            int maskHeight = (int)Math.ceil(segHeight);
            ImageBuffer multipleImageBuffer = new ImageBuffer();
            float sampleStartX;
            float sampleStepX;
            float sampleStepY;
            int sampleWidth;
            int sampleHeight;
            // A pattern scale other than 1 resizes dstImageBuffer and scales the mask size,
            // origin, start and steps used for sampling, e.g. scale 2 turns a 200x100 buffer into
            // 400x200.
            if (patternScaleMax != 1.0f) {
                sampleWidth = (int)(patternBufferWidth * patternScaleMax);
                sampleHeight = (int)(patternBufferHeight * patternScaleMax);
                multipleImageBuffer.allocate(sampleWidth, sampleHeight, 4);
                RenderScriptBlur.resizeBuffer(context, multipleImageBuffer, dstImageBuffer);
                buffer = multipleImageBuffer.pixels;
                maskWidth = (int)(segWidth * patternScaleMax);
                originX = (int)(originX * patternScaleMax);
                originY = (int)(originY * patternScaleMax);
                sampleStartX = startX * patternScaleMax;
                sampleStepX = stepX * patternScaleMax;
                sampleStepY = cellHeight * patternScaleMax;
                // startY is scaled in place only after patternReduce has kept the unscaled value,
                // so drawing stays in canvas units while sampling uses the resized buffer.
                startY *= patternScaleMax;
                maskHeight = (int)(segHeight * patternScaleMax);
            } else {
                sampleStartX = startX;
                sampleStepX = stepX;
                sampleStepY = cellHeight;
                sampleWidth = patternBufferWidth;
                sampleHeight = patternBufferHeight;
            }

            // If the mask bitmap cannot be created, no piece is drawn, but the unchanged bitmap is
            // still written back.
            Bitmap objPatternImageBitmap = BitmapUtils.createBitmap(maskWidth, maskHeight, Bitmap.Config.ALPHA_8);
            if (objPatternImageBitmap != null) {
                Canvas objPatternCanvas = new Canvas(objPatternImageBitmap);
                // For each piece the mask is cleared, the path is drawn without antialiasing,
                // scaled about the mask centre, and passed through blurBitmapInto. A failure there
                // returns before the write-back, so srcImageBuffer keeps its contents from before
                // the call.
                for (int h = 0; h < idx; ++h) {
                    Path path_ = objShapeList[h];
                    paint_.setColor(Color.WHITE);
                    paint_.setAntiAlias(false);
                    ImageBuffer patternImageBuffer = new ImageBuffer();
                    objPatternCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    objPatternCanvas.save();
                    objPatternCanvas.scale(patternScaleMax, patternScaleMax,
                            objPatternCanvas.getWidth() * 0.5f,
                            objPatternCanvas.getHeight() * 0.5f);
                    objPatternCanvas.drawPath(path_, paint_);
                    objPatternCanvas.restore();
                    try {
                        blurBitmapInto(context, patternImageBuffer,
                                objPatternImageBitmap.getWidth(),
                                objPatternImageBitmap.getHeight(),
                                objPatternImageBitmap);
                    } catch (Exception ignored) {
                        return;
                    }

                    // samples one color per grid cell into pixels
                    ByteImageOps.l(pixels, buffer, patternImageBuffer.pixels,
                            originX, originY,
                            sampleWidth, sampleHeight,
                            maskWidth, maskHeight,
                            columnCount, rowCount,
                            sampleStartX, sampleStepX,
                            startY, sampleStepY,
                            parity, align, h);
                    // The per-piece mask buffer is released before drawing that piece's cells.
                    patternImageBuffer.reset();

                    paint_.setAntiAlias(true);
                    // Antialiasing is back on for the visible pass, and the stagger table for this
                    // piece is chosen by the align rules above.
                    float[] patternMask_;
                    if (align > 0) {
                        patternMask_ = patternReduce[h % 2];
                    } else if (align == -3) {
                        if (h > 2) {
                            patternMask_ = patternReduce[1];
                        } else {
                            patternMask_ = patternReduce[0];
                        }
                    } else {
                        patternMask_ = patternReduce[0];
                    }
                    canvas_.save();
                    canvas_.translate(startX, 0.0f);

                    // The colour index walks pixels column by column with rows inner, so column 1
                    // row 0 reads index rowCount; the sampler has to fill pixels in that order.
                    int patternColorIndex = 0;
                    for (int column = 0; column < columnCount; ++column) {
                        canvas_.save();
                        // Each column is shifted vertically by its stagger entry; rows then
                        // advance by cellHeight, and the next column moves right by stepX.
                        canvas_.translate(0.0f, patternMask_[(column + parity) % 2]);
                        for (int row = 0; row < rowCount; ++row) {
                            int patternDrawColor_ = ColorAlpha.withAlpha(pixels[patternColorIndex], drawResultAlpha);
                            patternColorIndex++;
                            paint_.setColor(patternDrawColor_);
                            canvas_.drawPath(path_, paint_);
                            if (outlinePaint != null) {
                                canvas_.drawPath(path_, outlinePaint);
                            }
                            canvas_.translate(0.0f, cellHeight);
                        }
                        canvas_.restore();
                        canvas_.translate(stepX, 0.0f);
                    }
                    canvas_.restore();
                }

                BitmapUtils.recycleBitmap(objPatternImageBitmap);
            }
        } else {
            // Swapped grid: the same scheme transposed, with rows advancing by stepY, columns by
            // cellWidth, parity taken from halfRows, and alternate rows shifted horizontally.
            float divideWidth = MathUtils.safeDivide(srcImageBuffer.width, cellWidth);
            float divideHeight = MathUtils.safeDivide(srcImageBuffer.height, stepY);
            int columnCount = (int)Math.ceil(divideWidth) + 2;
            int rowCount = (int)Math.ceil(divideHeight) + 2;
            int halfRows = rowCount >> 1;
            float startX = objectWidth - bX - (columnCount >> 1) * cellWidth;
            float startY = objectHeight - bY - halfRows * stepY;
            int parity = (halfRows + 1) % 2;

            // horizontal offsets of alternating rows
            float[][] patternReduce = new float[2][];
            // Same align rules as the unswapped grid, with the offsets applied to x.
            if (align > 0) {
                patternReduce[0] = new float[2];
                patternReduce[1] = new float[2];
                patternReduce[0][0] = startX;
                patternReduce[0][1] = startX - halfCellWidth;
                patternReduce[1][0] = startX - halfCellWidth;
                patternReduce[1][1] = startX;
            } else if (align == -2) {
                patternReduce[0] = new float[2];
                patternReduce[0][0] = startX;
                patternReduce[0][1] = startX - halfCellWidth;
            } else if (align == -3) {
                patternReduce[0] = new float[2];
                patternReduce[1] = new float[2];
                patternReduce[0][0] = startX;
                patternReduce[0][1] = startX;
                patternReduce[1][0] = startX - halfCellWidth;
                patternReduce[1][1] = startX - halfCellWidth;
            } else {
                patternReduce[0] = new float[2];
                patternReduce[0][0] = startX;
                patternReduce[0][1] = startX;
            }

            int maskWidth = (int)Math.ceil(segWidth);
            int maskHeight = (int)Math.ceil(segHeight);
            ImageBuffer multipleImageBuffer = new ImageBuffer();
            int sampleWidth;
            float sampleStepX;
            float sampleStepY;
            float sampleStartX;
            float sampleStartY;
            int sampleHeight;
            // Unlike the unswapped branch, the sampling start and steps go into separate
            // variables, so startX and startY stay in canvas units.
            if (patternScaleMax != 1.0f) {
                sampleWidth = (int)(patternBufferWidth * patternScaleMax);
                sampleHeight = (int)(patternBufferHeight * patternScaleMax);
                multipleImageBuffer.allocate(sampleWidth, sampleHeight, 4);
                RenderScriptBlur.resizeBuffer(context, multipleImageBuffer, dstImageBuffer);
                buffer = multipleImageBuffer.pixels;
                maskHeight = (int)(segHeight * patternScaleMax);
                originX = (int)(originX * patternScaleMax);
                originY = (int)(originY * patternScaleMax);
                sampleStartY = startY * patternScaleMax;
                sampleStepY = stepY * patternScaleMax;
                sampleStartX = startX * patternScaleMax;
                sampleStepX = cellWidth * patternScaleMax;
                maskWidth = (int)(segWidth * patternScaleMax);
            } else {
                sampleStepY = stepY;
                sampleStartY = startY;
                sampleStartX = startX;
                sampleStepX = cellWidth;
                sampleWidth = patternBufferWidth;
                sampleHeight = patternBufferHeight;
            }

            // The mask bitmap here also falls back to writing back an unchanged image when it
            // cannot be created.
            Bitmap objPatternImageBitmap = BitmapUtils.createBitmap(maskWidth, maskHeight,
                    Bitmap.Config.ALPHA_8);
            if (objPatternImageBitmap != null) {
                Canvas objPatternCanvas = new Canvas(objPatternImageBitmap);
                for (int h = 0; h < idx; ++h) {
                    Path path_ = objShapeList[h];
                    paint_.setColor(Color.WHITE);
                    paint_.setAntiAlias(false);
                    ImageBuffer patternImageBuffer = new ImageBuffer();
                    objPatternCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    objPatternCanvas.save();
                    objPatternCanvas.scale(patternScaleMax, patternScaleMax,
                            objPatternCanvas.getWidth() * 0.5f,
                            objPatternCanvas.getHeight() * 0.5f);
                    objPatternCanvas.drawPath(path_, paint_);
                    objPatternCanvas.restore();
                    try {
                        blurBitmapInto(context, patternImageBuffer,
                                objPatternImageBitmap.getWidth(),
                                objPatternImageBitmap.getHeight(),
                                objPatternImageBitmap);
                    } catch (Exception ignored) {
                        return;
                    }

                    // This sampler takes the y start and step before the x start and step.
                    ByteImageOps.m(pixels, buffer, patternImageBuffer.pixels,
                            originX, originY,
                            sampleWidth, sampleHeight,
                            maskWidth, maskHeight,
                            columnCount, rowCount,
                            sampleStartY, sampleStepY,
                            sampleStartX, sampleStepX,
                            parity, align, h);
                    patternImageBuffer.reset();

                    paint_.setAntiAlias(true);
                    float[] patternMask_;
                    if (align > 0) {
                        patternMask_ = patternReduce[h % 2];
                    } else if (align == -3) {
                        patternMask_ = h > 2 ? patternReduce[1] : patternReduce[0];
                    } else {
                        patternMask_ = patternReduce[0];
                    }
                    canvas_.save();
                    canvas_.translate(0.0f, startY);

                    // The colour index runs row by row with columns inner, the reverse of the
                    // unswapped grid.
                    int patternShapeCount = 0;
                    for (int row = 0; row < rowCount; ++row) {
                        canvas_.save();
                        // Each row is shifted horizontally by its stagger entry; cells advance by
                        // cellWidth and rows by stepY.
                        canvas_.translate(patternMask_[(row + parity) % 2], 0.0f);
                        for (int column = 0; column < columnCount; ++column) {
                            int patternDrawColor_ = ColorAlpha.withAlpha(pixels[patternShapeCount], drawResultAlpha);
                            patternShapeCount++;
                            paint_.setColor(patternDrawColor_);
                            canvas_.drawPath(path_, paint_);
                            if (outlinePaint != null) {
                                canvas_.drawPath(path_, outlinePaint);
                            }
                            canvas_.translate(cellWidth, 0.0f);
                        }
                        canvas_.restore();
                        canvas_.translate(0.0f, stepY);
                    }
                    canvas_.restore();
                }

                BitmapUtils.recycleBitmap(objPatternImageBitmap);
            }
        }

        // The drawn bitmap is read back over pixels, recycled, and copied into srcImageBuffer,
        // which is the only buffer that drawShape changes.
        bitmap_.getPixels(pixels, 0, patternBufferWidth, 0, 0, patternBufferWidth, patternBufferHeight);
        BitmapUtils.recycleBitmap(bitmap_);
        ImageOps.copyPixels(srcImageBuffer.pixels, pixels, patternBufferWidth, patternBufferHeight);
    }

    /**
     * Cell size is item.scaleY and item.angle, each times scale. rotationDegrees is passed on as
     * the rotation and item.count as the colour. Drawn at full opacity with outlines enabled.
     */
    private static void drawShapeWithStyle(Context context, ImageBuffer source,
            ImageBuffer dst,
            ItemState item, PieceResult part,
            float scale, float scaleCompare, float rotationDegrees) {
        // The tile is item.scaleY by item.angle, each times scale, e.g. 20 and 30 at scale 0.5
        // give 10 by 15. item.x and item.y scaled give the grid anchor; scale is passed as lineMax
        // and scaleCompare as the pattern scale.
        float f = 1.0f;
        float tileWidth = item.scaleY * f * scale;
        float tileHeight = item.angle * f * scale;
        float objectWidth = item.x * scale;
        float objectHeight = item.y * scale;
        drawShape(context, source, dst, item, tileWidth, tileHeight, rotationDegrees,
                item.count, objectWidth, objectHeight,
                part.piece, 1.0f, scale, scaleCompare, true);
    }

    private static void drawOutlinedShape(Context context, ImageBuffer source,
            ImageBuffer dst,
            ItemState item, PieceResult part,
            float scale, float scaleCompare, float rotationDegrees) {

        // Ids -1005 and -1004 skip the first-stage call and its alpha fill.
        int shapeId = part.piece.code;
        boolean drawingResult = shapeId != -1005 && shapeId != -1004;

        float f = 1.0f;
        // The tile is square, using scaleY on both axes, and the anchor moves up and left by half
        // a tile. Example: scaleY 40 at scale 0.5 gives a 20-pixel tile, and item.x 100 gives
        // objectWidth 50 - 10 = 40.
        float tileWidth = item.scaleY * f * scale;
        float tileHeight = item.scaleY * f * scale;
        float halfWidth = tileWidth * 0.5f;
        float halfHeight = tileHeight * 0.5f;
        float objectWidth = item.x * scale - halfWidth;
        float objectHeight = item.y * scale - halfHeight;

        if (drawingResult) {
            // The shape position is the anchor minus half the truncated size, e.g. 40 - 10 = 30.
            // Mode 0 is passed with no arrays, and source comes first as in applyEffect's case 14.
            int size = (int) tileWidth;
            int sizeY = (int) tileHeight;
            ByteImageOps.i(source.pixels, dst.pixels, source.width, source.height,
                    size, sizeY, (int) objectWidth - (size >> 1), (int) objectHeight - (sizeY >> 1),
                    0, null, null, null, 0);
            // Every pixel of source is then set to alpha 255 before the pattern is drawn.
            ImageOps.fillAlpha(source.pixels, 255, source.width, source.height);
        }

        // Opaque white is passed as the colour, and outlines are off for this pass.
        drawShape(context, source, dst,
                item, tileWidth, tileHeight, rotationDegrees, Color.WHITE,
                objectWidth, objectHeight,
                part.piece, 1.0f, scale, scaleCompare, false);

        // Only id -1002 gets a second pass.
        if (part.piece.code != -1002) {
            return;
        }

        // The second pass is anchored another half tile up and left, e.g. 40 - 10 = 30, and drawn
        // at textOpacity 0.5, which is alpha 127.
        drawShape(context, source, dst,
                item, tileWidth, tileHeight, rotationDegrees, Color.WHITE,
                objectWidth - halfWidth, objectHeight - halfHeight,
                part.piece, 0.5f, scale, scaleCompare, false);
    }

    public static void resizePair(Context context, ImageBuffer first, ImageBuffer second,
            ImageBuffer source) {
        // Resizes source into both buffers in one RenderScriptBlur.resizeAll call; their target
        // sizes come from the buffers themselves.
        RenderScriptBlur.resizeAll(context, source, new ImageBuffer[]{first, second});
    }

    public static void resizeWithMasks(Context context, ImageBuffer scaledFirst, ImageBuffer scaledSecond,
            ImageBuffer maskFirst, ImageBuffer maskSecond, ImageBuffer source) {
        // One input allocation feeds two bicubic passes at the sizes already set on scaledFirst
        // and scaledSecond; both outputs are read back as four channels.
        RenderScript rs = RenderScriptBlur.getRenderScript(context);
        ScriptIntrinsicResize scriptResize = RenderScriptBlur.createResizer(rs);
        Allocation inAllocation = RenderScriptBlur.createAllocation(rs, Element.RGBA_8888(rs),
                source.width, source.height);
        Allocation firstAllocation = RenderScriptBlur.createAllocation(rs, Element.RGBA_8888(rs),
                scaledFirst.width, scaledFirst.height);
        Allocation secondAllocation = RenderScriptBlur.createAllocation(rs, Element.RGBA_8888(rs),
                scaledSecond.width, scaledSecond.height);
        // setInput must run before forEach_bicubic, and the one input binding serves both output
        // passes.
        inAllocation.copyFrom(source.pixels);
        scriptResize.setInput(inAllocation);
        scriptResize.forEach_bicubic(firstAllocation);
        RenderScriptBlur.readAllocation(scaledFirst, firstAllocation, scaledFirst.width, scaledFirst.height, 4);
        scriptResize.forEach_bicubic(secondAllocation);
        RenderScriptBlur.readAllocation(scaledSecond, secondAllocation, scaledSecond.width, scaledSecond.height, 4);
        // The single-channel masks are allocated at the scaled sizes and extracted only after both
        // RGBA results have been read back.
        maskFirst.allocate(scaledFirst.width, scaledFirst.height, 1);
        ImageOps.extractChannel(maskFirst.pixels, scaledFirst.pixels, scaledFirst.width, scaledFirst.height);
        maskSecond.allocate(scaledSecond.width, scaledSecond.height, 1);
        ImageOps.extractChannel(maskSecond.pixels, scaledSecond.pixels, scaledSecond.width, scaledSecond.height);
    }

    public static void resizePairWithMasks(Context context, ImageBuffer first, ImageBuffer second,
            ImageBuffer scaledFirst, ImageBuffer scaledSecond, ImageBuffer maskFirst, ImageBuffer maskSecond,
            ImageBuffer maskSource, ImageBuffer source) {
        // First resizes source into first and second, then does the same two-output bicubic pass
        // and mask extraction as resizeWithMasks, but from maskSource instead of source.
        RenderScriptBlur.resizeAll(context, source, new ImageBuffer[]{first, second});
        RenderScript rs = RenderScriptBlur.getRenderScript(context);
        ScriptIntrinsicResize scriptResize = RenderScriptBlur.createResizer(rs);
        Allocation inAllocation = RenderScriptBlur.createAllocation(rs, Element.RGBA_8888(rs),
                maskSource.width, maskSource.height);
        Allocation firstAllocation = RenderScriptBlur.createAllocation(rs, Element.RGBA_8888(rs),
                scaledFirst.width, scaledFirst.height);
        Allocation secondAllocation = RenderScriptBlur.createAllocation(rs, Element.RGBA_8888(rs),
                scaledSecond.width, scaledSecond.height);
        // The input allocation was sized from maskSource, so its pixels must match maskSource's
        // width and height at four channels.
        inAllocation.copyFrom(maskSource.pixels);
        scriptResize.setInput(inAllocation);
        scriptResize.forEach_bicubic(firstAllocation);
        RenderScriptBlur.readAllocation(scaledFirst, firstAllocation, scaledFirst.width, scaledFirst.height, 4);
        scriptResize.forEach_bicubic(secondAllocation);
        RenderScriptBlur.readAllocation(scaledSecond, secondAllocation, scaledSecond.width, scaledSecond.height, 4);
        maskFirst.allocate(scaledFirst.width, scaledFirst.height, 1);
        ImageOps.extractChannel(maskFirst.pixels, scaledFirst.pixels, scaledFirst.width, scaledFirst.height);
        maskSecond.allocate(scaledSecond.width, scaledSecond.height, 1);
        ImageOps.extractChannel(maskSecond.pixels, scaledSecond.pixels, scaledSecond.width, scaledSecond.height);
    }

    public static boolean blendRect(ImageBuffer result, ImageBuffer reference, Rect rect) {
        // Returns false for a rect with no area, an invalid reference, or an allocation that
        // leaves result invalid. Otherwise result is reallocated to the rect's size with one
        // channel and NativeCopy.f gets the rect's left and top as the offset.
        if (rect.width() <= 0 || rect.height() <= 0 || !reference.isValid()) return false;

        result.allocate(rect.width(), rect.height(), 1);
        if (!result.isValid()) return false;

        NativeCopy.f(rect.left, rect.top,
                result.pixels, reference.pixels,
                result.width, result.height,
                reference.width, reference.height);
        return true;
    }

    public static boolean copyRectChannel(ImageBuffer result, ImageBuffer reference, Rect rect) {
        // Unlike blendRect, nothing is allocated: result must already be valid, its own size is
        // used, and only the rect's left and top are read.
        if (result == null || !result.isValid() || !reference.isValid()) {
            return false;
        }

        NativeCopy.e(rect.left, rect.top,
                result.pixels, reference.pixels,
                result.width, result.height,
                reference.width, reference.height);
        return true;
    }

    public static boolean copyRectRgba(ImageBuffer result, ImageBuffer reference, Rect rect) {
        // Same checks and allocation as blendRect but with four channels, using the routine and
        // argument order of resizeToBitmap's crop.
        if (rect.width() <= 0 || rect.height() <= 0 || !reference.isValid()) return false;

        result.allocate(rect.width(), rect.height(), 4);
        if (!result.isValid()) return false;

        NativeCopy.h(rect.left, rect.top,
                result.pixels, reference.pixels,
                result.width, result.height,
                reference.width, reference.height);
        return true;
    }

    public static boolean copyRectInverted(ImageBuffer result, ImageBuffer reference, Rect rect) {
        // Same checks as copyRectChannel: result keeps its own size, and only the rect's corner is
        // passed to NativeCopy.i.
        if (result == null || !result.isValid() || !reference.isValid()) {
            return false;
        }

        NativeCopy.i(rect.left, rect.top,
                result.pixels, reference.pixels,
                result.width, result.height,
                reference.width, reference.height);
        return true;
    }
}
