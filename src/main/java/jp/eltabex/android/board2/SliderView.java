/*
 * Draws a horizontal slider: a stadium-shaped track, two labels and a circular thumb stacked in a
 * FrameLayout, with value mapped linearly to the thumb's left edge across width − thumbSize.
 * setSize must run first, since width and thumbSize start at 0 and every position computed before
 * that collapses to 0. Touches on the view drive dragging through onTouch, and setValue places the
 * thumb either at once or through a SlideAnimation that moves it with translationX and then folds
 * the translation into its layout params. Stroke and label color is the style's accent while
 * dragging or animating and its text color otherwise; the inner views read the outer fields when
 * they draw.
 */
package jp.eltabex.android.board2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.util.SlideAnimation;

/**
 * スライダービュー（ドラッグ値調整バー）
 */
public final class SliderView extends FrameLayout implements View.OnTouchListener {

    // =========================================================================
    // サブビュー
    // =========================================================================

    /** トラック（背景の角丸矩形ストローク） */
    final class TrackView extends View {
        /**
         * Paints, path and rect are allocated once and reused, keeping allocation out of onDraw.
         */
        private final RectF  bounds       = new RectF();
        private final Paint  strokePaint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint  fillPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint  gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path   path         = new Path();

        public TrackView(Context context) { super(context); }

        @Override
        public final void onDraw(Canvas canvas) {
            float w = this.getWidth(), h = this.getHeight();
            // Skips drawing until the view has a size.
            if (w <= 0 || h <= 0) return;

            this.path.reset();
            // Insets the track about a tenth of the height at top and bottom plus padding: with h
            // = 60 and paddingY = 12 it runs from y = 18 to y = 42.
            this.bounds.set(paddingX, h * 0.100000024f + paddingY, w - paddingX, h * 0.9f - paddingY);

            // ストロークペイント
            this.strokePaint.setColor(color);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth(strokeWidth);
            this.strokePaint.setAntiAlias(true);

            // フィルペイント（グラデーション無しの場合）
            Paint fillPaint = this.fillPaint;
            // Without gradientColors the track is filled with the style background; with them a
            // horizontal LinearGradient spans the track's width, colors spaced evenly because
            // positions is null.
            if (gradientColors == null) {
                this.fillPaint.setColor(style.backgroundColor);
                this.fillPaint.setStyle(Paint.Style.FILL);
                this.fillPaint.setStrokeWidth(strokeWidth);
                this.fillPaint.setAntiAlias(true);
            } else {
                // グラデーション指定時は専用ペイントで塗る
                fillPaint = this.gradientPaint;
                fillPaint.setShader(new LinearGradient(
                        this.bounds.left, this.bounds.centerY(),
                        this.bounds.left + this.bounds.width(), this.bounds.centerY(),
                        gradientColors, null, Shader.TileMode.CLAMP));
            }

            // スタジアム形（角丸長方形）を描く
            float rx = thumbSize * 0.25f;
            this.path.moveTo(this.bounds.left + rx, this.bounds.top);
            this.path.lineTo(this.bounds.right - rx, this.bounds.top);
            this.path.cubicTo(this.bounds.right - rx, this.bounds.top,    this.bounds.right, this.bounds.top,    this.bounds.right, this.bounds.centerY());
            this.path.cubicTo(this.bounds.right, this.bounds.centerY(),    this.bounds.right, this.bounds.bottom, this.bounds.right - rx, this.bounds.bottom);
            this.path.lineTo(this.bounds.left + rx, this.bounds.bottom);
            this.path.cubicTo(this.bounds.left + rx, this.bounds.bottom,   this.bounds.left, this.bounds.bottom,   this.bounds.left, this.bounds.centerY());
            this.path.cubicTo(this.bounds.left, this.bounds.centerY(),     this.bounds.left, this.bounds.top,      this.bounds.left + rx, this.bounds.top);
            this.path.close();

            // Fill first, stroke second, so the outline is not covered.
            canvas.drawPath(this.path, fillPaint);
            canvas.drawPath(this.path, strokePaint);
        }
    }

