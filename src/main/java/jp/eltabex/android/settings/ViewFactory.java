/*
 * Builds and configures the activity's views: a gradient pager with nine sample shapes, the blur
 * editor canvas, a thumbnail panel drawn from a piece table, and a pen-size slider panel, each
 * connecting back to the activity as listener or menu. Sample shapes take the accent color and
 * stroke width from AppConfig at the moment each builder runs, so later changes there do not reach
 * shapes already built. applyColors derives opaque background, accent and primary colors from a
 * theme index and two palette indices and passes them to the activity.
 */
package jp.eltabex.android.settings;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.LinearLayout;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.bokashimaru.MainActivity;
import jp.eltabex.android.bokashimaru.R;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.SliderState;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.model.shape.CellModel;
import jp.eltabex.android.model.shape.PieceTable;

public final class ViewFactory {

    public static PagerPanel createPageView(MainActivity act, int w, int h) {
        // ページ切り替えビューを構築する
        final PagerPanel view = new PagerPanel(act);
        // The activity receives the pager's callbacks.
        view.listener = act;
        {
            // The scheme is fetched before refreshColors is called, and that fetched scheme is the
            // one applied below.
            final ColorScheme cs = AppConfig.getColorScheme();
            AppConfig.refreshColors();

            // ページャーをテーマカラーで統一する
            view.applyStyle(cs);
        }
        // The pager is placed at the origin with the caller's full size.
        view.setLayoutParams(ViewUtils.frameParams(0, 0, w, h));

        // グラデーション項目ごとの見本の形状
        final ShapeStyle[] sampleShapes = new ShapeStyle[9];
        // Slot i of the pager gets the shape chosen by the gradient id that ToolTypes maps i to,
        // not i itself.
        for (int i = 0; i < sampleShapes.length; i++) {
            final ShapeStyle s = new ShapeStyle();
            // Mode 0 and code 0 stay in place for any gradient id the switch does not list, and
            // such shapes keep their default style.
            s.mode = 0;
            s.code = 0;
            s.sizeRatio = 0.8f;
            s.strokeColor = AppConfig.getAccentColor();
            s.fillColor = s.strokeColor;
            s.strokeRatio = AppConfig.getStrokeWidth();

            // Each listed id sets a mode, a shape code and style 2; only id 8 also shifts the
            // shape horizontally by 0.2.
            switch (ToolTypes.getGradientId(i)) {
                case 0:
                    s.mode = 1;
                    s.code = 9;
                    s.style = 2;
                    break;
                case 1:
                    s.mode = 1;
                    s.code = 10;
                    s.style = 2;
                    break;
                case 2:
                    s.mode = 1;
                    s.code = 11;
                    s.style = 2;
                    break;
                case 3:
                    s.mode = 0;
                    s.code = 26001;
                    s.style = 2;
                    break;
                case 4:
                    s.mode = 0;
                    s.code = 26000;
                    s.style = 2;
                    break;
                case 5:
                    s.mode = 0;
                    s.code = 27000;
                    s.style = 2;
                    break;
                case 6:
                    s.mode = 1;
                    s.code = 12;
                    s.style = 2;
                    break;
                case 7:
                    s.mode = 1;
                    s.code = 13;
                    s.style = 2;
                    break;
                case 8:
                    s.mode = 0;
                    s.code = 27001;
                    s.offsetX = 0.2f;
                    s.style = 2;
                    break;
                default:
                    break;
            }
            sampleShapes[i] = s;
        }

        // 項目の幅と高さ
        final int w0 = AppConfig.getItemWidth();
        final int h0 = AppConfig.getItemHeight();

        final String[] gradName = ToolTypes.getGradationNames(act);
        // Names are paired with shapes by index, so the names array is expected to follow the same
        // slot order.
        view.pager.list.setCells(sampleShapes, gradName, w0, h0, 0, 0);

        // ページャーを親から外してこのビューに追加する
        ViewUtils.removeFromParent(view.pager);
        // The pager is detached first because a view with a parent cannot be added to another; it
        // then fills the width at item height.
        view.addView(view.pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h0));

