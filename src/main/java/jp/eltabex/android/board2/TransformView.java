/*
 * Draws a rotatable selection frame for one of several numbered shape codes and lets the user
 * reshape it through four child handle views and touch gestures. setShapeAndBounds stores the
 * bounds and rotation, places and styles the handles through updateLayout, and fades the frame in.
 * onDraw then strokes the shape on a canvas rotated about the bounds center. onTouchEvent sends a
 * single finger either to a handle-specific resize or rotate, chosen on press into dragMode, or to
 * a plain translation, and sends two or more fingers to handleMultiTouch for pinch scaling and
 * twist rotation. Every path edits the shared bounds and rotation, calls updateLayout to move the
 * handles, invalidates, and reports to the optional listener: onGestureStart on press,
 * onStateChanged(true) on each change, then onStateChanged(false) and onGestureEnd when the
 * gesture ends, while animateAlpha fades the frame in for the gesture and out afterwards.
 */
package jp.eltabex.android.board2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.util.ByteUtils;
import jp.eltabex.android.util.MathUtils;

/**
 * View for drawing/editing shapes with transformation handles.
 */
public final class TransformView extends FrameLayout {

    /** Listener for state changes */
    public TransformListener listener = null;
    /** Color scheme */
    private ColorScheme colors = new ColorScheme();

    /** Stroke color */
    private int color = AppConfig.getDefaultColor();
    /** Handle color */
    private int handleColor = AppConfig.getDefaultColor();

    /** Selection frame shape (-1 means none) */
    private int shape = 5;
    /** Selection frame bounds */
    public final RectF bounds = new RectF();
    /** Rotation angle in degrees */
    public float rotation = 0.0f;
    /** Stroke width */
    public float strokeWidth = 2f;
    /** Offset of the outer frame for double shapes */
    public float padding = 0f;
    /** Enables pinch gestures */
    public boolean scalable = true;
    /** Enables rotation */
    public boolean rotatable = true;
    /** Maximum width/height */
    private float maxWidth = 999999, maxHeight = 999999;
    /** Enables pinch scaling */
    private boolean keepRatio = true;

    /** Handle views */
    private ShapeView leftHandle = null;
    private ShapeView rightHandle = null;
    private ShapeView topHandle = null;
    private ShapeView bottomHandle = null;

    /** Touch/drag enabled */
    public boolean touchable = true;
    /** Last touch point */
    private PointF lastTouch = new PointF();
    /** Last pointer count for gesture detection */
    private int lastPointerCount = -1;
    /** Last distance between touches for multi-touch */
    private double lastDistance = -1;
    /** Whether tracking touch movement */
    private boolean tracking = false;
    /** Previous first pointer X */
    private float prevX1 = 0f;
    /** Previous first pointer Y */
    private float prevY1 = 0f;
    /** Previous second pointer X */
    private float prevX2 = 0f;
    /** Previous second pointer Y */
    private float prevY2 = 0f;
    /** Dragged handle (0 none, 1-4 handle, -1 rotation snapped) */
    private int dragMode = 0;

    /** Touch detection radius */
    private float touchRadius = 20f;

    /** Reusable paint for drawing */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Reusable rect for calculations */
    private final RectF tempRect = new RectF();


    /**
     * Constructor.
     * @param context Framework context
     */
    public TransformView(Context context) {
        // Passes a null attribute set, so no XML attributes are read. The handles must be built
        // right here, because updateLayout, setHandleColor and animateAlpha use all four handle
        // fields without null checks.
        super(context, null);
        initHandles();
    }

    /**
     * Creates handle views.
     */
    private void initHandles() {
        // handle settings
        int size = AppConfig.handleSize();
        // The hit box is as wide as a handle. A handle size of 40 gives a radius of 20, so a press
        // selects a handle when the handle center lies strictly within 20 px of the finger on both
        // axes.
        touchRadius = (float)size * 0.5f;

        // create handle views
        for (int i = 0; i < 4; ++i) {
            ShapeView handle = new ShapeView(getContext());
            handle.setTag(i);
            // The first style uses the textColor of the default ColorScheme, since setStyle can
            // only run after construction. updateLayout later rewrites parts of this style for
            // each shape code.
            handle.setLayoutParams(new FrameLayout.LayoutParams(size, size));

            // set shape style
            handle.setShape(new ShapeStyle(
                    0, 26000, 0.7f, colors.textColor, colors.textColor,
                    AppConfig.handleLineWidth(), 0f, 0.5f, 0f, 0));

            switch (i) {
                case 0: leftHandle = handle; break;
                case 1: rightHandle = handle; break;
                case 2: topHandle = handle; break;
                default: bottomHandle = handle; break;
            }
            // The handles are child views, so the framework draws them after this view's own
            // onDraw, which puts them on top of the stroked frame.
            ViewUtils.addViewSafely(this, handle);
        }
    }

    /**
     * Normalizes angle to -180 to 180 range.
     * @param angle Angle in degrees
     * @return Normalized angle
     */
    private static float normalizeAngle(float angle) {
        // Only one 360 step is applied, so the result lands in -180..180 only for inputs within
        // -540..540. For example, 190 becomes -170 and -200 becomes 160, while 600 comes back as
        // 240.
        if (angle < -180f) {
            angle += 360f;
        } else if (angle > 180f) {
            angle -= 360f;
        }
        return angle;
    }

    /**
     * Calculates angle from (x1,y1) to (x2,y2).
     * @param x1 Start X
     * @param y1 Start Y
     * @param x2 End X
     * @param y2 End Y
     * @return Angle in degrees
     */
    private static float angleBetween(float x1, float y1, float x2, float y2) {
        // atan2 takes y first and returns -π..π, so the result is -180..180 degrees with 0 along
        // +x. Screen y grows downward, so positive angles turn clockwise, and (0,0) to (0,10)
        // gives 90.
        return (float)Math.toDegrees(Math.atan2((y2 - y1), (x2 - x1)));
    }