    /** ノブ（つまみ） */
    final class ThumbView extends View {
        private final Paint  strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint  fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF  bounds      = new RectF();

        public ThumbView(Context context) { super(context); }

        @Override
        public final void onDraw(Canvas canvas) {
            float w = this.getWidth(), h = this.getHeight();
            if (w <= 0 || h <= 0) return;

            this.strokePaint.setColor(color);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setStrokeWidth(strokeWidth);
            this.strokePaint.setAntiAlias(true);

            this.fillPaint.setColor(style.backgroundColor);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setStrokeWidth(strokeWidth);
            this.fillPaint.setAntiAlias(true);

            // The radius is half the padded width, so a square thumb gives a circle touching all
            // four padded edges.
            this.bounds.set(paddingX, paddingY, w - paddingX, h - paddingY);

            // グラデーション無しの場合のみ背景円を描く
            if (gradientColors == null) {
                canvas.drawCircle(
                        this.bounds.centerX(), this.bounds.centerY(),
                        this.bounds.width() * 0.5f, fillPaint);
            }
            canvas.drawCircle(
                    this.bounds.centerX(), this.bounds.centerY(),
                    this.bounds.width() * 0.5f, strokePaint);
        }
    }

    // =========================================================================
    // リスナー
    // =========================================================================

    public interface SliderListener {
        /**
         * onDragStart fires on a press inside the thumb, onDragValue on each move while dragging,
         * onDragEnd on release or cancel before the final setValue, and onValueSet from setValue.
         */
        void onDragStart();
        void onDragValue(float value);
        void onDragEnd(SliderView slider);
        void onValueSet();
    }

    // =========================================================================
    // フィールド
    // =========================================================================

    /** イベントリスナー */
    SliderListener listener;

    /** 中央寄せラベル */
    private TextView leftLabel;

    /** 右寄せラベル */
    private TextView rightLabel;

    /** トラックビュー */
    private TrackView track;

    /** ノブビュー */
    private ThumbView thumb;

    /** true の場合、ドラッグ中以外のタッチを消費しない */
    public boolean consumeTouch;

    /** スライダー全体の幅（px） */
    private int width;

    /** ノブのサイズ（px） */
    private int thumbSize;

    /** ノブの半径（px） */
    private int thumbHalf;

    /** 現在の表示値 */
    float value;

    /** 最大値 */
    float maxValue;

    /** 余剰値（現在未使用） */
    private float extra;

    /** ストロークの太さ */
    private int strokeWidth;

    /** 配色スタイル */
    private ColorScheme style;

    /** 現在のストローク色 */
    private int color;

    /** グラデーション色（null=単色モード） */
    private int[] gradientColors;

    /** ストロークのX方向内余白（px） */
    private int paddingX;

    /** ストロークのY方向内余白（px） */
    private int paddingY;

    /** ドラッグ中フラグ */
    private boolean dragging;

    // =========================================================================
    // コンストラクタ
    // =========================================================================

    public SliderView(Context context) {
        super(context);
        // 初期値
        this.color        = AppConfig.getTextColor();
        this.gradientColors = null;
        this.style        = new ColorScheme();
        this.strokeWidth  = 2;
        this.value        = 0.0f;
        this.extra        = 0.0f;
        this.consumeTouch = false;
        this.listener     = null;
        this.maxValue     = 0.0f;
        this.leftLabel    = null;
        this.rightLabel   = null;
        this.track        = null;
        this.thumb        = null;
        this.width        = 0;
        this.thumbSize    = 0;
        this.thumbHalf    = 0;
        this.paddingX     = 10;
        this.paddingY     = 10;
        this.dragging     = false;
        // 基本設定
        this.strokeWidth = AppConfig.getStrokeWidth();
        this.paddingX    = AppConfig.dpToPx(6.0f);
        this.paddingY    = AppConfig.dpToPx(6.0f);
        this.setOnTouchListener(this);
        // サブビュー構築
        this.track = new TrackView(context);
        this.thumb = new ThumbView(context);
        this.leftLabel = new TextView(context);
        this.rightLabel = new TextView(context);
        AppConfig.getLabelTextSize();
        // Both labels use a fixed 12, which setTextSize(float) reads as sp.
        this.leftLabel.setTextSize(12.0f);
        AppConfig.getLabelTextSize();
        this.rightLabel.setTextSize(12.0f);
        // Child order sets the drawing order: track at the bottom, labels over it, thumb on top.
        ViewUtils.addViewSafely(this, this.track);
        ViewUtils.addViewSafely(this, this.leftLabel);
        ViewUtils.addViewSafely(this, this.rightLabel);
        ViewUtils.addViewSafely(this, this.thumb);
    }