        return view;
    }

    static public BlurEditorPanel createCanvasView(
            MainActivity act,
            AppSettings ss,
            ColorScheme cs,
            final int bokehRadius,
            final int feather,
            final int currentGradientCategory,
            final boolean bokehEnabled
    ) {
        // Builds the canvas panel; the gradient category picks both the selected item and the
        // initially selected tab.
        final BlurEditorPanel view = new BlurEditorPanel(act);
        view.listener = act;

        // キャンバスを包む枠は色を変えておく
        view.setBackgroundColor(AppConfig.getBackgroundColor());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Selection is set before layoutChildren, so the children are laid out with the chosen
        // category and bokeh state.
        view.setItemSelected(currentGradientCategory, bokehEnabled);

        // Radius and feather are handed to the layout step as initial values.
        view.layoutChildren(bokehRadius, feather);

        // ビュー用のスキンをセットする
        view.applyTheme(cs);

        // タブを初期化する
        view.selectTab(currentGradientCategory, true, false);

        // The settings object supplies the usage hint shown in the panel.
        view.setUsageHint(ss);
        return view;
    }

    /**
     * Draws one bitmap per slot of the table, each pixelSize square, using the given line and fill
     * colors. initialThumb is the thumbnail selected at start.
     */
    static public ThumbnailPanel createBitmapView(
            MainActivity act, int w, int h,
            final int pixelSize, PieceTable table, int initialThumb, int line, int fill) {
        // One bitmap is rendered per slot; a slot points into the pieces array through pieceIndex,
        // so several slots can share one piece.
        final ThumbnailPanel view = new ThumbnailPanel(act);
        view.listener = act;

        view.setLayoutParams(ViewUtils.frameParams(0, 0, w, h));

        final ShapeStyle[] piece = table.pieces;
        final CellModel[] slot = table.slots;
        // This scratch array is reused across all slots, which works because every bitmap is
        // pixelSize by pixelSize.
        final int[] tmpPixels = new int[pixelSize * pixelSize];
        final Bitmap[] cache = new Bitmap[slot.length];

        for (int i = 0; i < cache.length; i++) {
            final CellModel ce = slot[i];
            // 色指定は元のシェーパーをコピーして差し替える
            final ShapeStyle s = piece[ce.pieceIndex];
            // The piece is copied into a new object, so the color and stroke assignments below
            // leave the shared table piece unchanged.
            final ShapeStyle s2 = new ShapeStyle(s);
            // A positive ratio switches the shape to style 2 with a stroke ratio three times the
            // slot's ratio; 0.5 gives 1.5.
            if (ce.ratio > 0) {
                s2.style = 2;
                s2.strokeRatio = ce.ratio * 3.0f;
            }
            // Caller colors replace the piece's own colors for every slot.
            s2.strokeColor = line;
            s2.fillColor = fill;
            final Bitmap bp = ShapeStyle.render(pixelSize, 0.9f, s2, Bitmap.Config.ARGB_8888);
            // A flag of 1 scales each pixel's alpha by 128 through a pixel round trip; any other
            // flag leaves the bitmap opaque as rendered.
            if (ce.flag == 1) {
                // 半透明化する
                bp.getPixels(tmpPixels, 0, pixelSize, 0, 0, pixelSize, pixelSize);
                ImageOps.scalePixelAlpha(tmpPixels, pixelSize, pixelSize, 128);
                bp.setPixels(tmpPixels, 0, pixelSize, 0, 0, pixelSize, pixelSize);
            }
            cache[i] = bp;
        }

        // Bitmaps are shown at AppConfig's item size, which can differ from pixelSize.
        view.setBitmaps(cache, AppConfig.getItemWidth(), AppConfig.getItemHeight());
        // The thumbnail selected at start is applied last, after the bitmaps are set.
        view.selectThumb(initialThumb);
        return view;
    }

    // ペンサイズ用のスライダービューを作る。高さ分だけ画面の上に外して置く
    public static EditorPanel setupPenSize(MainActivity act, int width, SliderState sliderState) {
        // The same padding value serves both directions.
        final int padX = AppConfig.getPadding();
        final int padY = AppConfig.getPadding();
        final EditorPanel panel0 = new EditorPanel(act);
        panel0.menu = act;
        panel0.setBackgroundColor(Color.TRANSPARENT);
        // Height is the slider's computed height plus three vertical paddings; with 200 and 10 it
        // comes to 230.
        final int height = panel0.calculateHeight(sliderState, width) + padY + padY + padY;
        // The top is set to minus the height, so the panel starts fully above the visible area, at
        // -230 in the example.
        panel0.setLayoutParams(ViewUtils.frameParams(0, 0 - height, width, height));

        // 濃さの違うペンの見本
        final ShapeStyle[] penSamples = new ShapeStyle[5];
        // Each of the five samples is the same shape code, differing only in stroke alpha, which
        // rises 0.2, 0.4, 0.6, 0.8, 1.0 by index.
        for (int i = 0; i < penSamples.length; i++) {
            ShapeStyle s = new ShapeStyle();
            s.mode = 0;
            s.code = 26000;
            s.sizeRatio = 0.8f;
            s.strokeColor = AppConfig.getAccentColor();
            s.fillColor = s.strokeColor;
            s.strokeRatio = AppConfig.getStrokeWidth();

            s.mode = 0;
            s.style = 0;
            s.code = 26000;
            switch (i) {
                case 0:
                    s.strokeColor = ColorAlpha.withAlpha(s.strokeColor, 0.2f);
                    break;
                case 1:
                    s.strokeColor = ColorAlpha.withAlpha(s.strokeColor, 0.4f);
                    break;
                case 2:
                    s.strokeColor = ColorAlpha.withAlpha(s.strokeColor, 0.6f);
                    break;
                case 3:
                    s.strokeColor = ColorAlpha.withAlpha(s.strokeColor, 0.8f);
                    break;
                case 4:
                    s.strokeColor = ColorAlpha.withAlpha(s.strokeColor, 1.0f);
                    break;
                default:
                    break;
            }
            // Fill is set after the alpha change so fill and stroke share the adjusted color.
            s.fillColor = s.strokeColor;
            penSamples[i] = s;
        }
        panel0.setLabels(act.getString(R.string.pen_size), act.getString(R.string.pen_offset));
        // The two segment labels and padding are applied together with the pen samples.
        panel0.populateItems(penSamples, new String[]{
                        act.getString(R.string.pen_segment_pen),
                        act.getString(R.string.pen_segment_offset)},
                padX,
                padY,
                width);
        return panel0;
    }

    public static void setViewBounds(ThumbnailPanel preview, int width, int height) {
        // Only the size changes; the preview stays at the origin.
        preview.setLayoutParams(ViewUtils.frameParams(0, 0, width, height));
    }

    // テーマの3色を求めてアクティビティに適用する
    public static void applyColors(MainActivity act, int backgroundItem, int normalItem, int selectItem) {
        // The result is ordered background, accent, primary, matching the applyTheme arguments.
        int[] colors = computeColors(backgroundItem, normalItem, selectItem);
        act.applyTheme(colors[0], colors[1], colors[2]);
    }

    // テーマと2つの色番号から3色を求める
    private static int[] computeColors(int backgroundItem, int preDefColor, int selectedColor) {

        int bgColor;
        int accentColor;
        int primaryColor;

        // 既定の色はテーマで決める
        if (backgroundItem != 1) {
            // Any theme other than 1 starts from opaque white background and accent with opaque
            // black primary; theme 1 inverts all three.
            bgColor = 255 << 24 | 0xff << 16 | 0xff << 8 | 0xff;
            accentColor = 255 << 24 | 0xff << 16 | 0xff << 8 | 0xff;
            primaryColor = 255 << 24;
        } else {
            bgColor = 255 << 24;
            accentColor = 255 << 24;
            primaryColor = 255 << 24 | 0xff << 16 | 0xff << 8 | 0xff;
        }

        // The palette index picks the background: 0 keeps white or black for themes 0 and 1, 1 and
        // 2 are fixed grays, and 3 to 26 are hues; other values keep the theme default.
        switch (preDefColor) {
            case 0:
                if (backgroundItem == 0) {
                    bgColor = 255 << 24 | 0xff << 16 | 0xff << 8 | 0xff;
                } else if (backgroundItem == 1) {
                    bgColor = 255 << 24;
                }
                break;
            case 1:
                // ダークグレー
                bgColor = 255 << 24 | 0x55 << 16 | 0x55 << 8 | 0x55;
                break;
            case 2:
                // ライトグレー
                bgColor = 255 << 24 | 0xaa << 16 | 0xaa << 8 | 0xaa;
                break;
            default:
                if (preDefColor > 1 && preDefColor < 27) {
                    // Palette hues begin at index 3, so index 3 maps to hue 0.
                    final int preDefColorX = preDefColor - 3;
                    float[] hsvArray = new float[9];
                    byte[] tmpRGB = new byte[9];
                    float hue = 0.0f;
                    // 色相は15度ずつ逆回りに進める
                    hue = preDefColorX * (-15.0f);
                    if (hue < 0.0f) {
                        hue += 360.0f;
                    }
                    float hvd = 1.0f;
                    // Indices 16 to 25 use a brightness of 0.8 instead of 1.0.
                    if (13 <= preDefColorX && preDefColorX <= 22) {
                        hvd = 0.8f;
                    }
                    hsvArray[0] = hue;
                    hsvArray[1] = 0.5f;
                    hsvArray[2] = hvd;

                    hsvArray[3] = hue;
                    hsvArray[4] = 0.8f;
                    hsvArray[5] = hvd;

                    hsvArray[6] = hue;
                    hsvArray[7] = 0.9f;
                    hsvArray[8] = hvd;
                    // Three HSV triples with saturations 0.5, 0.8 and 0.9 are converted into
                    // consecutive RGB bytes; only the first triple becomes the background.
                    ImageOps.hsvToRgb(tmpRGB, hsvArray, 3);
                    // The bytes are masked to 0 to 255 before packing, because Java bytes are
                    // signed.
                    bgColor = 255 << 24 | (tmpRGB[0] & 0xff) << 16 |
                            (tmpRGB[1] & 0xff) << 8 |
                            (tmpRGB[2] & 0xff);

                }
                break;
        }
        // Index 0 keeps the theme's accent; 1 to 26 replace it with a hue, and the primary color
        // is never changed by either palette.
        switch (selectedColor) {
            case 0:
                break;
            default:
                if (selectedColor > 0 && selectedColor < 27) {
                    // Accent hues begin at index 1, so index 1 gives hue 0 and index 3 gives 330.
                    final int selectedColorX2 = selectedColor - 1;
                    float[] hsvArray = new float[9];
                    byte[] tmpRGB = new byte[9];
                    float hue = 0.0f;
                    // 色相は15度ずつ逆回りに進める
                    hue = selectedColorX2 * (-15.0f);
                    if (hue < 0.0f) {
                        hue += 360.0f;
                    }
                    float hvd = 1.0f;
                    if (13 <= selectedColorX2 && selectedColorX2 <= 22) {
                        hvd = 0.8f;
                    }
                    hsvArray[0] = hue;
                    hsvArray[1] = 0.5f;
                    hsvArray[2] = hvd;

                    hsvArray[3] = hue;
                    hsvArray[4] = 0.9f;
                    hsvArray[5] = hvd;

                    hsvArray[6] = hue;
                    hsvArray[7] = 0.9f;
                    hsvArray[8] = hvd;
                    // Here the accent comes from the second triple, bytes 3 to 5, whose saturation
                    // is 0.9.
                    ImageOps.hsvToRgb(tmpRGB, hsvArray, 3);
                    accentColor = 255 << 24 | (tmpRGB[3] & 0xff) << 16 |
                            (tmpRGB[4] & 0xff) << 8 |
                            (tmpRGB[5] & 0xff);

                }
                break;
        }

        return new int[]{bgColor, accentColor, primaryColor};
    }

}
