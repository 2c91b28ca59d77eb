package jp.eltabex.android.bokashimaru;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.ads.InterstitialAd;
import java.lang.ref.WeakReference;
import java.util.List;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.IconButton;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ColorUtils;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.model.shape.PieceTable;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.PrefsHelper;
import jp.eltabex.android.settings.ViewFactory;
import jp.eltabex.android.util.MathUtils;
import jp.eltabex.android.util.SlideAnimation;
import jp.eltabex.android.view.PuzzleSurfaceView;

public class MainActivity extends Activity implements View.OnTouchListener,
        AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener,
        BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener,
        EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener,
        CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener,
        ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.Listener,
        ChoicePair.Listener, TransformView.TransformListener, PieceBoard.CellClickListener
{
    PuzzleSurfaceView renderer;

    private boolean adRequested = true;
    private boolean isLocked = false;
    private int rValue = 2;
    private final AppSettings settings = new AppSettings();
    private ImageInfo popupView = null;
    private int alpha = 0;
    private boolean dirty = false;
    private boolean isPrepared = false;
    private final PieceTable pieceTable = new PieceTable();
    private final PieceResult pieceResult = null;
    private int taskFlags = 0;
    FrameLayout container = null;
    EditToolBar drawView = null;
    PieceBoard bottomBar = null;
    private PieceTrayView baseView = null;
    private ThumbnailPanel backPanel = null;


    Bitmap previewBitmap = null;


    /**
     * Holds the activity only through a WeakReference, so a running task does not keep it alive.
     * If the activity is gone, doInBackground returns -1 and onPostExecute does nothing.
     */
    final static class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask( final MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.runCrop();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.checkReady(activity);
                }
            }
        }
    }



    final static class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(final MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.runProcess();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast needs runProcess to return an Integer. The -1 fallback is boxed as an
            // Integer, so it passes the cast.
            Integer integer = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onProcessDone(activity, integer);
                }
            }
        }
    }



    final static class PrepareTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask2(final MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    result = activity.resizeInBackground();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast needs resizeInBackground to return an Integer. The fallback -1 also passes
            // as one.
            Integer integer = (Integer) result;
            if (activityRef != null) {
                MainActivity activity = (MainActivity) activityRef.get();
                if (activity != null) {
                    MainActivity.onSessionLoaded(activity, integer);
                }
            }
        }
    }



    static final class ApplyTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(final MainActivity activity) {

            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] objs) {

            Object result = -1;
            if (activityRef!=null) {
                MainActivity activity = activityRef.get();
                if (activity!=null) {
                    result = activity.runApply();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {

            if (activityRef!=null) {
                MainActivity activity = activityRef.get();
                if (activity!=null) {
                    activity.onApplyDone();
                }
            }
        }
    }



    static final class PrepareTask extends AsyncTask {

        private WeakReference<MainActivity> activityRef = null;

        PrepareTask( MainActivity activity) {

            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] objs) {

            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.runBlur();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {

            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onBlurDone();
                }
            }
        }
    }



    final static class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask2( final MainActivity activity) {
            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] objs) {
            Object result = -1;
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.runFinalize();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    MainActivity.onFinalizeDone(activity);
                }
            }
        }
    }


    /**
     * Puts the tray at its resting place with its height and top margin, then shifts it down by
     * computeBottomOffset() unless cancel is set. With alternateLayout the shift is folded into
     * the top margin and translation goes back to zero, so the tray keeps its spot. For example, a
     * margin of 800 and a translation of 150 become a margin of 950 and a translation of 0.
     */
    private void layoutBottomBar( final boolean cancel, final boolean alternateLayout) {

        int bottomOffset = computeTrayHeight();
        // Translation is cleared before the margin is set, so a translation left over from an
        // earlier slide does not add to the new position.
        baseView.setTranslationY(0.0f);
        ViewUtils.setHeight(this.baseView, bottomOffset);
        ViewUtils.setTopMargin(this.baseView, getBottomOffset(this.baseView));
        if (!cancel) {
            this.baseView.setTranslationY((float) computeBottomOffset());
        }
        if (alternateLayout) {
            float f;
            f = ((float) getBottomOffset(this.baseView)) + this.baseView.getTranslationY();
            this.baseView.setTranslationY(0.0f);
            ViewUtils.setTopMargin(this.baseView, (int) f);
        }
    }



    private static boolean hasChanged(ImageBuffer first, ImageBuffer second) {

        // The || stops early, so copyFrom runs only when copyDataFrom returns false.
        return first.copyDataFrom(second) || first.copyFrom(second);
    }


    static void onImageLoaded(MainActivity activity, Integer integer) {
        boolean failed = false;
        try {
            try {
                // wait up to five seconds for the renderer to finish its current work
                if (activity.renderer.renderer.busy) {
                    // busy is checked again on every pass, so the wait ends as soon as it clears.
                    // After 50 passes of 100 ms the method goes on even if busy is still set.
                    // Thread.sleep blocks the calling thread for this whole time.
                    for (int i = 0; i < 50 && activity.renderer.renderer.busy; i++) {
                        Thread.sleep(100L);
                    }
                }
                // 0 means success. Any other code, or an exception while waiting, counts as a
                // failure and is reported below.
                if (integer.intValue() != 0) {
                    failed = true;
                }
            } catch (Exception e) {
                failed = true;
            }
            if (!failed) {
                try {
                    activity.setControlsEnabled(true);
                    ViewUtils.setEnabledState(activity.renderer, true);
                    activity.updateOverlay(2);
                    activity.settings.reviewDateCount = 0;
                    activity.delayedStart();
                    activity.initializeBoard(false);
                } catch (Exception e) {
                    // failures after a successful load are not reported
                }
            }
        } finally {
            // Bit 8 of taskFlags is cleared in every case, including a failed load or an exception
            // in the success steps. It is cleared before the failure dialog is shown.
            activity.taskFlags &= ~8;
        }
        if (failed) {
            activity.updateOverlay(4);
            activity.clearLoadedImage();
            activity.showStartScreen();
            String title = activity.getString(R.string.error);
            String message = activity.getString(R.string.msg_load_bitmap_unknown_error);
            // Codes -4, -3 and -2 pick the path, out-of-memory and format messages. Any other
            // non-zero code keeps the unknown-error message.
            int code = integer;
            if (code == -4) {
                message = activity.getString(R.string.msg_load_bitmap_filepath_error);
            } else if (code == -3) {
                message = activity.getString(R.string.msg_load_bitmap_outofmemory_error);
            } else if (code == -2) {
                message = activity.getString(R.string.msg_load_bitmap_format_error);
            }
            activity.showAlertDialog(title, message);
            activity.showProgress(true, null);
        }
        // Runs after both success and failure.
        activity.onLoadFinished();
    }


    private void setOverlayVisible(boolean enabled) {

        dirty = enabled;
        startApply();
    }

    /**
     * isBusy records that the tray was slid in with animation. With hide false and animate true
     * the tray slides in from computeBottomOffset() to 0. With hide false and animate false it
     * slides back out only if it was shown that way before; if not, it just resets. With hide true
     * it slides out only when isBusy is set, and isBusy is cleared either way.
     */
    private void animateBottomBar(boolean hide, boolean animate) {
        if (!hide) {
            ViewUtils.insertViewAfter(container, baseView, renderer);
            baseView.selectCell(baseView.indexOfTile(currentParams.value), false);
            EditToolBar drawView = this.drawView;
            ColorScheme colorScheme = this.colorScheme;
            if (animate){
                drawView.setToolValue(0, colorScheme.accentColor, this.colorScheme.accentColor);
                this.isBusy = animate;
                layoutBottomBar(true, false);
                SlideAnimation.playAnimations(200L, new SlideAnimation() {
                    @Override
                    public final void onPrepare() {
                        MainActivity.this.resetPosition();
                    }

                    @Override
                    public final void collectAnimators(List<Animator> list) {
                        float offset = (float) MainActivity.this.computeBottomOffset();
                        MainActivity activity = MainActivity.this;
                        this.addFloatAnimator(list, activity.baseView, "translationY", offset, 0.0F, 200);
                    }
                });
            } else {
                drawView.setToolValue(0, colorScheme.textColor, this.colorScheme.textColor);
                boolean isBusy = this.isBusy;
                this.isBusy = animate;
                if (!isBusy) {
                    resetPosition();
                    return;
                }

                SlideAnimation.playAnimations(200L, new SlideAnimation() {
                    @Override
                    public final void onPrepare() {
                        MainActivity.this.resetPosition();
                    }

                    @Override
                    public final void collectAnimators(List<Animator> list) {
                        int offset = MainActivity.this.computeBottomOffset();
                        addFloatAnimator(list, MainActivity.this.baseView, "translationY", 0.0F, (float) offset, 200);
                    }
                });
            }
        } else {
            drawView.setToolValue(0, colorScheme.textColor, this.colorScheme.textColor);
            if (isBusy) {
                SlideAnimation.playAnimations(200L, new SlideAnimation() {
                    @Override
                    public final void onPrepare() {
                        MainActivity.this.resetAll2();
                    }

                    @Override
                    public final void collectAnimators(List<Animator> list) {
                        float offset = (float) MainActivity.this.computeBottomOffset();
                        MainActivity activity = MainActivity.this;
                        this.addFloatAnimator(list, activity.baseView, "translationY", 0.0F, offset, 200);
                    }
                });
            } else {
                resetAll2();
            }
            isBusy = false;
            return;
        }
    }

    /**
     * Mode 1 gives 2.5. Every other mode, including unknown ones, gives 5.0.
     */
    private static float getScaleFactor(int mode) {
        if (mode != 1) {
            return 5.0f;
        }
        return 2.5f;
    }

    /**
     * Code 0 means the save worked. The progress display is updated first and isSaving is cleared
     * last, in both outcomes.
     */
    static void onImageSaved(MainActivity activity, Integer integer) {
        activity.showProgress(true, null);
        if (integer.intValue() == 0) {
            new ViewFactory();
            ViewUtils.removeFromParent(activity.resultMenu);
            ColorScheme colorScheme = activity.colorScheme;
            Point screenSize = activity.screenSize;
            String message = activity.getString(R.string.msg_save_bitmap_success);
            ColorScheme scheme = colorScheme.copy();
            String[] titles = {activity.getString(R.string.preview_title_back_to_preview),
                    activity.getString(R.string.preview_title_back_to_top),
                    activity.getString(R.string.preview_title_close_app)};
            String[] subTitles = {activity.getString(R.string.preview_sub_title_back_to_preview),
                    activity.getString(R.string.preview_sub_title_back_to_top),
                    activity.getString(R.string.preview_sub_title_close_app)};
            ColorSwatchBar menu = new ColorSwatchBar(activity);
            Context context = menu.getContext();
            int buttonWidth = AppConfig.dpToPx(120.0F);
            int buttonHeight = AppConfig.dpToPx(120.0F);
            TextView titleView = new TextView(context);
            titleView.setTextColor(menu.textColor);
            titleView.setBackgroundColor(0);
            AppConfig.getTitleTextSize();
            titleView.setTextSize(18.0F);
            titleView.setGravity(17);
            titleView.setText(message);
            titleView.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
            titleView.setBackgroundColor(0);
            menu.titleView = titleView;
            ViewUtils.addChild(menu, menu.titleView);
            for (int i = 0; i < 3; i++) {
                IconButton button = new IconButton(context);
                button.setTag(Integer.valueOf(i));
                button.setBackgroundColor(-15000805);
                button.setLabelColor(menu.textColor);
                TextView subTitleView = button.subTitleView;
                AppConfig.getSubTitleTextSize();
                subTitleView.setTextSize(14.0F);
                button.subTitleView.setText(subTitles[0]);
                ViewUtils.setClickListener((View) button, (View.OnClickListener) menu);
                button.setOnTouchListener(menu);
                button.setLayoutParams(new FrameLayout.LayoutParams(buttonWidth, buttonHeight));
                button.setBackgroundColor(0);
                TextView iconView = new TextView(context);
                iconView.setTextColor(menu.textColor);
                iconView.setBackgroundColor(0);
                AppConfig.getTitleTextSize();
                iconView.setTextSize(18.0F);
                iconView.setGravity(17);
                iconView.setText(titles[i]);
                iconView.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
                iconView.setBackground(ViewUtils.createBackground(menu.textColor));
                String subTitle = subTitles[i];
                float width = buttonWidth;
                // Icons are 60% of the button width and centered across it. Vertically they are
                // centered in the top 67.5% of the button. For a 360 px button the icon is 216 px,
                // with a left inset of 72 and a top inset of (243 - 216) / 2 = 13.
                button.setContent(iconView, subTitle, (int) (width * 0.4F));
                int iconSize = (int) (0.6F * width);
                iconView.setLayoutParams(ViewUtils.createLayoutParams((int) ((buttonWidth - iconSize) * 0.5F),
                        (int) ((width * 0.675F - iconSize) * 0.5F), iconSize, iconSize));
                menu.buttons.add(button);
                menu.iconViews.add(iconView);
                ViewUtils.addChild(menu, button);
            }
            int screenWidth = screenSize.x;
            int screenHeight = screenSize.y;
            int cellWidth = AppConfig.dpToPx(120.0F);
            int cellHeight = AppConfig.dpToPx(120.0F);
            float widthF = screenWidth;
            // Cells are capped at 80% of the screen width.
            int maxWidth = (int) (0.8F * widthF);
            if (cellWidth > maxWidth) {
                cellWidth = maxWidth;
            }
            float heightF = screenHeight;
            // The title takes the top quarter of the screen height.
            int titleHeight = (int) (0.25F * heightF);
            ViewUtils.setFrame(menu.titleView, 0, 0, screenWidth, titleHeight);
            float cellHeightF = cellHeight;
            int gap = (int) (cellHeightF * 0.5F);
            // Two rows of cells with a gap of half a cell are centered on the screen: buttons 0
            // and 1 share the first row, and button 2 starts the second row at the same left edge.
            // Example: a 1080x1920 screen with 360 px cells gives gap 180, top (1920 - 720 - 180)
            // / 2 = 510 and left (1080 - 900) / 2 = 90.
            int top = (int) ((heightF - cellHeightF * 2.0F - gap) * 0.5F);
            int left = (int) ((widthF - (cellWidth * 2 + gap)) * 0.5F);
            int secondRowTop = top + cellWidth + gap;
            // Each position is set only if that button exists.
            if (menu.buttons.size() > 0) {
                ViewUtils.setPosition((View) menu.buttons.get(0), left, top);
            }
            if (menu.buttons.size() > 1) {
                ViewUtils.setPosition((View) menu.buttons.get(1), cellWidth + gap + left, top);
            }
            if (menu.buttons.size() > 2) {
                ViewUtils.setPosition((View) menu.buttons.get(2), left, secondRowTop);
            }
            menu.setBackgroundColor(ColorUtils.withAlpha(-1, 0.85F));
            menu.setAccentColor(scheme.accentColor);
            menu.listener = activity;
            activity.resultMenu = menu;
            ViewUtils.addChild((ViewGroup) activity.container, (View) menu);
            activity.setToolsVisible(false);
            boolean reviewShown;
            // Save counts and the review prompt apply only while reviewState is 0. The settings
            // are written to preferences after every counted save.
            if (activity.settings.reviewState == 0) {
                activity.settings.reviewDateCount = 1;
                activity.settings.saveCount++;
                int saveCount = activity.settings.saveCount;
                // ask for a review after the 3rd, 6th, 10th and 15th save, then every 15th save past 20
                if (saveCount != 3 && saveCount != 6 && saveCount != 10 && saveCount != 15
                        && (activity.settings.saveCount <= 20 || activity.settings.saveCount % 15 != 0)) {
                    reviewShown = false;
                } else {
                    activity.showReviewDialog();
                    reviewShown = true;
                }
                activity.settings.save(activity, PrefsHelper.getPreferences(0));
            } else {
                reviewShown = false;
            }
            // An interstitial is considered only when no review dialog was shown on this save. If
            // no ad is loaded yet, adRequested lets only one load request start from here. It
            // starts out true, so this branch requests nothing until something else sets it to
            // false.
            if (!reviewShown) {
                InterstitialAd interstitialAd = activity.interstitialAd;
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        activity.interstitialAd.show();
                    } else if (!activity.adRequested) {
                        activity.adRequested = true;
                        activity.loadInterstitialAd();
                    }
                }
            }
        } else {
            activity.showAlertDialog(activity.getString(R.string.error),
                    activity.getString(R.string.msg_save_bitmap_error));
        }
        activity.isSaving = false;
    }

    /**
     * activeMode 0 starts the default run and 1 starts the final run. For any other mode nothing
     * happens and dirty keeps its old value.
     */
    private void switchMode(boolean enabled) {
        if(this.activeMode != 0) {
            if (this.activeMode == 1) {
                dirty = enabled;
                startFinal();
            }
        } else {
            dirty = enabled;
            startDefault();
        }
    }

    /**
     * Controls are disabled before either branch runs, and neither branch here turns them back on.
     * With viewToDialog false, dialogView and baseView trade places through the animated
     * transition. With viewToDialog true, finishLoad runs either from the reverse transition or
     * directly when animated is false.
     */
    private void animateViewSwap(boolean viewToDialog, boolean animated) {
        setControlsEnabled(false);
        if (!viewToDialog) {

            this.drawView.setToolValue(2, this.colorScheme.accentColor, this.colorScheme.accentColor);
            prepareLayout();
            // The margin is set before the transition starts, so dialogView begins from its offset
            // position.
            ViewUtils.setTopMargin(this.dialogView, getBottomOffset(dialogView));
            View[] outViews = {this.dialogView};
            int[] outStates = {0};
            View[] tabViews = {this.baseView};
            int[] tabStates = {2};
            SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, animated, 200L, outViews, outStates, tabViews, tabStates, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                    MainActivity.onListPanelShown(MainActivity.this);
                }
            });
            return;
        } else {
            View[] outViews;
            int[] outStates;
            View[] tabViews;
            int[] tabStates;
            if (animated) {
                 outViews = new View[]{this.baseView};
                 outStates = new int[]{2};
                 tabViews = new View[]{dialogView};
                 tabStates = new int[]{0};
                 SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, animated, 200L, outViews, outStates, tabViews, tabStates, new SlideAnimation() {
                    @Override
                    public final void onPrepare() {
                        MainActivity.this.finishLoad();
                    }
                });
            } else {
                finishLoad();
            }
            return;
        }
    }

    /**
     * setting is passed unchanged to setVisibility. Any value other than 0 also marks backPanel
     * and dialogView inactive.
     */
    private void setControlsVisibility(int setting) {
        boolean inactive;
        if (setting != 0) {
            inactive = true;
        } else {
            inactive = false;
        }


        bottomPanel.setVisibility(setting);
        bottomBar.setVisibility(setting);
        drawView.setVisibility(setting);
        dialogView.setVisibility(setting);
        baseView.setVisibility(setting);
        ViewUtils.setInactive(backPanel, inactive);
        ViewUtils.setInactive(dialogView, inactive);
        EditorPanel panel = this.cropView;
        // cropView stays null until the size tool is first opened in toggleSizeTool.
        if(panel != null) {
            panel.setVisibility(setting);
        }

    }

    static void resetAfterPreview(MainActivity activity) {
        activity.clearPreview();
        activity.resetPreview();
        activity.refreshLayout();
    }

    /**
     * Follows the same five-second wait as onImageLoaded. Unlike that method, it leaves taskFlags
     * unchanged.
     */
    static void onSessionLoaded(MainActivity activity, Integer integer) {
        boolean failed = false;
        try {
            // wait up to five seconds for the renderer to finish its current work
            if (activity.renderer.renderer.busy) {
                for (int i = 0; i < 50 && activity.renderer.renderer.busy; i++) {
                    Thread.sleep(100L);
                }
            }
            if (integer.intValue() == 0) {
                activity.updateTimerState();
                activity.clearSelection2();
                activity.setControlsEnabled(true);
                ViewUtils.setEnabledState(activity.renderer, true);
                activity.updateOverlay(2);
                // Piece 0 is deselected before updateAutoBlur and piece 2 is selected after it.
                // The redraw is forced only after applyDefaultLayer.
                activity.renderer.setPieceSelected(0, false);
                activity.updateAutoBlur(false, activity.currentParams.value, activity.layers);
                activity.renderer.setPieceSelected(2, true);
                activity.applyDefaultLayer();
                activity.renderer.forceRedraw();
                activity.settings.reviewDateCount = 1;
                activity.delayedStart();
                activity.initializeBoard(false);
            } else {
                failed = true;
            }
        } catch (Exception e) {
            failed = true;
        }
        // On failure the earlier state is restored and the session error is shown. The control and
        // overlay setup of the success path is skipped.
        if (failed) {
            activity.showProgress(true, null);
            activity.updateOverlay(4);
            activity.restoreState();
            activity.showAlertDialog(activity.getString(R.string.error), activity.getString(R.string.msg_load_session_error));
        }
    }

    /**
     * create true closes the size tool. It runs the reverse of the false-branch transition,
     * swapping cropView back out for drawView and baseView, and clears cropView.menu when the
     * transition's onPrepare runs. create false opens the tool and builds cropView only the first
     * time. Later openings reuse the same panel.
     */
    private void toggleSizeTool(boolean create) {
        if (create) {
            View[] views = new View[]{this.drawView, this.baseView};
            View[] sizeViews = new View[]{this.cropView};
            int[] sizeFlags = new int[]{0};
            int[] viewFlags = new int[]{2, 2};
            SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, true, 200L, views, viewFlags, sizeViews, sizeFlags, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                    MainActivity.this.cropView.menu = null;
                    MainActivity.refreshToolBar(MainActivity.this);
                    MainActivity.refreshTray(MainActivity.this);
                    MainActivity.this.setOverlayView(MainActivity.this.renderer);
                    MainActivity.onToolTransitionEnd(MainActivity.this);
                    MainActivity.this.dispatchPendingAction();
                }
            });
            return;
        } else if (this.cropView == null) {
            new ViewFactory();
            this.cropView = ViewFactory.createPenView(this, this.screenSize.x, this.paletteModel);
        }

        this.cropView.setSliderText(AppConfig.getDefaultSize());
        ViewUtils.setTopMargin(this.cropView, this.getBottomOffset(this.cropView));
        // The slider shows progress as a percentage of maxProgress. For example, progress 30 of 60
        // shows "50%" and sets progress 50.
        float ratio = MathUtils.safeDivide((float) this.paletteModel.progress, (float) paletteModel.maxProgress) * 100.0f;
        // This text replaces the default-size text set just above.
        this.cropView.setSliderText(getString(R.string.tool_size));
        this.cropView.setSliderValueText(MathUtils.round(ratio) + "%");
        this.cropView.setProgress(MathUtils.round(ratio));
        this.cropView.reset();
        this.cropView.selectItem(this.paletteModel.mode);
        View[] sizeViewsList = new View[]{this.cropView};
        int[] inFlags = new int[]{0};
        View[] tabViews = new View[]{drawView, this.baseView};
        int[] outFlags = new int[]{2, 2};
        SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, true, 200L, sizeViewsList, inFlags, tabViews, outFlags, new SlideAnimation() {
            @Override
            public final void onPrepare() {
                // Views listed in extraViews are removed from their parents when the opening
                // transition's onPrepare runs.
                View[] views = extraViews;
                int count = views.length;

                for(int i = 0; i < count; ++i) {
                    View view = views[i];
                    ViewUtils.removeFromParent(view);
                }

                MainActivity.onToolTransitionEnd(MainActivity.this);
            }
        });
    }

}