    // =========================================================================
    // Private ヘルパー
    // =========================================================================

    /** リスナーに値変化を通知する */
    private void notifyValueChanged() {
        // With listener null the notification is skipped.
        if (this.listener != null) this.listener.onValueSet();
    }

    /** ノブと枠の色を設定して再描画する */
    private void setThumbColor(final int newColor) {
        // Both inner views read color in onDraw, so both are invalidated.
        this.color = newColor;
        this.leftLabel.setTextColor(newColor);
        this.rightLabel.setTextColor(newColor);
        this.track.invalidate();
        this.thumb.invalidate();
    }

    // =========================================================================
    // 公開メソッド
    // =========================================================================

    /**
     * ノブ位置とアニメーションを設定する
     *
     * @param targetValue 目標値
     * @param animate     trueの場合アニメーションする
     */
    public final void setValue(final float targetValue, final boolean animate) {
        // value is stored at once, even when the thumb has yet to be animated.
        this.value = targetValue;

        // Example: maxValue 100, width 400, thumbSize 60 and target 50 give round(0.5 × 340) =
        // 170. A maxValue of 0 or less puts the thumb at 0.
        final int targetLeft = (this.maxValue > 0.0f)
                ? Math.round(targetValue / this.maxValue * (this.width - this.thumbSize))
                : 0;

        if (!animate) {
            // Without animation the thumb's frame is rewritten at once and the listener hears
            // onValueSet.
            this.thumb.setLayoutParams(ViewUtils.frameParams(targetLeft, 0, this.thumbSize, this.thumbSize));
            this.notifyValueChanged();
            return;
        }

        // アニメーション中は色をアクセントカラーに
        this.color = this.style.accentColor;
        this.leftLabel.setTextColor(this.color);
        this.rightLabel.setTextColor(this.color);
        this.track.invalidate();
        this.thumb.invalidate();

        SlideAnimation.playAnimations(200L, new SlideAnimation() {
            @Override
            public final void onPrepare() {
                // 色を戻す
                SliderView.this.setThumbColor(SliderView.this.style.textColor);
                // translationX を解除し、フレームを実座標へ
                final int currentLeft = (int)(SliderView.this.thumb.getLeft() + SliderView.this.thumb.getTranslationX());
                SliderView.this.thumb.setTranslationX(0.0f);
                SliderView.this.thumb.setLayoutParams(ViewUtils.frameParams(currentLeft, 0, SliderView.this.thumbSize, SliderView.this.thumbSize));
                SliderView.this.notifyValueChanged();
            }

            @Override
            public final void collectAnimators(List<Animator> list) {
                // translationX でノブを移動する
                final ThumbView thumbView = SliderView.this.thumb;
                // translationX is relative to the layout position, so the target is the distance
                // from the current left: left 100 and target 170 animate to 70.
                final float offset = targetLeft - SliderView.this.thumb.getLeft();
                if (thumbView != null) {
                    final ObjectAnimator animator = ObjectAnimator.ofFloat(thumbView, "translationX", offset);
                    animator.setDuration(200L);
                    list.add(animator);
                }
            }
        });
    }

