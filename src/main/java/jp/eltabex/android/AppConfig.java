/*
 * Holds the display metrics, theme colours and fixed UI sizes that views read through static
 * getters. init keeps the application context, reads the display's density and scaled density,
 * then derives the panel colour schemes from the theme's scheme. Each dp getter converts through
 * dpToPx with the density last read, while the text-size getters return bare sp numbers for the
 * caller to scale. The three schemes are single shared instances, so a change to the theme's
 * scheme reaches the two derived ones only when refreshColors runs again.
 */
package jp.eltabex.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.io.File;

import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.drawing.ColorAlpha;

/**
 * UI metrics, colours and text sizes shared by the views. init runs once from onCreate; sizes
 * are given in dp and returned in pixels through the display density, text sizes in sp.
 */
public final class AppConfig {

    /**
     * Null until init runs; package-visible because AppUtils reads system memory info through it,
     * so neither updateMetrics nor AppUtils works before init.
     */
    static Context appContext;
    /**
     * Starts at 1 so that a dp getter called before init returns the dp value itself, rounded,
     * rather than zero.
     */
    private static float density = 1.0f;
    /**
     * The density for text, which also carries the user's font scale; only getTextScale reads it.
     */
    private static float scaledDensity = 1.0f;

    /** The theme's scheme, and the front and back panel schemes derived from it. */
    private static final ColorScheme colorScheme = new ColorScheme();
    private static final ColorScheme themeStyle = new ColorScheme();
    private static final ColorScheme themeAccentStyle = new ColorScheme();
    /**
     * Returned by getButtonColor until setThemeTint replaces it; unlike the schemes it is not
     * touched by refreshColors.
     */
    private static int themeTint = 0xFF555555;

    /**
     * The application context is kept rather than the caller's, so the stored reference does not
     * hold a screen. It must be set first because updateMetrics reads resources through it, and
     * the colours are derived last.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        updateMetrics();
        refreshColors();
    }

    /**
     * Reads the metrics anew on each call, so it can be run again after init to pick up changed
     * display metrics; every later dpToPx result follows the new density.
     */
    public static void updateMetrics() {
        final DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
        density = dm.density;
        scaledDensity = dm.scaledDensity;
    }

    /**
     * Gives 0 when the package manager cannot find this package, so callers see 0 rather than an
     * exception.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The app's private files folder: settings, session, undo and cache files all live here. */
    public static File getFilesPath(Context context) {
        return context.getFilesDir();
    }

    // ---- density

    public static float getDensity() { return density; }
    /**
     * Rounds half up for positive sizes: 8 dp at density 1.33 is 10.64, plus 0.5 is 11.14,
     * truncated to 11 pixels.
     */
    public static int dpToPx(float dp) { return (int) (dp * density + 0.5f); }
    /**
     * The user's font scale alone, since the display density cancels: scaled density 3.3 over
     * density 3.0 gives 1.1.
     */
    public static float getTextScale() { return scaledDensity / density; }
    /**
     * The pixel length of 100 dp as a float, so a drag distance divided by it gives the drag in
     * units of 100 dp.
     */
    public static float dragScale() { return dpToPx(100); }
    /**
     * The 10 dp distance in pixels as a double, ready to compare with distances computed in
     * double.
     */
    public static double getTapDistance() { return dpToPx(10); }

    // ---- sizes in pixels