    /**
     * Handles multi-pointer gestures (pinch/rotate).
     * @param event Touch event
     */
    private void handleMultiTouch(MotionEvent event) {
        // When scalable is false the whole multi-touch path is skipped, rotation and the field
        // updates included, so lastPointerCount stays -1.
        if (!scalable) return;

        // Only the first two pointers are read. A third finger changes pointerCount, which resets
        // the baseline, but it does not change the geometry.
        int pointerCount = event.getPointerCount();
        float x1 = event.getX(0);
        float y1 = event.getY(0);
        float x2 = event.getX(1);
        float y2 = event.getY(1);
        double len = MathUtils.distance(x1, y1, x2, y2);

        // Pointers 10 px apart or closer are ignored entirely and the previous values are kept. As
        // a result lastDistance is only ever set from a distance above 10, and the ratio below
        // never divides by a tiny base.
        if (len > 10) {
            // pointer midpoint
            PointF midPoint = new PointF();
            // A fresh PointF is made each time because it is stored as lastTouch below, not
            // copied.
            MathUtils.setMidpoint(midPoint, x1, y1, x2, y2);

            // pointer count is same -> update layout
            if (lastPointerCount == pointerCount) {
                // calculate scale factor
                if (keepRatio && len > 0 && lastDistance > 0) {
                    // Scaling is incremental: each event multiplies the current size by the change
                    // since the previous event. The first event of a gesture only records the
                    // baseline, because lastPointerCount is then -1 or a different count. Example:
                    // bounds of 100x50 and fingers going from 100 to 120 px apart give a ratio of
                    // 1.2 and a size of 120x60. Growth is applied only while both new sizes stay
                    // strictly under maxWidth and maxHeight; otherwise the size is kept for this
                    // event but rotation still updates.
                    float ratio = (float)(len / lastDistance);
                    float w = bounds.width();
                    float h = bounds.height();
                    float w2 = w * ratio;
                    float h2 = ratio * h;

                    // check maximum size
                    if (maxWidth > w2 && maxHeight > h2) {
                        // Half of the growth goes to each side, so the center stays fixed. In the
                        // example above each side moves out by 10 horizontally and 5 vertically.
                        float d_w = (w2 - w) * 0.5f;
                        float d_h = (h2 - h) * 0.5f;

                        // update layout
                        bounds.left -= d_w;
                        bounds.top -= d_h;
                        bounds.right += d_w;
                        bounds.bottom += d_h;
                    }
                }

                // calculate rotation
                if (rotatable) {
                    // Rotation follows the twist of the finger pair. It is the angle of the
                    // current pointer-0 to pointer-1 line minus that of the previous line, and the
                    // prev fields are valid here because the count check proves an earlier event
                    // stored them. Wrapping keeps the seam correct: 170 - (-170) = 340 becomes
                    // -20.
                    float angle1 = angleBetween(x1, y1, x2, y2);
                    float angle2 = angleBetween(prevX1, prevY1, prevX2, prevY2);
                    float deltaDegrees = normalizeAngle(angle1 - angle2);

                    // update angle
                    rotation += deltaDegrees;
                }

                // Bounds and rotation are passed back unchanged, so the real effect of this call
                // is to move the handles onto the new frame.
                updateLayout(shape, bounds.left, bounds.top,
                        bounds.right, bounds.bottom, rotation);
                invalidate();
                notifyChanged(true);
            }

            // update class fields
            lastTouch = midPoint;
            lastDistance = len;
            lastPointerCount = pointerCount;
            // tracking marks that a multi-touch gesture ran. It sends later one-finger events to
            // the continuation branch of onTouchEvent until the gesture ends.
            tracking = true;
            prevX1 = x1;
            prevY1 = y1;
            prevX2 = x2;
            prevY2 = y2;
        }
    }

    /**
     * Moves view to center coordinates.
     * @param handle View to move
     * @param x Center X
     * @param y Center Y
     */
    private static void moveView(View handle, int x, int y) {
        // Callers truncate the coordinates to int before they are turned back into float, so
        // handles snap to whole pixels toward zero; 10.7 becomes 10.
        ViewUtils.setCenterPosition(handle, (float) x, (float) y);
    }

    /**
     * Checks if point is strictly within rectangular bounds.
     * @param x Point X
     * @param y Point Y
     * @param left Left bound
     * @param top Top bound
     * @param right Right bound
     * @param bottom Bottom bound
     * @return True if within bounds
     */
    private static boolean isPointInRect(float x, float y, float left, float top, float right, float bottom) {
        // All comparisons are strict, so a point exactly on an edge counts as outside. Callers
        // pass the handle spot as the point and a touchRadius box around the finger as the
        // rectangle, which is the same as testing the finger against a box around the handle.
        return left < x && x < right && top < y && y < bottom;
    }

    /**
     * Returns the idle handle color based on shape type.
     * @return Handle color
     */
    private int idleHandleColor() {
        // Shape codes above 1000 use borderColor both idle and active, so their handles keep one
        // color while dragged. Smaller codes switch from textColor to accentColor.
        return shape > 1000 ? colors.borderColor : colors.textColor;
    }

    /**
     * Returns the active handle color based on shape type.
     * @return Handle color
     */
    private int activeHandleColor() {
        return shape > 1000 ? colors.borderColor : colors.accentColor;
    }

    /**
     * Sets handle color for all handles.
     * @param color Handle color
     */
    private void setHandleColor(int color) {
        // All four handles are recolored, including any that updateLayout made inactive.
        this.handleColor = color;
        leftHandle.setColorAndInvalidate(color, true);
        rightHandle.setColorAndInvalidate(color, true);
        topHandle.setColorAndInvalidate(color, true);
        bottomHandle.setColorAndInvalidate(color, true);
    }

