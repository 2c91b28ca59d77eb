package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ItemSet;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.FileHistory;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.model.shape.BoxShape;
import jp.eltabex.android.model.shape.CircleShape;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.MatrixShape;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.model.shape.RectangleShape;
import jp.eltabex.android.model.shape.Shape;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.model.shape.SquareShape;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.ToolValues;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.SlideAnimation;
import jp.eltabex.android.view.PuzzleSurfaceView;

public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.Listener, ChoicePair.Listener, TransformView.TransformListener, PieceBoard.CellClickListener {
    PuzzleSurfaceView renderer;
    private boolean firstRun = true;
    private boolean busy2 = false;
    private final Point screenSize = new Point(0, 0);
    private final ImageSizer settings2 = new ImageSizer();
    private ImageInfo popupView = null;
    private boolean dirty = false;
    private final LayerStack layers = new LayerStack();
    private final PieceResult pieceResult = null;
    FrameLayout container = null;
    PieceBoard bottomBar = null;
    private final IntPair currentParams = new IntPair();
    private final ImageBuffer canvasState = new ImageBuffer();
    private BlurManagerView dialogHolder = null;

    /**
     * Holds only a weak reference, so the task does not keep a finished activity alive. If the
     * activity is gone, the work and callback are skipped and -1 is returned.
     */
    static final class FinalizeTask extends AsyncTask<Object, Void, Object> {
        private WeakReference<MainActivity> activityRef = null;

        FinalizeTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.runFinalize();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$4400(activity);
                }
            }
        }
    }

    static final class LoadTask extends AsyncTask<Object, Void, Object> {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.runCrop();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$3900(activity);
                }
            }
        }
    }

    static final class ResizeTask extends AsyncTask<Object, Void, Object> {
        private WeakReference<MainActivity> activityRef = null;

        ResizeTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.resizeInBackground();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The -1 fallback boxes to Integer, so this cast holds when the activity was
            // collected. A non-null activity still receives the code.
            Integer code = (Integer) result;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$10700(activity, code);
                }
            }
        }
    }

    static final class PrepareTask extends AsyncTask<Object, Void, Object> {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.runBlur();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    activity.onBlurDone();
                }
            }
        }
    }

    static final class ApplyTask extends AsyncTask<Object, Void, Object> {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.runApply();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    activity.onApplyDone();
                }
            }
        }
    }

    static final class CheckTask extends AsyncTask<Object, Void, Object> {
        private WeakReference<MainActivity> activityRef = null;

        CheckTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    return activity.checkReady();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Same Integer cast as in ResizeTask; -1 reaches no callback because the activity is
            // already gone.
            Integer code = (Integer) result;
            WeakReference<MainActivity> ref = activityRef;
            if (ref != null) {
                MainActivity activity = ref.get();
                if (activity != null) {
                    MainActivity.access$10500(activity, code);
                }
            }
        }
    }

    /**
     * Loads the full image into piece 0 and the preview into piece 1, then fits and centres the
     * preview. The scale limits are derived from the fit scale.
     */
    private void updatePreview(ImageBuffer imageBuffer, ImageBuffer previewBuffer) {
        // Recomputes the scales and frame read below, so it must run before the textures are set.
        this.settings2.updateZoom(this.screenSize.x, this.screenSize.y);
        this.renderer.setPieceTextureScaled(0, imageBuffer, this.settings2.scaleLarge);
        this.renderer.setPieceTextureScaled(1, previewBuffer, this.settings2.scaleMedium);
        this.canvasState.copyFrom(previewBuffer);
        int barHeights = AppConfig.statusBarHeight() + AppConfig.actionBarHeight();
        // The fit height excludes the bottom bar and the status and action bars, so the image is
        // fitted to the visible area between them.
        float fitScale = computeFitScale(this.settings2.fitSizeMedium.x, this.settings2.fitSizeMedium.y, (int) this.settings2.frame.origin.x, (int) this.settings2.frame.origin.y - AppConfig.bottomBarHeight() - barHeights);
        float minScale = 0.8f * fitScale;
        this.renderer.forceRedraw();
        float inverseScale = 1.0f / fitScale * 4.0f;
        // With a fit of 0.5, 4/0.5 = 8 is not below 1, so the max is 8. With a fit of 2, 4/2 = 2
        // is below 4, so the max is 2 × 3 × 2 = 12. The minimum is always 80% of the fit, here 0.4
        // and 1.6.
        float maxScale = inverseScale < fitScale * 2.0f ? fitScale * 3.0f * 2.0f : inverseScale;
        float savedScale = 3.0f * fitScale;
        float centerX = this.settings2.frame.center.x;
        float centerY = this.settings2.frame.center.y;
        this.settings2.zoom = fitScale;
        this.renderer.setOffsetX(fitScale);
        this.renderer.centerPiece(centerX, centerY);
        this.renderer.setSavedState(centerX, centerY, fitScale, savedScale);
        this.renderer.setScaleRange(maxScale, minScale);
        this.renderer.setTouchEnabled(true);
        // Fitting to target gives the frame's own scale, separate from the zoom fit above.
        this.settings2.frame.scale = computeFitScale(this.settings2.fitSizeMedium.x, this.settings2.fitSizeMedium.y, (int) this.settings2.frame.target.x, (int) this.settings2.frame.target.y);
        // Piece 0 is deselected before updateAutoBlur settles piece 1, and only then is piece 2
        // selected.
        this.renderer.setPieceSelected(0, false);
        updateAutoBlur(false, this.currentParams.firstValue, this.layers);
        this.renderer.setPieceSelected(2, true);
        applyDefaultLayer();
        this.renderer.forceRedraw();
    }

    // Hint tour steps: 1-7 main usage, 100-108 blur page, 1000 and up common help.
    private void showHint(OverlayMenu overlayMenu) {
        switch (this.frameIndex) {
            case 1: {
                overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo(this.renderer, this.container));
                TextView primaryButton = overlayMenu.button1;
                TextView tertiaryButton = overlayMenu.button3;
                primaryButton.setText(getResources().getString(R.string.next));
                ViewUtils.setInactive(tertiaryButton, true);
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage01));
                this.frameIndex++;
                return;
            }
            case 2:
                overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo((View) this.drawView.getToolButton(0), (View) this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage02));
                this.frameIndex++;
                return;
            case 3:
                initializeBoard(true);
                // The handle is cleared and the buttons disabled until the board has been laid
                // out. This prevents a second tap from advancing frameIndex while the delayed step
                // is pending.
                this.cropMatrix.showLeftHandle((Rect) null);
                this.cropMatrix.setButtonsEnabled(false);
                // The anchor rect is read 300 ms later, after initializeBoard has laid out the
                // board. This step uses cropMatrix instead of the passed overlayMenu and advances
                // frameIndex only inside the delayed run.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        Rect anchorRect = MainActivity.this.baseView.getAnchorRect(0, MainActivity.this.container);
                        MainActivity.this.cropMatrix.showLeftHandle(anchorRect);
                        String string = MainActivity.this.getResources().getString(R.string.MainViewHintMainUsage03);
                        MainActivity.this.cropMatrix.setTitle(string);
                        MainActivity.this.frameIndex++;
                        MainActivity.this.cropMatrix.setButtonsEnabled(true);
                        ViewUtils.addViewSafely((ViewGroup) MainActivity.this.container, (View) MainActivity.this.cropMatrix);
                    }
                }, 300L);
                return;
            case 4:
                overlayMenu.showLeftHandle(this.baseView.getAnchorRect(1, this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage04));
                this.frameIndex++;
                return;
            case 5:
                overlayMenu.showLeftHandle(this.baseView.getAnchorRect(2, this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage05));
                this.frameIndex++;
                return;
            case 6:
                waitForProcessing();
                overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo((View) this.drawView.getToolButton(0), (View) this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage06));
                this.frameIndex++;
                return;
            case 7:
                overlayMenu.showLeftHandle(this.bottomPanel.getButtonBounds(5, this.container));
                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainUsage07));
                this.frameIndex = 1000;
                return;
            default:
                switch (this.frameIndex) {
                    case 100:
                        overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo((View) this.drawView.getToolButton(2), (View) this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage01));
                        this.frameIndex++;
                        return;
                    case 101:
                        overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo((View) this.drawView.getToolButton(0), (View) this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage02));
                        this.frameIndex++;
                        return;
                    case 102:
                        overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo((View) this.drawView.getToolButton(3), (View) this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage03));
                        this.frameIndex++;
                        return;
                    case 103:
                        overlayMenu.showLeftHandle(this.bottomPanel.getButtonBounds(0, this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage04));
                        this.frameIndex++;
                        return;
                    case 104:
                        overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo(this.bottomPanel.getButton(1), this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage05));
                        this.frameIndex++;
                        return;
                    case 105:
                        overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo(this.bottomPanel.getButton(2), this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage06));
                        this.frameIndex++;
                        return;
                    case 106:
                        overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo(this.bottomPanel.getButton(3), this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage07));
                        this.frameIndex++;
                        return;
                    case 107:
                        overlayMenu.showLeftHandle(this.bottomPanel.getButtonBounds(4, this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage08));
                        this.frameIndex++;
                        return;
                    case 108:
                        overlayMenu.showLeftHandle(this.bottomPanel.getButtonBounds(5, this.container));
                        overlayMenu.setTitle(getResources().getString(R.string.MainViewHintMainBlurPage09));
                        this.frameIndex = 1000;
                        return;
                    default:
                        switch (this.frameIndex) {
                            case 1000: {
                                overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo((View) this.bottomBar.findCellByTag(0), (View) this.container));
                                overlayMenu.showRightHandle(this.bottomPanel.getButtonBounds(0, this.container));
                                TextView primaryButton = overlayMenu.button1;
                                TextView tertiaryButton = overlayMenu.button3;
                                TextView secondaryButton = overlayMenu.button2;
                                ViewUtils.setInactive(tertiaryButton, true);
                                primaryButton.setText(getResources().getString(R.string.close));
                                secondaryButton.setText(getResources().getString(R.string.disuse));
                                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintCommonHelp));
                                this.frameIndex++;
                                return;
                            }
                            case 1001:
                                // Steps 1001 and 1003 close the overlay without advancing, so a
                                // further call stays on the same step.
                                ViewUtils.removeFromParent(overlayMenu);
                                return;
                            case 1002: {
                                overlayMenu.showLeftHandle(ViewUtils.boundsRelativeTo((View) this.bottomBar.findCellByTag(0), (View) this.container));
                                // Unlike step 1000, the right handle is cleared here, so only the
                                // bottom bar cell is pointed at.
                                overlayMenu.showRightHandle(null);
                                TextView primaryButton = overlayMenu.button1;
                                TextView tertiaryButton = overlayMenu.button3;
                                TextView secondaryButton = overlayMenu.button2;
                                ViewUtils.setInactive(tertiaryButton, true);
                                primaryButton.setText(getResources().getString(R.string.close));
                                secondaryButton.setText(getResources().getString(R.string.disuse));
                                overlayMenu.setTitle(getResources().getString(R.string.MainViewHintCommonHelp));
                                this.frameIndex++;
                                return;
                            }
                            case 1003:
                                ViewUtils.removeFromParent(overlayMenu);
                                return;
                            default:
                                ViewUtils.removeFromParent(overlayMenu);
                                return;
                        }
                }
        }
    }

    /**
     * Toggles every input surface together. adHelper and cropView may be null and are skipped. The
     * timer state is refreshed only when enabling.
     */
    private void setControlsEnabled(boolean flag) {
        this.bottomPanel.setButtonsEnabled(flag);
        this.bottomBar.setCellsEnabled(flag);
        this.drawView.setEnabledState(flag);
        this.renderer.setTouchEnabled(flag);
        ViewUtils.setEnabledState(this.baseView, flag);
        ViewUtils.setEnabledState(this.bannerView, flag);
        this.bottomBar2.animate(flag);
        this.menuPanel.animate(flag);
        this.dialogView.setInteractive(flag);
        if (this.adHelper != null) {
            this.adHelper.setActive(flag);
        }
        if (this.cropView != null) {
            ViewUtils.setEnabledState(this.cropView, flag);
        }
        ViewUtils.setEnabledState(this.backPanel, flag);
        if (flag) {
            updateTimerState();
        }
    }

    /**
     * Piece 1 is selected when flag is set or when the layer has nothing editable. It is
     * deselected only when flag is false and the layer has a value.
     */
    private void updateAutoBlur(boolean flag, int index, LayerStack layerStack) {
        if (flag) {
            this.renderer.setPieceSelected(1, flag);
            return;
        }
        if (!hasEditableValue(index, layerStack)) {
            this.renderer.setPieceSelected(1, true);
            return;
        }
        this.renderer.setPieceSelected(1, false);
    }

    /**
     * stop takes precedence and always cancels the timer and then waits for idle. With ifCondition
     * set, drainCommands runs every 100 ms on the main handler, starting at once. Otherwise the
     * queue is drained once before the timer is cancelled.
     */
    private void setTimerRunning(boolean ifCondition, boolean stop) {
        if (stop) {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            waitForIdleFirst();
        } else if (ifCondition) {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public final void run() {
                    MainActivity.this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // A tick posted just before cancel can still arrive; the null check
                            // drops it once the timer is cleared.
                            if (MainActivity.this.timer != null) {
                                MainActivity.this.drainCommands();
                            }
                        }
                    });
                }
            }, 0L, 100L);
        } else {
            drainCommands();
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            // Waiting for idle only applies when an undo entry exists.
            if (this.commandQueue.undoCount > 0) {
                waitForIdleFirst();
            }
        }
    }

    /**
     * When close is false, the effect panel opens. This sets mode 5, disables the renderer and
     * saves its offset and scale for a later restore. When close is true, the panel slides away
     * and restoreZoom returns to the saved scale and centre.
     */
    private void animatePanel(boolean close, boolean slideFlag, boolean restoreZoom) {
        if (!close) {
            this.mode = 5;
            ViewUtils.setEnabledState(this.renderer, false);
            this.renderer.setPieceOffset(this.settings2.touchCenter);
            this.settings2.touchScale = this.renderer.getPieceScale(0);
            // The four views slide using the paired direction array, 0 for the two upper views and
            // 1 for the two lower ones. onPrepare detaches them and then shows the effect view.
            SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, slideFlag, 300L, null, null, new View[]{this.drawView, this.baseView, this.bottomPanel, this.bottomBar}, new int[]{0, 0, 1, 1}, new SlideAnimation() {
                @Override
                public final void onPrepare() {
                    for (View view : this.extraViews) {
                        ViewUtils.removeFromParent(view);
                    }
                    MainActivity.this.effectView.setBackgroundColor(AppConfig.getBackgroundColor());
                    MainActivity.this.effectView.setImageVisibility(0);
                    MainActivity.access$12700(MainActivity.this);
                }
            });
            // The effect view starts transparent with its image INVISIBLE (4). Its background and
            // image only become visible (0) in onPrepare.
            this.effectView.setBackgroundColor(0);
            this.effectView.setImageVisibility(4);
            this.effectView.animate(false);
            int panelPadding = AppConfig.panelPadding();
            float effectiveWidth = ViewUtils.getEffectiveWidth(this.renderer);
            // Padding is taken off the top and bottom, and the centre is pushed down by one
            // padding. For a 1080×1600 view with padding 40, the fit area is 1080×1520, centred at
            // (540, 800).
            float effectiveHeight = ViewUtils.getEffectiveHeight(this.renderer) - (panelPadding * 2);
            this.renderer.computeZoomStep(computeFitScale(this.settings2.fitSizeMedium.x, this.settings2.fitSizeMedium.y, (int) effectiveWidth, (int) effectiveHeight), new PointF(effectiveWidth * 0.5f, (effectiveHeight * 0.5f) + panelPadding));
            return;
        }
        this.effectView.setBackgroundColor(0);
        this.effectView.setImageVisibility(4);
        this.effectView.animate(true);
        SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, slideFlag, 300L, new View[]{this.drawView, this.baseView, this.bottomPanel, this.bottomBar}, new int[]{0, 0, 1, 1}, null, null, new SlideAnimation() {
            @Override
            public final void onPrepare() {
                // The image is detached before the preview bitmap is recycled, so the effect view
                // no longer draws a recycled bitmap.
                MainActivity.this.effectView.setImage(null);
                ViewUtils.removeFromParent(MainActivity.this.effectView);
                MainActivity.this.effectView.listener = null;
                MainActivity.access$12800(MainActivity.this);
                BitmapUtils.recycleBitmap(MainActivity.this.previewBitmap);
                MainActivity.access$100(MainActivity.this);
                ViewUtils.setEnabledState(MainActivity.this.renderer, true);
                MainActivity.access$300(MainActivity.this);
                MainActivity.access$400(MainActivity.this);
                MainActivity.access$12700(MainActivity.this);
            }
        });
        setOverlayView(this.renderer);
        this.renderer.setVisibility(0);
        // restoreZoom reuses the scale and centre saved when the panel opened.
        if (restoreZoom) {
            this.renderer.computeZoomStep(this.settings2.touchScale, this.settings2.touchCenter);
        }
    }

    /**
     * Appends one undo entry under busyLock. The finally block releases the permit and refreshes
     * the timer on every path, including an interrupted wait, an IO error or a null undoFile.
     */
    private void saveHistoryEntry(byte[] data) {
        Exception exc;
        try {
            this.busyLock.acquire();
            FileHistory fileHistory = this.commandQueue;
            if (fileHistory.undoFile != null) {
                try {
                    FileHistory.writeBytes(fileHistory.undoFile, data);
                    fileHistory.undoPointer = fileHistory.undoFile.getFilePointer();
                    // Entries past undoCount were undone and are now dropped before the new offset
                    // is added. With 5 offsets and undoCount 3, two are removed, then one is
                    // added, leaving 4 offsets and undoCount 4.
                    while (fileHistory.undoOffsets.size() > fileHistory.undoCount && fileHistory.undoOffsets.size() > 0) {
                        fileHistory.undoOffsets.remove(fileHistory.undoOffsets.size() - 1);
                    }
                    fileHistory.undoOffsets.add(Long.valueOf(fileHistory.undoPointer));
                    fileHistory.undoCount++;
                    // A new entry makes any redo history unreachable, so the redo list, count and
                    // pointer are reset and the redo file is rewound to 0.
                    fileHistory.redoOffsets.clear();
                    fileHistory.redoCount = 0;
                    fileHistory.redoPointer = 0L;
                    fileHistory.redoFile.seek(0L);
                } catch (IOException e) {
                    exc = e;
                }
            }
        } catch (InterruptedException e) {
            exc = e;
        } finally {
            releaseProcessPermit();
            updateTimerState();
        }
    }

    /**
     * Reports whether the layer at index holds a non-neutral value for its field kind. The cast in
     * each case assumes getFieldKind matches the layer's concrete type, or a ClassCastException
     * follows. Kinds not listed always count as editable.
     */
    private static boolean hasEditableValue(int index, LayerStack layerStack) {
        Shape layer = layerStack.getLayer(index);
        switch (ToolTypes.getFieldKind(index)) {
            case 0:
                if (((MatrixShape) layer).m20 <= 0.0f) {
                    return false;
                }
                break;
            case 1: {
                RectangleShape rectangle = (RectangleShape) layer;
                // Kinds 1 and 2 are neutral only when both width and height are zero. Kinds 14 and
                // 15 are neutral when either size is zero or negative.
                if (rectangle.width == 0.0f && rectangle.height == 0.0f) {
                    return false;
                }
                break;
            }
            case 2: {
                RectangleShape rectangle = (RectangleShape) layer;
                if (rectangle.width == 0.0f && rectangle.height == 0.0f) {
                    return false;
                }
                break;
            }
            case 3:
                if (((SquareShape) layer).valueA == 0.0f) {
                    return false;
                }
                break;
            case 4:
                if (((SquareShape) layer).valueA == 0.0f) {
                    return false;
                }
                break;
            case 5:
                if (((BoxShape) layer).top <= 0.0f) {
                    return false;
                }
                break;
            case 6:
                if (((BoxShape) layer).top <= 0.0f) {
                    return false;
                }
                break;
            case 14: {
                CircleShape circle = (CircleShape) layer;
                if (circle.width <= 0.0f || circle.height <= 0.0f) {
                    return false;
                }
                break;
            }
            case 15: {
                CircleShape circle = (CircleShape) layer;
                if (circle.width <= 0.0f || circle.height <= 0.0f) {
                    return false;
                }
                break;
            }
            case 16:
                if (((CircleShape) layer).width <= 0.0f) {
                    return false;
                }
                break;
            case 17:
                if (((SpriteState) layer).scaleY <= 0.0f) {
                    return false;
                }
                break;
            case 18:
                if (((ItemState) layer).scaleY <= 0.0f) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Rebuilds the tool slides for the current layer and returns the layout result. The labels and
     * hints arrays must hold at least toolItems.count entries.
     */
    private int prepareLayerData() {
        new ToolValues();
        ItemSet toolItems = ToolValues.buildToolItems(this, this.currentParams.firstValue, this.layers, -1, null, this.blurRadius);
        int layoutSlides = this.baseView.layoutSlides(toolItems.count, toolItems.items, this.errorCode, this.screenSize.x);
        for (int i = 0; i < toolItems.count; i++) {
            this.baseView.setSlideLabel(i, toolItems.labels[i]);
            this.baseView.setSlideHint(i, toolItems.hints[i]);
        }
        // Both flags are inverted. The second tool shows while the layer is not visible, and the
        // first while it is not blended.
        this.baseView.setSecondToolShown(!this.layers.isLayerVisible(this.currentParams.firstValue));
        this.baseView.setFirstToolShown(!this.layers.isLayerBlended(this.currentParams.firstValue));
        return layoutSlides;
    }
}
