/*
 * Describes how one shape icon is drawn and renders it into a square bitmap of side ceil(maxSize).
 * Public fields hold the drawing choice (mode, code, style), colors, stroke scale, rotation and
 * offsets, and render reads them while IconDrawer supplies the geometry. The shape sits in a
 * centered square of side maxSize × ratio, and it is rotated about that square's center when
 * rotation plus rotationOffset is nonzero. copyFrom copies every field and backs the copy
 * constructor.
 */
package jp.eltabex.android.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.eltabex.android.util.BitmapUtils;

public class ShapeStyle {

  public int mode;
  public int code;
  public float sizeRatio;
  public int   strokeColor;
  public int   fillColor;
  public float strokeRatio;
  public float rotationOffset;
  public float rotation;
  public float spin;

  public float offsetX;
  public float offsetY;

  /**
   * The field starts at 2 (stroke only) because the no-argument constructor leaves it untouched.
   */
  public int style = 2;

  /** コンストラクタ */
  public ShapeStyle() {
    mode = 0;
    code = 0;
    sizeRatio = 0.8f;
    strokeColor = Color.WHITE;
    fillColor = Color.WHITE;
    strokeRatio = 1;
    rotationOffset = 0;
    rotation = 0;
    spin = 0;
    offsetX = 0;
    offsetY = 0;
  }

  public ShapeStyle(int mode, int code, float sizeRatio,
                    int strokeColor, int fillColor, float strokeRatio,
                    float rotation, float offsetX, float offsetY, int style) {
    this.mode = mode;
    this.code = code;
    this.sizeRatio = sizeRatio;
    this.strokeColor = strokeColor;
    this.fillColor = fillColor;
    this.strokeRatio = strokeRatio;
    // rotationOffset and spin are reset to 0 whatever the other arguments are.
    this.rotationOffset = 0;
    this.rotation = rotation;
    this.spin = 0;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    this.style = style;
  }

  /** copy */
  public ShapeStyle(ShapeStyle src) {
    // copyFrom is final, so a subclass cannot override the method this constructor relies on.
    copyFrom(src);
  }