    /**
     * Sets shape and bounding rectangle and places the handles.
     * @param shape Shape type
     * @param left Left bound
     * @param top Top bound
     * @param right Right bound
     * @param bottom Bottom bound
     * @param rotation Rotation in degrees
     */
    private void updateLayout(int shape,
            float left, float top, float right, float bottom, float rotation){

        // onTouchEvent often passes the values of bounds back in, so these stores can be no-ops.
        // What matters then is the handle placement and styling below. bounds is also a public
        // field that callers can read.
        this.shape = shape;
        bounds.left = left;
        bounds.top = top;
        bounds.right = right;
        bounds.bottom = bottom;
        this.rotation = rotation;

        // set default background
        if (this.shape < 1000) {
            // Every code under 1000, including -1, resets all four handles to the default style
            // and removes any background. This undoes the styles and backgrounds the 1001–1003
            // cases set, when a selection switches from one of those codes to a plain shape.
            ShapeStyle shapeStyle;
            shapeStyle = leftHandle.getShape();
            shapeStyle.mode = 0;
            shapeStyle.code = 26000;
            shapeStyle.offsetX = 0.5f;
            shapeStyle.sizeRatio = 0.7f;
            shapeStyle.strokeColor = colors.textColor;
            shapeStyle.fillColor = shapeStyle.strokeColor;
            leftHandle.setBackground(null);
            shapeStyle = rightHandle.getShape();
            shapeStyle.mode = 0;
            shapeStyle.code = 26000;
            shapeStyle.offsetX = 0.5f;
            shapeStyle.sizeRatio = 0.7f;
            shapeStyle.strokeColor = colors.textColor;
            shapeStyle.fillColor = shapeStyle.strokeColor;
            rightHandle.setBackground(null);
            shapeStyle = topHandle.getShape();
            shapeStyle.mode = 0;
            shapeStyle.code = 26000;
            shapeStyle.offsetX = 0.5f;
            shapeStyle.sizeRatio = 0.7f;
            shapeStyle.strokeColor = colors.textColor;
            shapeStyle.fillColor = shapeStyle.strokeColor;
            topHandle.setBackground(null);
            shapeStyle = bottomHandle.getShape();
            shapeStyle.mode = 0;
            shapeStyle.code = 26000;
            shapeStyle.offsetX = 0.5f;
            shapeStyle.sizeRatio = 0.7f;
            shapeStyle.strokeColor = colors.textColor;
            shapeStyle.fillColor = shapeStyle.strokeColor;
            bottomHandle.setBackground(null);
        }

        // set handle states
        switch (this.shape) {
            // Code -1 means no shape: the handles are made inactive but are not moved.
            case -1:
                ViewUtils.setInactive(leftHandle, true);
                ViewUtils.setInactive(rightHandle, true);
                ViewUtils.setInactive(topHandle, true);
                ViewUtils.setInactive(bottomHandle, true);
                break;
            // Circle and oval codes place the handles at the four edge midpoints of the unrotated
            // bounds.
            case 1:
            case 2:
                ViewUtils.setInactive(leftHandle, false);
                ViewUtils.setInactive(rightHandle, false);
                ViewUtils.setInactive(topHandle, false);
                ViewUtils.setInactive(bottomHandle, false);
                moveView(leftHandle, (int) this.bounds.left, (int) this.bounds.centerY());
                moveView(rightHandle, (int) this.bounds.right, (int) this.bounds.centerY());
                moveView(topHandle, (int) this.bounds.centerX(), (int) this.bounds.top);
                moveView(bottomHandle, (int) this.bounds.centerX(), (int) this.bounds.bottom);
                break;
            // The rectangle code gives the top corners to the left and right handles, and the
            // bottom-left and bottom-right corners to the top and bottom handles. onTouchEvent
            // relies on this pairing when it checks bottomHandle for dragMode 1 and topHandle for
            // dragMode 4.
            case 3:
                ViewUtils.setInactive(leftHandle, false);
                ViewUtils.setInactive(rightHandle, false);
                ViewUtils.setInactive(topHandle, false);
                ViewUtils.setInactive(bottomHandle, false);
                moveView(leftHandle, (int) this.bounds.left, (int) this.bounds.top);
                moveView(rightHandle, (int) this.bounds.right, (int) this.bounds.top);
                moveView(topHandle, (int) this.bounds.left, (int) this.bounds.bottom);
                moveView(bottomHandle, (int) this.bounds.right, (int) this.bounds.bottom);
                break;
            // Codes 4 and 5 use two handles. The left one sits at the center and moves the center;
            // the right one sits at the right edge and resizes and rotates. The top and bottom
            // handles are made inactive and stay where they were.
            case 4:
            case 5:
                ViewUtils.setInactive(leftHandle, false);
                ViewUtils.setInactive(rightHandle, false);
                ViewUtils.setInactive(topHandle, true);
                ViewUtils.setInactive(bottomHandle, true);
                moveView(leftHandle, (int) this.bounds.centerX(), (int) this.bounds.centerY());
                moveView(rightHandle, (int) this.bounds.right, (int) this.bounds.centerY());
                break;
            // The double shapes 6 and 7 make every handle inactive but still place them at the
            // edge midpoints.
            case 6:
            case 7:
                ViewUtils.setInactive(leftHandle, true);
                ViewUtils.setInactive(rightHandle, true);
                ViewUtils.setInactive(topHandle, true);
                ViewUtils.setInactive(bottomHandle, true);
                moveView(leftHandle, (int) this.bounds.left, (int) this.bounds.centerY());
                moveView(rightHandle, (int) this.bounds.right, (int) this.bounds.centerY());
                moveView(topHandle, (int) this.bounds.centerX(), (int) this.bounds.top);
                moveView(bottomHandle, (int) this.bounds.centerX(), (int) this.bounds.bottom);
                break;
            // Code 1001 keeps only the left and right handles active and gives each its own mode 1
            // style and background. The styles of the top and bottom handles are left as they
            // were, since the reset above skips codes over 1000.
            case 1001: {
                ViewUtils.setInactive(leftHandle, false);
                ViewUtils.setInactive(rightHandle, false);
                ViewUtils.setInactive(topHandle, true);
                ViewUtils.setInactive(bottomHandle, true);
                moveView(leftHandle, (int) this.bounds.left, (int) this.bounds.centerY());
                moveView(rightHandle, (int) this.bounds.right, (int) this.bounds.centerY());
                moveView(topHandle, (int) this.bounds.centerX(), (int) this.bounds.top);
                moveView(bottomHandle, (int) this.bounds.centerX(), (int) this.bounds.bottom);

                ShapeStyle shapeStyle;
                shapeStyle = leftHandle.getShape();
                shapeStyle.mode = 1;
                shapeStyle.code = 103;
                shapeStyle.offsetX = 0.0f;
                shapeStyle.sizeRatio = 0.8f;
                shapeStyle.strokeColor = colors.borderColor;
                shapeStyle.fillColor = shapeStyle.strokeColor;
                leftHandle.setBackground(ViewUtils.filledCircle(colors.textColor));
                shapeStyle = rightHandle.getShape();
                shapeStyle.mode = 1;
                shapeStyle.code = 151;
                shapeStyle.offsetX = 0.0f;
                shapeStyle.sizeRatio = 0.8f;
                shapeStyle.strokeColor = colors.borderColor;
                shapeStyle.fillColor = shapeStyle.strokeColor;
                int[] gradientColors = { -22785, -90, -4993537 };
                rightHandle.setBackground(ViewUtils.gradientCircle(gradientColors,
                        ViewUtils.getEffectiveWidth(rightHandle), ViewUtils.getEffectiveHeight(rightHandle)));
                break;
            }
            // Codes 1002 and 1003 place all four handles on the corners, in the same pairing as
            // the rectangle, and style each one. The two codes differ only in the right handle's
            // code.
            case 1002:
            case 1003: {
                ViewUtils.setInactive(leftHandle, false);
                ViewUtils.setInactive(rightHandle, false);
                ViewUtils.setInactive(topHandle, false);
                ViewUtils.setInactive(bottomHandle, false);
                moveView(leftHandle, (int) this.bounds.left, (int) this.bounds.top);
                moveView(rightHandle, (int) this.bounds.right, (int) this.bounds.top);
                moveView(topHandle, (int) this.bounds.left, (int) this.bounds.bottom);
                moveView(bottomHandle, (int) this.bounds.right, (int) this.bounds.bottom);

                ShapeStyle shapeStyle;
                shapeStyle = leftHandle.getShape();
                shapeStyle.mode = 1;
                shapeStyle.code = 103;
                shapeStyle.offsetX = 0.0f;
                shapeStyle.sizeRatio = 0.8f;
                shapeStyle.strokeColor = colors.borderColor;
                shapeStyle.fillColor = shapeStyle.strokeColor;
                leftHandle.setBackground(ViewUtils.filledCircle(colors.textColor));
                shapeStyle = topHandle.getShape();
                shapeStyle.mode = 1;
                shapeStyle.code = 151;
                shapeStyle.offsetX = 0.0f;
                shapeStyle.sizeRatio = 0.8f;
                shapeStyle.strokeColor = colors.borderColor;
                shapeStyle.fillColor = shapeStyle.strokeColor;
                topHandle.setBackground(ViewUtils.filledCircle(colors.textColor));
                shapeStyle = bottomHandle.getShape();
                shapeStyle.mode = 1;
                shapeStyle.code = 105;
                shapeStyle.offsetX = 0.0f;
                shapeStyle.sizeRatio = 0.8f;
                shapeStyle.strokeColor = colors.borderColor;
                shapeStyle.fillColor = shapeStyle.strokeColor;
                bottomHandle.setBackground(ViewUtils.filledCircle(colors.textColor));
                shapeStyle = rightHandle.getShape();
                shapeStyle.mode = 1;
                shapeStyle.code = this.shape == 1003 ? 106 : 104;
                shapeStyle.offsetX = 0.0f;
                shapeStyle.sizeRatio = 0.8f;
                shapeStyle.strokeColor = colors.borderColor;
                shapeStyle.fillColor = shapeStyle.strokeColor;
                rightHandle.setBackground(ViewUtils.filledCircle(colors.textColor));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the selection frame on canvas.
     * @param canvas Canvas to draw on
     */
    @Override
    public final void onDraw(Canvas canvas) {
        // don't draw if there is no shape
        if (this.shape == -1) {
            // With no shape nothing is stroked and the canvas is not rotated.
            super.onDraw(canvas);
            return;
		}

        // set shape color
        Paint paint = this.paint;
		// color carries the alpha that animateAlpha animates, so the stroke fades with it.
		// strokeWidth also sets the inset of the lines drawn for codes 4 and 5.
		paint.setColor(this.color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(this.strokeWidth);
		paint.setAntiAlias(true);

        // Everything below is drawn in a frame rotated about the bounds center, so each shape is
        // given by the unrotated bounds. Positive rotation turns clockwise on screen.
        canvas.rotate(this.rotation, this.bounds.centerX(), this.bounds.centerY());

        // draw shape
		switch (this.shape) {
			// The radius comes from the width alone, so bounds that are not square still draw a
			// circle. For example, 100x60 bounds draw a radius of 50, which overflows the bounds
			// vertically.
			case 1: {
                float cr = this.bounds.width() * 0.5f;
                canvas.drawCircle(this.bounds.centerX(), this.bounds.centerY(), cr, paint);
				break;
            }
			case 2:
                canvas.drawOval(this.bounds, paint);
				break;
			case 3:
                canvas.drawRect(this.bounds, paint);
				break;
            // Draws a single line through the right edge, shifted outward by half the stroke width
            // so the stroke lies outside the bounds. The line extends past the top and bottom by
            // the view's diagonal (500 for a 300x400 view), so it crosses the whole view at any
            // rotation.
            case 4: {
                float offset = this.strokeWidth * 0.5f;
                float viewWidth = this.getWidth();
                float lineOverrun = (float)Math.sqrt(viewWidth * viewWidth + (float)this.getHeight() * (float)this.getHeight());
                canvas.drawLine(this.bounds.right + offset, this.bounds.top - lineOverrun,
                        this.bounds.right + offset, this.bounds.bottom + lineOverrun, paint);
                break;
            }
            // Draws two lines, inset by half the stroke width at the left and right edges so both
            // strokes stay inside the bounds, with the same diagonal overrun.
            case 5: {
                float offset = this.strokeWidth * 0.5f;
                float viewWidth = this.getWidth();
                float lineOverrun = (float)Math.sqrt(viewWidth * viewWidth + (float)this.getHeight() * (float)this.getHeight());
                canvas.drawLine(this.bounds.left + offset, this.bounds.top - lineOverrun,
                        this.bounds.left + offset, this.bounds.bottom + lineOverrun, paint);
                canvas.drawLine(this.bounds.right - offset, this.bounds.top - lineOverrun,
                        this.bounds.right - offset, this.bounds.bottom + lineOverrun, paint);
                break;
            }
            // Draws the rectangle plus a second one grown by padding on every side.
            case 6:
                canvas.drawRect(this.bounds, paint);
                tempRect.set(this.bounds);
                tempRect.left -= this.padding;
                tempRect.top -= this.padding;
                tempRect.right += this.padding;
                tempRect.bottom += this.padding;
                canvas.drawRect(tempRect, paint);
                break;
            // Draws two concentric circles whose radii come from the width, the outer one larger
            // by padding.
            case 7: {
                float cr2 = this.bounds.width() * 0.5f;
                canvas.drawCircle(this.bounds.centerX(), this.bounds.centerY(), cr2, paint);
                canvas.drawCircle(this.bounds.centerX(), this.bounds.centerY(), cr2 + this.padding, paint);
                break;
            }
			// Code 1001 draws only a circle, and codes 1002 and 1003 draw a rectangle, on the same
			// rotated canvas.
			case 1001: {
                float cr2 = this.bounds.width() * 0.5f;
                canvas.drawCircle(this.bounds.centerX(), this.bounds.centerY(), cr2, paint);
                break;
            }
            case 1002:
            case 1003:
                canvas.drawRect(this.bounds, paint);
                break;
			default:
				break;
		}
	}

    /**
     * Handles single-finger move/scale/rotate and multi-finger pinch/rotate.
     * @param event Touch event
     * @return True if event was consumed
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // A disabled view still returns true, so it consumes every event and none reach views
        // beneath it.
        if (!this.touchable) return true;

        // don't update layout if there is no shape
        if (this.shape == -1) {
			// With no shape, events are consumed without any state change or listener call.
			return true;
		}

		int pointerCount = event.getPointerCount();
        // Exactly one pointer means either the tail of a two-finger gesture (tracking) or an
        // ordinary single-finger drag.
        if (pointerCount == 1) {
            // touching with a single finger --------------------------------
            if (tracking) {
                // continuing after a multi-touch gesture
                switch (event.getAction()) {
                    // The action is compared unmasked here. Down and move fall out of the switch
                    // into the translation below, while up and any other action, such as cancel,
                    // end the gesture.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // A click is reported only when a gesture that included multi-touch ends,
                        // and only if a click listener is set. The single-finger branch below
                        // never calls performClick.
                        if (hasOnClickListeners()) {
                            performClick();
                        }
                        // fall through
                    default:
                        // reset last values
                        this.lastPointerCount = -1;
                        // Cleared so that the next press starts without a baseline distance or
                        // pointer count.
                        this.lastDistance = -1;
                        tracking = false;
                        // The handles go back to the idle color only if a handle drag was under
                        // way.
                        if (this.dragMode != 0) {
                            setHandleColor(idleHandleColor());
                            this.dragMode = 0;
                        }
                        // The frame fades out, then the final non-editing state is reported before
                        // the gesture end.
                        animateAlpha(true);
                        notifyChanged(false);
                        notifyGestureEnd();
                        return true;
                }

                // create point object
                PointF p = new PointF();
                p.x = event.getX(0);
                p.y = event.getY(0);

                // pointer count was same
                if (this.lastPointerCount == pointerCount) {
                    // The frame translates only when the previous event also had one pointer. The
                    // first one-finger event after a finger lifts still sees the multi-touch
                    // count, so it only records the finger position. Without this check the frame
                    // would jump by the distance from the old two-finger midpoint to the remaining
                    // finger.
                    float xOffset = p.x - this.lastTouch.x;
                    float yOffset = p.y - this.lastTouch.y;

                    // update position
                    this.bounds.left += xOffset;
                    this.bounds.top += yOffset;
                    this.bounds.right += xOffset;
                    this.bounds.bottom += yOffset;
                    updateLayout(shape, bounds.left, bounds.top, bounds.right, bounds.bottom, rotation);
					invalidate();
                    notifyChanged(true);
				}

                // update class fields
                this.lastTouch = p;
                // With lastDistance and the count both reset, a second finger landing again only
                // sets a new baseline and cannot scale against a stale distance.
                this.lastDistance = -1;
                this.lastPointerCount = pointerCount;
				return true;
			}

            // check pressed point
            PointF p = new PointF();
            p.x = event.getX(0);
            p.y = event.getY(0);
            // The mask drops the pointer index bits, so only the action type is compared.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if (action == MotionEvent.ACTION_DOWN) {
                // get rect attributes
                float cx = this.bounds.centerX();
                float cy = this.bounds.centerY();
                float l = this.bounds.left;
                float t = this.bounds.top;
                float r = this.bounds.right;
                float b = this.bounds.bottom;

                // reset drag mode
                this.dragMode = 0;

                // find the handle under the touch point
                switch (this.shape) {
                    // The edge-midpoint codes place the right spot at (r - cx, 0), rotated about
                    // the center. Example: for a square from 0 to 100 with rotation 90, that spot
                    // is (50, 100). The tests run right (3), left (2), top (1), bottom (4) and
                    // stop at the first hit, so where touch boxes overlap on a small shape the
                    // right handle wins.
                    case 1:
                    case 2:
                    case 6:
                    case 7: {
                        double rad = Math.toRadians(this.rotation);
                        double dr = r - cx;
                        if (isPointInRect((float) (Math.cos(rad) * dr) + cx, (float) (dr * Math.sin(rad)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 3;
                            break;
                        }
                        double dl = l - cx;
                        if (isPointInRect((float) (Math.cos(rad) * dl) + cx, (float) (dl * Math.sin(rad)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 2;
                            break;
                        }
                        // The vertical offsets use the angle plus 90 degrees, which rotates (0,
                        // dt) the same way the horizontal tests rotate (dx, 0).
                        double dt = t - cy;
                        double radV = rad + Math.PI / 2.0;
                        if (isPointInRect((float) (Math.cos(radV) * dt) + cx, (float) (dt * Math.sin(radV)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 1;
                            break;
                        }
                        double db = b - cy;
                        if (isPointInRect((float) (Math.cos(radV) * db) + cx, (float) (db * Math.sin(radV)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 4;
                        }
                        break;
                    }

                    // All four corners lie at the same distance from the center, so one radius,
                    // taken from the top-left corner, serves them all. Each corner's own direction
                    // from atan2 is then turned by rotation. The results are top-left 2, top-right
                    // 3, bottom-right 1 and bottom-left 4, matching the handles updateLayout
                    // placed at those corners.
                    case 3: {
                        // corners rotated around the center
                        double rad = Math.toRadians(this.rotation);
                        double radius = (float) MathUtils.distance(l, t, cx, cy);
                        double dt = t - cy;
                        double dl = l - cx;
                        // Example: a corner offset of (-50, -30) gives atan2 ≈ -149°, so with a
                        // rotation of 30 the corner sits at about -119° from the center.
                        double angle = Math.atan2(dt, dl) + rad;
                        if (isPointInRect((float) (radius * Math.cos(angle)) + cx, (float) (Math.sin(angle) * radius) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 2;
                            break;
                        }
                        double dr = r - cx;
                        angle = Math.atan2(dt, dr) + rad;
                        if (isPointInRect((float) (radius * Math.cos(angle)) + cx, (float) (Math.sin(angle) * radius) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 3;
                            break;
                        }
                        double db = b - cy;
                        angle = rad + Math.atan2(db, dr);
                        if (isPointInRect((float) (Math.cos(angle) * radius) + cx, (float) (Math.sin(angle) * radius) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 1;
                            break;
                        }
                        angle = rad + Math.atan2(db, dl);
                        if (isPointInRect((float) (Math.cos(angle) * radius) + cx, (float) (Math.sin(angle) * radius) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 4;
                        }
                        break;
                    }

                    case 4:
                    case 5: {
                        // The center handle is tested first, so it wins over the right handle when
                        // both fall inside the finger's touch box.
                        if (isPointInRect(cx, cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 2;
                            break;
                        }
                        double rad = Math.toRadians(this.rotation);
                        double dr = r - cx;
                        if (isPointInRect((float) (Math.cos(rad) * dr) + cx, (float) (dr * Math.sin(rad)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 3;
                        }
                        break;
                    }

                    case 1001: {
                        // This works like the edge-midpoint case, except that a hit on the left
                        // handle snaps the rotation instead of starting a drag.
                        double rad = Math.toRadians(this.rotation);
                        double dr = r - cx;
                        if (isPointInRect((float) (Math.cos(rad) * dr) + cx, (float) (dr * Math.sin(rad)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 3;
                            break;
                        }
                        double dl = l - cx;
                        if (isPointInRect((float) (Math.cos(rad) * dl) + cx, (float) (dl * Math.sin(rad)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            // snap rotation to the next 45 degree step
                            this.rotation = normalizeAngle(45 * (int) Math.ceil((this.rotation + 1.0f) / 45));
                            // The line above snaps to the smallest multiple of 45 that is at least
                            // rotation + 1, so a frame already on a step moves on: 30 → 45, 45 →
                            // 90, -10 → 0, 180 → 225 → -135. The enabled check below turns
                            // dragMode -1 into 0, so a following move translates the frame. The
                            // new angle appears at the next invalidate, from a move or the fade.
                            this.dragMode = -1;
                            break;
                        }
                        double dt = t - cy;
                        double radV = rad + Math.PI / 2.0;
                        if (isPointInRect((float) (Math.cos(radV) * dt) + cx, (float) (dt * Math.sin(radV)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 1;
                            break;
                        }
                        double db = b - cy;
                        if (isPointInRect((float) (Math.cos(radV) * db) + cx, (float) (db * Math.sin(radV)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 4;
                        }
                        break;
                    }

                    case 1002:
                    case 1003: {
                        // The corners are tested in the order top-right (3), top-left (snap),
                        // bottom-right (1), bottom-left (4).
                        double rad = Math.toRadians(this.rotation);
                        double radius = (float) MathUtils.distance(l, t, cx, cy);
                        double dt = t - cy;
                        double dr = r - cx;
                        double angle = rad + Math.atan2(dt, dr);
                        if (isPointInRect((float) (radius * Math.cos(angle)) + cx, (float) (Math.sin(angle) * radius) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 3;
                            break;
                        }
                        double dl = l - cx;
                        angle = Math.atan2(dt, dl) + rad;
                        if (isPointInRect((float) (radius * Math.cos(angle)) + cx, (float) (Math.sin(angle) * radius) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            // snap rotation to the next 45 degree step
                            this.rotation = normalizeAngle(45 * (int) Math.ceil((this.rotation + 1.0f) / 45));
                            this.dragMode = -1;
                            break;
                        }
                        double db = b - cy;
                        angle = rad + Math.atan2(db, dr);
                        if (isPointInRect((float) (Math.cos(angle) * radius) + cx, (float) (Math.sin(angle) * radius) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 1;
                            break;
                        }
                        angle = rad + Math.atan2(db, dl);
                        if (isPointInRect((float) (Math.cos(angle) * radius) + cx, (float) (radius * Math.sin(angle)) + cy,
                                p.x - this.touchRadius, p.y - this.touchRadius, p.x + this.touchRadius, p.y + this.touchRadius)) {
                            this.dragMode = 4;
                        }
                        break;
                    }

                    default:
                        break;
                }

                // check whether the touched handle is enabled
                boolean handleEnabled;
                // Hit positions map to handles as 1 bottomHandle, 2 leftHandle, 3 rightHandle and
                // 4 topHandle, the corner pairing updateLayout uses for codes 3, 1002 and 1003.
                // Any other value counts as not enabled, including 0 for a miss and -1 after a
                // snap.
                switch (this.dragMode) {
                    case 1:
                        handleEnabled = bottomHandle.isEnabled();
                        break;
                    case 2:
                        handleEnabled = leftHandle.isEnabled();
                        break;
                    case 3:
                        handleEnabled = rightHandle.isEnabled();
                        break;
                    case 4:
                        handleEnabled = topHandle.isEnabled();
                        break;
                    default:
                        handleEnabled = false;
                        break;
                }
                // A hit on a handle that is not enabled falls back to a plain drag of the whole
                // frame.
                if (!handleEnabled) {
                    this.dragMode = 0;
                }

                // highlight handles
                if (handleEnabled) {
                    setHandleColor(activeHandleColor());
                }

                // The frame fades in for the gesture and its start is reported. No state change is
                // reported on press.
                animateAlpha(false);
                notifyGestureStart();
            } else if (action == MotionEvent.ACTION_MOVE) {
                // A positive dragMode means an enabled handle was hit on press. Anything else
                // translates the whole frame.
                if (this.dragMode > 0) {
                    // drag the selected handle
                    switch (this.shape) {
                        // Resizes and rotates about the center, from the previous and current
                        // finger positions relative to it. delta is the change in distance from
                        // the center, weighted by the cosine of the swept angle. Circling at a
                        // constant distance gives diff 0, so it only rotates. Example: center
                        // (50,50) and a finger moving from (100,50) to (110,50) give distances 50
                        // → 60, a swept angle of 0 and a delta of 10. Each side moves out by 10,
                        // so the handle stays under the finger.
                        case 1:
                        case 2:
                        case 1001: {
                            // resize by distance to center and rotate around the center
                            float cx = this.bounds.centerX();
                            float cy = this.bounds.centerY();
                            float d1 = (float) MathUtils.distance(this.lastTouch.x, this.lastTouch.y, cx, cy);
                            float diff = (float) MathUtils.distance(p.x, p.y, cx, cy) - d1;
                            float rad = (float) Math.atan2(this.lastTouch.y - cy, this.lastTouch.x - cx);
                            // The swept angle is not wrapped. Crossing the negative x axis from
                            // 179° to -179° gives -358°, which cos treats like 2° and which draws
                            // the same as +2°. rotation can therefore leave the -180..180 range.
                            double rad2 = (float) Math.atan2(p.y - cy, p.x - cx) - rad;
                            float degree = (float) Math.toDegrees(rad2);
                            float delta = (float) (diff * Math.cos(rad2));
                            // A circle moves all four sides by delta. An oval's top and bottom
                            // handles change only the height, and its left and right handles only
                            // the width. Code 1001 changes only the rotation, since delta is
                            // applied to neither axis.
                            if (this.shape == 1) {
                                this.bounds.top -= delta;
                                this.bounds.bottom += delta;
                                this.bounds.left -= delta;
                                this.bounds.right += delta;
                            } else if (this.shape == 2) {
                                if (this.dragMode == 1 || this.dragMode == 4) {
                                    this.bounds.top -= delta;
                                    this.bounds.bottom += delta;
                                } else if (this.dragMode == 2 || this.dragMode == 3) {
                                    this.bounds.left -= delta;
                                    this.bounds.right += delta;
                                } else {
                                    break;
                                }
                            }
                            rotation += degree;
                            break;
                        }

                        case 3: {
                            // move the dragged corner along the rotated axes
                            double rad = Math.atan2(p.y - this.lastTouch.y, p.x - this.lastTouch.x) - Math.toRadians(this.rotation);
                            double dist = (float) MathUtils.distance(this.lastTouch.x, this.lastTouch.y, p.x, p.y);
                            float dx = (float) (Math.cos(rad) * dist);
                            float dy = (float) (dist * Math.sin(rad));
                            switch (this.dragMode) {
                                case 1:
                                    this.bounds.top -= dy;
                                    this.bounds.bottom += dy;
                                    this.bounds.left -= dx;
                                    this.bounds.right += dx;
                                    break;
                                case 2:
                                    // For the top-left corner the signs are reversed, so moving it
                                    // up and to the left enlarges the rectangle.
                                    this.bounds.top += dy;
                                    this.bounds.bottom -= dy;
                                    this.bounds.left += dx;
                                    this.bounds.right -= dx;
                                    break;
                                case 3:
                                    this.bounds.top += dy;
                                    this.bounds.bottom -= dy;
                                    this.bounds.left -= dx;
                                    this.bounds.right += dx;
                                    break;
                                case 4:
                                    this.bounds.top -= dy;
                                    this.bounds.bottom += dy;
                                    this.bounds.left += dx;
                                    this.bounds.right -= dx;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 4:
                        case 5: {
                            float cx = this.bounds.centerX();
                            float cy = this.bounds.centerY();
                            // The right handle applies the same radial resize and rotation as the
                            // circle case, equally on both axes.
                            if (this.dragMode == 3) {
                                // resize by distance to center and rotate around the center
                                float d1 = (float) MathUtils.distance(this.lastTouch.x, this.lastTouch.y, cx, cy);
                                float diff = (float) MathUtils.distance(p.x, p.y, cx, cy) - d1;
                                double rad = Math.atan2(this.lastTouch.y - cy, this.lastTouch.x - cx);
                                double rad2 = Math.atan2(p.y - cy, p.x - cx) - rad;
                                float degree = (float) Math.toDegrees(rad2);
                                float delta = (float) (diff * Math.cos(rad2));
                                this.bounds.left -= delta;
                                this.bounds.right += delta;
                                this.bounds.top -= delta;
                                this.bounds.bottom += delta;
                                rotation += degree;
                            } else if (this.dragMode == 2) {
                                // move the center while keeping the right handle in place
                                float half = this.bounds.right - cx;
                                double rad = Math.toRadians(this.rotation);
                                double halfWidth = half;
                                float hx = (float) (Math.cos(rad) * halfWidth) + cx;
                                float hy = (float) (halfWidth * Math.sin(rad)) + cy;
                                float degree = (float) Math.toDegrees((float) Math.atan2(hy - p.y, hx - p.x));
                                float dist = (float) MathUtils.distance(p.x, p.y, hx, hy);
                                this.bounds.left = p.x - dist;
                                this.bounds.right = p.x + dist;
                                this.bounds.top = p.y - dist;
                                this.bounds.bottom = p.y + dist;
                                rotation = degree;
                            }
                            break;
                        }

                        case 1002:
                        case 1003: {
                            // Values for all the handle modes are computed up front. Mode 2 never
                            // gets here, because the top-left hit snaps and leaves dragMode at 0.
                            float cx2 = this.bounds.centerX();
                            float cy2 = this.bounds.centerY();
                            float d1_2 = (float) MathUtils.distance(this.lastTouch.x, this.lastTouch.y, cx2, cy2);
                            float d2_2 = (float) MathUtils.distance(p.x, p.y, cx2, cy2);
                            Math.toRadians(this.rotation);
                            float rad = (float) Math.atan2(this.lastTouch.y - cy2, this.lastTouch.x - cx2);
                            double rad2 = (float) Math.atan2(p.y - cy2, p.x - cx2) - rad;
                            float degree = (float) Math.toDegrees(rad2);
                            Math.cos(rad2);
                            Math.sin(rad2);
                            double rad3 = Math.atan2(p.y - this.lastTouch.y, p.x - this.lastTouch.x) - Math.toRadians(this.rotation);
                            double dist = (float) MathUtils.distance(this.lastTouch.x, this.lastTouch.y, p.x, p.y);
                            float dx = (float) (Math.cos(rad3) * dist);
                            float dy = (float) (dist * Math.sin(rad3));
                            switch (this.dragMode) {
                                case 1: {
                                    // scale only
                                    float ratio = d2_2 / d1_2;
                                    float w = this.bounds.width();
                                    float h = this.bounds.height();
                                    float w2 = w * ratio;
                                    float h2 = ratio * h;
                                    if (this.maxWidth > w2 && this.maxHeight > h2) {
                                        float d_w = (w2 - w) * 0.5f;
                                        float d_h = (h2 - h) * 0.5f;

                                        // update layout
                                        this.bounds.left -= d_w;
                                        this.bounds.top -= d_h;
                                        this.bounds.right += d_w;
                                        this.bounds.bottom += d_h;
                                    }
                                    break;
                                }
                                case 3: {
                                    // Code 1003 stretches along the rotated axes like the plain
                                    // rectangle's top-right corner. It restores the previous
                                    // bounds if the width or height would drop to zero or below,
                                    // so the frame cannot turn inside out. Code 1002 instead
                                    // scales uniformly and rotates, keeping the aspect ratio.
                                    if (this.shape == 1003) {
                                        // stretch along the rotated axes, keep the old bounds if they collapse
                                        RectF old = new RectF(this.bounds);
                                        this.bounds.top += dy;
                                        this.bounds.bottom -= dy;
                                        this.bounds.left -= dx;
                                        this.bounds.right += dx;
                                        if (this.bounds.width() <= 0 || this.bounds.height() <= 0) {
                                            this.bounds.set(old);
                                        }
                                        break;
                                    }
                                    // scale and rotate
                                    float ratio = d2_2 / d1_2;
                                    float w = this.bounds.width();
                                    float h = this.bounds.height();
                                    float w2 = w * ratio;
                                    float h2 = ratio * h;
                                    if (this.maxWidth > w2 && this.maxHeight > h2) {
                                        float d_w = (w2 - w) * 0.5f;
                                        float d_h = (h2 - h) * 0.5f;

                                        // update layout
                                        this.bounds.left -= d_w;
                                        this.bounds.top -= d_h;
                                        this.bounds.right += d_w;
                                        this.bounds.bottom += d_h;
                                    }
                                    rotation += degree;
                                    break;
                                }
                                case 4:
                                    // rotate only
                                    rotation += degree;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        default:
                            break;
                    }

                    // The handles are moved to the new frame.
                    updateLayout(this.shape, this.bounds.left, this.bounds.top,
                            this.bounds.right, this.bounds.bottom, rotation);
                    // updateLayout rewrites the handle style colors for codes under 1000, so the
                    // active color is applied again after it on each move.
                    setHandleColor(activeHandleColor());
                } else {
                    // update position
                    float dx = p.x - this.lastTouch.x;
                    float dy = p.y - this.lastTouch.y;
                    // When no handle is held, all four edges shift by the finger's delta, keeping
                    // size and rotation.
                    this.bounds.left += dx;
                    this.bounds.top += dy;
                    this.bounds.right += dx;
                    this.bounds.bottom += dy;
                    updateLayout(this.shape, this.bounds.left, this.bounds.top,
                            this.bounds.right, this.bounds.bottom, rotation);
                }
                // Both branches redraw and report an editing change on every move.
                invalidate();
                notifyChanged(true);
            } else {
                // Up, cancel and any other action end the gesture. lastDistance and tracking need
                // no reset, because this branch never sets them.
                if (this.dragMode != 0) {
                    setHandleColor(idleHandleColor());
                    this.dragMode = 0;
                }
                this.lastPointerCount = -1;
                animateAlpha(true);
                notifyChanged(false);
                notifyGestureEnd();
            }
            // lastTouch is updated for every action. The next move therefore measures from this
            // event, and a press sets the starting point that the first move measures from.
            this.lastTouch = p;
            return true;
		}
        // Only an event with no pointers can reach this check.
        if (pointerCount <= 1) {
            return true;
        }

        // dispatch to multi-touch handler
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Both a multi-pointer down and a pointer-down fade the frame in and report a start.
            // They then pass the event to handleMultiTouch, whose first call only records the
            // baseline.
            case MotionEvent.ACTION_DOWN:
                animateAlpha(false);
                notifyGestureStart();
                handleMultiTouch(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                handleMultiTouch(event);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                animateAlpha(false);
                notifyGestureStart();
                handleMultiTouch(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting one of several fingers still goes through handleMultiTouch, because the
                // event still counts the lifting pointer. The next event with a single pointer
                // continues in the tracking branch.
                handleMultiTouch(event);
                return true;
            default:
                break;
        }

        // reset last values
        this.lastPointerCount = -1;
        this.lastDistance = -1;
        tracking = false;
        if (this.dragMode != 0) {
            setHandleColor(idleHandleColor());
            this.dragMode = 0;
        }
        notifyChanged(false);
        animateAlpha(true);
        notifyGestureEnd();
        return true;
	}

    /**
     * Performs click action.
     * @return Result of the superclass
     */
    @Override
    public final boolean performClick() {
        // Defers to the framework's View.performClick, which the tracking branch calls when a
        // gesture ends.
        return super.performClick();
    }

    /** Listener for transform state changes */
    public interface TransformListener {
        /**
         * Called on state change.
         * @param view Source view
		 * @param editing Editing in progress
		 */
		void onStateChanged(TransformView view, boolean editing);
		
		/**
		 * Called when gesture start.
		 */
		void onGestureStart();


		/**
		 * Called when gesture end.
		 */
		void onGestureEnd();
		
	}

    /**
     * Sets maximum allowed size for scaling.
     * @param width Maximum width
     * @param height Maximum height
     */
    public final void setMaxSize(float width, float height) {
        // Read by pinch scaling and by the 1002/1003 corner scaling. The circle, oval, rectangle
        // and codes 4/5 drags do not check these limits.
        maxWidth = width;
        maxHeight = height;
    }

    /**
     * Notify change
     */
    private void notifyChanged(boolean editing) {
        // The listener is a public field. When it is null, changes are not reported.
        if (this.listener != null) {
            this.listener.onStateChanged(this, editing);
        }
    }

    /**
     * Notify gesture start.
     */
    private void notifyGestureStart() {
        if (this.listener != null) {
            this.listener.onGestureStart();
        }
    }

    /**
     * Notify gesture end.
     */
    private void notifyGestureEnd() {
        if (this.listener != null) {
            this.listener.onGestureEnd();
        }
    }

    /**
     * Fades the frame and handles out or in.
     * @param out True to fade out
     */
    private void animateAlpha(boolean out) {
        // The value read from color is compared against 0 and 255, so a fade starts only when the
        // frame is not already at that end.
        int alpha = ByteUtils.highByte(this.color);
        if (out) {
            if (alpha > 0) {
                // color is reset to the scheme's textColor first, so every fade starts from that
                // color whatever it held before.
                this.color = colors.textColor;
                ValueAnimator alphaAnimation =
                        ValueAnimator.ofFloat(1.0f, 0.0f);
                alphaAnimation.setDuration(250);
                alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float)animation.getAnimatedValue();
                        // withAlpha receives the animated fraction from 0 to 1. color is rewritten
                        // on every frame and stroked by onDraw after the invalidate.
                        color = ColorAlpha.withAlpha(color, alpha);
                        // The handles stay 0.375 above the frame's alpha. When the fade out ends
                        // the frame is invisible but the handles remain at 0.375, and at the
                        // midpoint value 0.5 they are at 0.875.
                        alpha += 0.375f;
                        if (alpha > 1f) alpha = 1f;
                        leftHandle.setAlpha(alpha);
                        rightHandle.setAlpha(alpha);
                        topHandle.setAlpha(alpha);
                        bottomHandle.setAlpha(alpha);
                        invalidate();
                    }
                });
                alphaAnimation.start();
            }
        } else {
            if (alpha < 255) {
                this.color = colors.textColor;
                ValueAnimator alphaAnimation =
                        ValueAnimator.ofFloat(0.0f, 1.0f);
                alphaAnimation.setDuration(250);
                alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float)animation.getAnimatedValue();
                        color = ColorAlpha.withAlpha(color, alpha);
                        // While fading in, the handles start at 0.2 and become fully opaque once
                        // the frame passes 0.8.
                        alpha += 0.2f;
                        if (alpha > 1f) alpha = 1f;
                        leftHandle.setAlpha(alpha);
                        rightHandle.setAlpha(alpha);
                        topHandle.setAlpha(alpha);
                        bottomHandle.setAlpha(alpha);
                        invalidate();
                    }
                });
                alphaAnimation.start();
            }
        }
    }

    /**
     * Sets shape and bounding rectangle.
     * @param shape Shape type
     * @param left Left bound
     * @param top Top bound
     * @param right Right bound
     * @param bottom Bottom bound
     * @param rotation Rotation in degrees
     */
    public final void setShapeAndBounds(int shape, float left, float top, float right, float bottom, float rotation) {
        // Pinch scaling is turned off for code 1001 only; two-finger rotation still works there.
        keepRatio = shape != 1001;
        updateLayout(shape, left, top, right, bottom, rotation);
        // The handles start in the idle color for the new code, then the frame fades in.
        setHandleColor(idleHandleColor());
        animateAlpha(false);
    }

    /**
     * Sets the color scheme.
     * @param style Color scheme
     */
    public final void setStyle(ColorScheme style) {
        // The frame stroke takes textColor, replacing any alpha left by a fade, and every handle
        // is tinted with accentColor rather than the idle color.
        this.colors = style;
        this.color = style.textColor;
        setHandleColor(style.accentColor);
    }

    /**
     * Enables or disables this view.
     * @param active Active state
     */
    public final void setActive(boolean active) {
        // With touchable false, onTouchEvent consumes events without acting on them.
        ViewUtils.setEnabledState(this, active);
        this.touchable = active;
    }

    /**
     * Schedules animateAlpha(true) after delay ms on the main thread.
     */
    public final void showAfterDelay(int delay) {
        // With a positive delay the fade out is posted to the main looper. Otherwise it runs at
        // once on the calling thread.
        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateAlpha(true);
                }
            }, delay);
            return;
        }
        animateAlpha(true);
    }
}