    public static int statusBarHeight() { return dpToPx(24); }
    public static int actionBarHeight() { return dpToPx(56); }
    public static int bottomBarHeight() { return dpToPx(50); }
    public static int getBannerHeight() { return dpToPx(50); }
    public static int getToolbarHeight() { return dpToPx(64); }
    public static int getToolbarItemSize() { return dpToPx(56); }
    /** The height in pixels of the tool bar's labelled cells (EditToolBar); the other callers only ask. */
    public static int getLabelTextSize() { return getToolbarItemSize(); }
    public static int getBarHeight() { return dpToPx(56); }
    public static int getHeaderHeight() { return dpToPx(56); }
    public static int getFooterHeight() { return dpToPx(56); }
    public static int getHeaderMargin() { return dpToPx(8); }
    public static int getTopMargin() { return dpToPx(8); }
    public static int getBottomMargin() { return dpToPx(8); }
    public static int getPanelHeight() { return dpToPx(120); }
    public static int getTabHeight() { return dpToPx(32); }
    public static int getRowHeight() { return dpToPx(48); }
    public static int getSheetSize() { return dpToPx(240); }
    public static int getDialogSize() { return dpToPx(300); }
    public static int getPreviewSize() { return dpToPx(300); }
    public static int getPreviewInset() { return dpToPx(8); }
    public static int getPreviewWidth() { return dpToPx(320); }
    public static int getPreviewHeight() { return dpToPx(240); }
    public static int getBaseSize() { return dpToPx(64); }
    public static int getButtonSize() { return dpToPx(48); }
    public static int getButtonWidth() { return dpToPx(64); }
    public static int getButtonHeight() { return dpToPx(48); }
    public static int getButtonMargin() { return dpToPx(4); }
    public static int getButtonGap() { return dpToPx(8); }
    public static int toolButtonSize() { return dpToPx(48); }
    public static int getIconSize() { return dpToPx(32); }
    public static int iconWidth() { return dpToPx(48); }
    public static int iconHeight() { return dpToPx(48); }
    public static int getItemWidth() { return dpToPx(64); }
    public static int getItemHeight() { return dpToPx(48); }
    public static int itemSize() { return dpToPx(48); }
    public static int getItemSpacing() { return dpToPx(4); }
    public static int maxRowWidth() { return dpToPx(400); }
    public static int getLabelHeight() { return dpToPx(48); }
    public static int getCellWidth() { return dpToPx(80); }
    public static int getCellHeight() { return dpToPx(100); }
    public static int getCellSize() { return dpToPx(48); }
    public static int getCellGap() { return dpToPx(8); }
    public static int cellMargin() { return dpToPx(4); }
    public static int cellSpacing() { return dpToPx(4); }
    public static int gridSize() { return dpToPx(4); }
    public static int gridUnit() { return dpToPx(8); }
    public static int getUnitSize() { return dpToPx(64); }
    public static int getUnitWidth() { return dpToPx(40); }
    public static int getPadding() { return dpToPx(48); }
    public static int padding() { return dpToPx(8); }
    public static int panelPadding() { return dpToPx(8); }
    public static int getHorizontalPadding() { return dpToPx(16); }
    public static int getSideMargin() { return dpToPx(16); }
    public static int getMarginSize() { return dpToPx(8); }
    public static int getSliderHeight() { return dpToPx(48); }
    public static int sliderWidth() { return dpToPx(240); }
    public static int slideWidth() { return dpToPx(240); }
    public static int slideRowHeight() { return dpToPx(64); }
    public static int getThumbSize() { return dpToPx(24); }
    public static int handleSize() { return dpToPx(24); }
    public static int pickerHeight() { return dpToPx(200); }
    /** The line width of the settings screen's row icons (AppSettingView gives it as their stroke). */
    public static int shapeSize() { return dpToPx(2); }
    public static int cornerRadius() { return dpToPx(8); }
    public static int borderWidth() { return dpToPx(1); }
    public static int getStrokeWidth() { return dpToPx(2); }
    public static int getIconStrokeWidth() { return dpToPx(2); }
    public static int getThumbLineWidth() { return dpToPx(2); }
    public static int handleLineWidth() { return dpToPx(2); }
    /**
     * A plain number with no density applied, unlike the pixel getters around it.
     */
    public static float defaultMaxValue() { return 100.0f; }
    public static String getDefaultSize() { return "100%"; }

    // ---- text sizes in sp

    public static int captionTextSize() { return 10; }
    public static int getSmallTextSize() { return 14; }
    public static int getTabTextSize() { return 14; }
    public static int getSubTitleTextSize() { return 14; }
    public static int getButtonTextSize() { return 18; }
    public static int getTitleTextSize() { return 18; }
    public static int mediumTextSize() { return 18; }
    public static int getLargeTextSize() { return 36; }

    // ---- colours

    public static int getBackgroundColor() { return colorScheme.backgroundColor; }
    public static int getTextColor() { return colorScheme.textColor; }
    public static int getAccentColor() { return colorScheme.accentColor; }
    public static int defaultSecondaryTextColor() { return 0xFFAAAAAA; }
    public static int getDefaultColor() { return 0xFFFFFFFF; }
    public static int getPrimaryColor() { return 0xFFFF7F7F; }
    public static int getButtonColor() { return themeTint; }
    public static int getButtonPressedColor() { return 0xFF007AFF; }
    public static int getDisabledColor() { return 0xFF777777; }
    public static int getBarColor() { return 0xFFFFFFFF; }
    public static int getToolbarBackgroundColor() { return 0xFF1B1B1B; }
    public static int getLabelBackgroundColor() { return 0xCC1B1B1B; }
    public static int getLabelTextColor() { return 0xFFFFFFFF; }

    /**
     * Takes effect on the next getButtonColor call; views that already read the colour keep the
     * old one.
     */
    public static void setThemeTint(int tint) { themeTint = tint; }

    /**
     * Returns the shared instance itself, so any edit made through it changes what every later
     * caller sees, but themeStyle and themeAccentStyle follow only after refreshColors.
     */
    public static ColorScheme getColorScheme() { return colorScheme; }
    public static ColorScheme getThemeStyle() { return themeStyle; }
    public static ColorScheme getThemeAccentStyle() { return themeAccentStyle; }

    /**
     * Derives the front and back schemes from the theme's scheme as applyTheme does: a black
     * background is 0.667 alpha in front and the back always has half its alpha.
     */
    public static void refreshColors() {
        // Both derived schemes are first overwritten with the theme's values, so any earlier
        // derived change is dropped and only the alpha changes below differ from the theme.
        colorScheme.copyTo(themeStyle);
        colorScheme.copyTo(themeAccentStyle);
        // Only an opaque black background is made partly transparent in front; any other
        // background keeps the theme's colour unchanged in themeStyle.
        if (colorScheme.backgroundColor == 0xFF000000) {
            themeStyle.backgroundColor = ColorAlpha.withAlpha(colorScheme.backgroundColor, 0.667f);
        }
        // Applied to every background, black or not, and always from the theme's colour rather
        // than from themeStyle's.
        themeAccentStyle.backgroundColor = ColorAlpha.withAlpha(colorScheme.backgroundColor, 0.5f);
    }
}