  public static Bitmap render(float maxSize, float ratio, ShapeStyle shapeStyle, Bitmap.Config config) {
    IconDrawer iconDrawer = new IconDrawer();
    iconDrawer.settings = shapeStyle;
    int strokeColor = shapeStyle.strokeColor;
    int fillColor = shapeStyle.fillColor;
    // ALPHA_8 ではアルファ値のみ残し、RGB を白にする
    if (config == Bitmap.Config.ALPHA_8) {
      // For example, 0x80FF0000 becomes 0x80FFFFFF.
      strokeColor = (strokeColor & 0xff000000) | 0x00ffffff;
      fillColor = (fillColor & 0xff000000) | 0x00ffffff;
    }
    int maxBitmapSize = (int)Math.ceil(maxSize);
    Bitmap result = BitmapUtils.createBitmap(maxBitmapSize, maxBitmapSize, config);
    // A null bitmap from BitmapUtils is returned as is, so callers must handle null.
    if (result == null) {
      return result;
    }
    Canvas canvas = new Canvas(result);
    Path targetOutlineShape = new Path();
    RectF targetRect = new RectF();
    // 中央に配置した正方形
    targetRect.bottom = targetRect.right = maxSize * ratio;
    // Example: maxSize 100 and ratio 0.8 give side 80, left = top = 10 and right = bottom = 90.
    targetRect.left = (maxSize-targetRect.right)*0.5f;
    targetRect.top = (maxSize-targetRect.bottom)*0.5f;
    targetRect.right += targetRect.left;
    targetRect.bottom += targetRect.top;
    // Only modes 2 and 0 draw; any other mode returns the blank bitmap.
    switch (shapeStyle.mode) {
      case 2: // rect
        float rotation = shapeStyle.rotation + shapeStyle.rotationOffset;
        if (rotation != 0) {
          canvas.rotate(rotation, targetRect.centerX(), targetRect.centerY());
        }
        iconDrawer.drawShapeIcon(canvas, targetRect, strokeColor, fillColor);
        break;
      case 0: // shape
        // Codes 29000 to 29999 select a stroked shape by index code − 29000, so 29003 draws index
        // 3. Rotation is passed to drawStrokedShape instead of rotating the canvas.
        if (29000 <= shapeStyle.code && shapeStyle.code < 30000) {
          PointF pos = new PointF(targetRect.centerX(), targetRect.centerY());
          // A fill with alpha 255 is drawn straight onto the target canvas.
          if ((fillColor & 0xff000000) == 0xff000000) {
            IconDrawer.drawStrokedShape(canvas, pos, targetRect.width() * 0.5f, targetRect.height() * 0.5f,
                shapeStyle.rotation+shapeStyle.rotationOffset, shapeStyle.code - 29000, fillColor);
          } else {
            // A translucent fill is drawn opaque on a scratch bitmap and composited once. The
            // alpha of fillColor then applies uniformly, even where the shape overlaps itself.
            // If the scratch bitmap cannot be created, nothing is drawn.
            Bitmap tmpShape = BitmapUtils.createBitmap(maxBitmapSize, maxBitmapSize, Bitmap.Config.ARGB_8888);
            if (tmpShape != null) {
              Canvas tmpCanvas = new Canvas(tmpShape);
              fillColor = (fillColor & 0x00ffffff) | 0xff000000;
              IconDrawer.drawStrokedShape(tmpCanvas, pos, targetRect.width() * 0.5f, targetRect.height() * 0.5f,
                  shapeStyle.rotation+shapeStyle.rotationOffset, shapeStyle.code - 29000, fillColor);
              Paint paint = new Paint();
              paint.setAlpha(Color.alpha(shapeStyle.fillColor));
              canvas.drawBitmap(tmpShape, 0, 0, paint);
              BitmapUtils.recycleBitmap(tmpShape);
            }
          }
        } else {
          iconDrawer.addShapePath(targetOutlineShape, targetRect);
          Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
          // The stroke width is strokeRatio × ratio, which does not depend on maxSize.
          paint.setStrokeWidth(shapeStyle.strokeRatio*ratio);
          paint.setStyle(Paint.Style.FILL);
          paint.setAntiAlias(true);
          rotation = shapeStyle.rotation + shapeStyle.rotationOffset;
          if (rotation != 0) {
            canvas.rotate(rotation, targetRect.centerX(), targetRect.centerY());
          }
          // Style 0 and any unknown value fill with fillColor, and 2 strokes with strokeColor.
          // Style 1 fills first, then the drawPath below draws the same path as a stroke.
          switch (shapeStyle.style) {
            default:
            case 0: // Fill
              paint.setColor(fillColor);
              paint.setStyle(Paint.Style.FILL);
              break;
            case 2: // Stroke
              paint.setColor(strokeColor);
              paint.setStyle(Paint.Style.STROKE);
              break;
            case 1:  // Fill and Stroke
              paint.setColor(fillColor);
              paint.setStyle(Paint.Style.FILL);
              canvas.drawPath(targetOutlineShape, paint);
              paint.setColor(strokeColor);
              paint.setStyle(Paint.Style.STROKE);
              break;
          }
          canvas.drawPath(targetOutlineShape, paint);
          // addCircleAndStrokeWidth receives the already drawn path. A nonzero returned width adds
          // a second stroke in strokeColor at that width, still under the canvas rotation.
          float strokeWidth = iconDrawer.addCircleAndStrokeWidth(targetOutlineShape, targetRect);
          if (strokeWidth != 0) {
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            canvas.drawPath(targetOutlineShape, paint);
          }
        }
        break;
    }
    return result;
  }

  /**
   * Every field is copied, style included, so a copy renders identically through render.
   */
  public final void copyFrom(ShapeStyle src) {
    mode = src.mode;
    code = src.code;
    sizeRatio = src.sizeRatio;
    strokeColor = src.strokeColor;
    fillColor = src.fillColor;
    strokeRatio = src.strokeRatio;
    rotationOffset = src.rotationOffset;
    rotation = src.rotation;
    spin = src.spin;
    offsetX = src.offsetX;
    offsetY = src.offsetY;
    style = src.style;
  }
}