    /**
     * スライダーの各サブビューのサイズを設定する
     *
     * @param totalWidth スライダー全体の幅（px）
     * @param height     高さ（= thumbSize, px）
     */
    public final void setSize(final int totalWidth, final int height) {
        this.track.setLayoutParams(new FrameLayout.LayoutParams(totalWidth, height));
        this.width = totalWidth;
        // A new thumb LayoutParams has no margin, so the thumb returns to the left edge until the
        // next setValue.
        this.thumb.setLayoutParams(new FrameLayout.LayoutParams(height, height));
        this.thumbSize = height;
        // thumbHalf lets onTouch center the thumb under the finger; height 61 rounds to 31.
        this.thumbHalf = Math.round(height * 0.5f);
        this.leftLabel.setLayoutParams(new FrameLayout.LayoutParams(totalWidth, height));
        // The right label ends a quarter thumb short of the track end, 15 px for a 60 px thumb,
        // the same width the track's rounded end uses.
        this.rightLabel.setLayoutParams(new FrameLayout.LayoutParams(totalWidth - (int)(this.thumbSize * 0.25f), height));
        this.leftLabel.setGravity(Gravity.CENTER);
        this.rightLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
    }

    public final void setLeftText(final String text) {
        this.leftLabel.setText(text);
    }

    /**
     * 配色スタイルを適用する
     *
     * @param scheme 配色スタイル
     */
    public final void setStyle(final ColorScheme scheme) {
        this.style = scheme;
        // Applies scheme.textColor at once; the accent is read only when a drag or animation
        // starts.
        this.setThumbColor(scheme.textColor);
    }

    public final void setRightText(final String text) {
        this.rightLabel.setText(text);
    }

    @Override
    public final boolean onTouch(final View view, final MotionEvent event) {
        final int touchX = (int) event.getX();
        // Centers the thumb on the touch and clamps it to [0, width − thumbSize]: with width 400
        // and thumbSize 60, x = 20 gives 0 and x = 390 gives 340.
        int thumbLeft = touchX - this.thumbHalf;
        if (thumbLeft < 0) {
            thumbLeft = 0;
        } else if (thumbLeft + this.thumbSize > this.width) {
            thumbLeft = this.width - this.thumbSize;
        }
        final int thumbRight = thumbLeft + this.thumbSize;
        final int thumbBottom = this.thumbSize;
        // 値を算出（thumb は左端基準なので右端を (width - thumbSize) に）
        float newValue = 0.0f;
        if (this.width - this.thumbSize > 0) {
            // Value is rounded to a whole number: maxValue 100 at thumbLeft 170 of 340 gives 50.
            newValue = Math.round(this.maxValue * thumbLeft / (float)(this.width - this.thumbSize));
        } else {
            // When the track is no wider than the thumb, as before setSize, the value stays 0 and
            // the thumb is pinned left.
            thumbLeft = 0;
        }
        // Masking drops the pointer index bits.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // ACTION_DOWN: タッチがノブ内かチェック
                final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)this.thumb.getLayoutParams();
                // Hit-tests with strict bounds against the thumb's layout params, which setValue
                // and setSize write; a press elsewhere on the track neither starts a drag nor
                // moves the thumb.
                if (mlp.leftMargin < touchX && touchX < mlp.leftMargin + mlp.width) {
                    this.dragging = true;
                    this.value = newValue;
                    this.setThumbColor(this.style.accentColor);
                    if (this.listener != null) this.listener.onDragStart();
                    // layout() moves the thumb without a layout pass; the params stay behind until
                    // setValue at release writes them.
                    this.thumb.layout(thumbLeft, 0, thumbRight, thumbBottom);
                    break;
                }
                this.dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // ACTION_MOVE: ドラッグ中
                if (this.dragging) {
                    this.value = newValue;
                    if (this.listener != null) this.listener.onDragValue(this.value);
                    this.thumb.layout(thumbLeft, 0, thumbRight, thumbBottom);
                    break;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // ACTION_UP / ACTION_CANCEL: ドラッグ終了
                if (this.dragging) {
                    this.value = newValue;
                    this.setThumbColor(this.style.textColor);
                    if (this.listener != null) this.listener.onDragEnd(this);
                    // Writes the final position into the layout params without animation and fires
                    // onValueSet.
                    this.setValue(this.value, false);
                    break;
                }
                break;
            }
            default:
                break;
        }
        // A drag always consumes the event; otherwise touches are consumed only when consumeTouch
        // is false.
        return this.dragging || !this.consumeTouch;
    }
}
