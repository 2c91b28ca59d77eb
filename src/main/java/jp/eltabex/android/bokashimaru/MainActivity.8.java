package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.FileHistory;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.BufferCache;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.BlurEditorFactory;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BufferTasks;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.Transform;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.util.SlideAnimation;
import jp.eltabex.android.view.PuzzleSurfaceView;

/**
 * The single screen that hosts the renderer, tray, editor panels and toolbars, and listens to all
 * of them.
 */
public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener,
        PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener,
        ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener,
        ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener,
        EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener,
        ActionPanel.ActionListener, ListPanel.ListListener, ChoicePair.CellListener,
        TransformView.TransformListener, PieceBoard.CellClickListener {
    PuzzleSurfaceView renderer;
    private boolean firstRun = true;
    private boolean busy2 = false;
    private int editMode = 2;
    private final Point screenSize = new Point(0, 0);
    private final ImageSizer settings2 = new ImageSizer();
    private ImageInfo popupView = null;
    private int pendingFlags2 = 0;
    private boolean dirty = false;
    private boolean dirty2 = false;
    private boolean isDirty = false;
    private final Semaphore permitLock = new Semaphore(1);
    private final Semaphore dataPermit = new Semaphore(1);
    private final FileHistory commandQueue = new FileHistory();
    private final Transform bitmapCache = new Transform();
    FrameLayout container = null;
    ButtonToolBar bottomPanel = null;
    EditToolBar drawView = null;
    private PieceTrayView baseView = null;
    private PagerPanel bannerView = null;
    private PieceBoard bottomBar2 = null;
    private ChoicePair menuPanel = null;
    private ListPanel dialogView = null;
    private TransformView adHelper = null;
    private final IntPair imageInfo = new IntPair();
    private ImageBuffer bufferA = null;
    private ImageBuffer bufferB = null;
    private ImageBuffer bufferC = null;
    private ImageBuffer bufferD = null;
    private ImageBuffer baseImage = null;
    private ImageBuffer bufferF = null;
    private ImageBuffer bufferG = null;
    private int selectedIndex = -1;
    private BlurManagerView dialogHolder = null;

    static final class ProcessTask extends AsyncTask {
        /**
         * Only a weak reference is kept, so a running task never holds the activity alive.
         */
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            MainActivity activity;
            // If the activity is gone, the task returns -1 and does no work.
            return (this.activityRef == null || (activity = this.activityRef.get()) == null) ? -1 : activity.runFinalize();
        }

        @Override
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            // onPostExecute runs on the main thread and does nothing once the activity has been
            // collected.
            if (this.activityRef == null || (activity = this.activityRef.get()) == null) {
                return;
            }
            activity.onFinalizeDone();
        }
    }

    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            MainActivity activity;
            return (this.activityRef == null || (activity = this.activityRef.get()) == null) ? -1 : activity.runCrop();
        }

        @Override
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (this.activityRef == null || (activity = this.activityRef.get()) == null) {
                return;
            }
            activity.onCropDone();
        }
    }

    static final class ResizeTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ResizeTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            MainActivity activity;
            return (this.activityRef == null || (activity = this.activityRef.get()) == null) ? -1 : activity.resizeInBackground();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast happens before the activity check; the -1 fallback boxes to an Integer, so
            // it never fails on that path.
            Integer success = (Integer) result;
            MainActivity activity;
            if (this.activityRef == null || (activity = this.activityRef.get()) == null) {
                return;
            }
            activity.onResizeDone(success);
        }
    }

    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            MainActivity activity;
            return (this.activityRef == null || (activity = this.activityRef.get()) == null) ? -1 : activity.runApply();
        }

        @Override
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (this.activityRef == null || (activity = this.activityRef.get()) == null) {
                return;
            }
            activity.onApplyDone();
        }
    }

    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            MainActivity activity;
            return (this.activityRef == null || (activity = this.activityRef.get()) == null) ? -1 : activity.runBlur();
        }

        @Override
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (this.activityRef == null || (activity = this.activityRef.get()) == null) {
                return;
            }
            activity.onBlurDone();
        }
    }

    // Slides between the piece tray and the editing panels; restoreView brings back the saved zoom.
    private void switchPanels(boolean toTray, boolean animate, boolean restoreView) {
        PieceTrayView tray = this.baseView;
        if (!toTray) {
            tray.setFolded(true);
            this.bannerView.setExpanded(false);
            PagerPanel pager = this.bannerView;
            ViewUtils.setBottomMargin(pager, getBottomOffset(pager));
            this.bannerView.setTranslationY(0.0F);
            this.baseView.setExpanded(false);
            int height = this.baseView.layoutItems(true);
            ViewUtils.setHeight(this.baseView, height);
            PieceTrayView tray1 = this.baseView;
            ViewUtils.setBottomMargin(tray1, getBottomOffset(tray1));
            int position = this.baseView.positionOf(imageInfo.firstValue);
            this.baseView.scrollToPosition(position, false);
            this.baseView.setTranslationY(0.0F);
            LinearLayout panel = this.bannerView;
            // In mode 1 the tray itself slides out in place of the banner; in any other mode it is
            // detached and the banner slides instead.
            if (editMode != 1) {
                ViewUtils.removeFromParent(this.baseView);
            } else {
                panel = this.baseView;
            }
            View[] views = {menuPanel, bottomBar2, panel};
            int[] flags = {1, 0, 0};
            View[] views1 = {drawView, bottomPanel};
            int[] flags1 = {2, 1};
            SlideAnimation.start(container, renderer, screenSize, animate, 200L, views, flags, views1, flags1, new SlideAnimation() {
                @Override
                public final void onFinished() {
                    if (MainActivity.this.editMode != 1) {
                        MainActivity.this.applyPreview();
                    } else {
                        MainActivity.this.applySinglePreview();
                    }
                    MainActivity.this.adHelper.setVisibility(0);
                    MainActivity.this.adHelper.setAlpha(1.0F);
                    MainActivity.this.adHelper.startFadeIn(300);
                    MainActivity.this.renderer.requestRedraw();
                    MainActivity.this.refreshControls();
                    MainActivity.this.refreshLayout();
                }
            });
            ViewUtils.addAbove(container, adHelper, renderer);
            // Free vertical space is the renderer height minus the banner and the bottom bar.
            float available = ViewUtils.getEffectiveHeight(renderer) - ViewUtils.getEffectiveHeight(this.bannerView) - ViewUtils.getEffectiveHeight(bottomBar2);
            float scaledHeight = settings2.imageSize.y * settings2.frame.scale;
            PointF center = new PointF(settings2.frame.center.x, settings2.frame.center.y);
            // If the scaled image runs past the free height, centre on the image instead of the
            // free area. Example: origin.y 100, imageSize.y 800, scale 1.5 gives 1200, and 100 +
            // 1200 = 1300 exceeds an available 1000, so center.y = 650; otherwise center.y =
            // available / 2.
            if (available < settings2.frame.origin.y + scaledHeight) {
                center.y = (scaledHeight + settings2.frame.origin.y) * 0.5F;
            } else {
                center.y = available * 0.5F;
            }
            // The view and layer-0 scale are saved before zoomTo changes them, so restoreView on
            // the return to the tray gets the pre-zoom state back.
            renderer.captureView(settings2.viewState);
            settings2.savedScale = renderer.getLayerScale(0);
            renderer.zoomTo(settings2.frame.scale, center);
            return;
        }
        tray.setFolded(false);
        renderer.setLayerEnabled(2, true);
        clearOverlay();
        this.baseView.setExpanded(true);
        this.baseView.layoutItems(false);
        ViewUtils.addAbove(container, this.baseView, renderer);
        layoutBottomBar(false, true);
        LinearLayout pager = this.bannerView;
        LinearLayout layout = editMode == 1 ? this.baseView : pager;
        ViewUtils.removeFromParent(this.baseView);
        View[] views = {drawView, bottomPanel};
        int[] flags = {2, 1};
        View[] views1 = {menuPanel, bottomBar2, layout};
        int[] flags1 = {1, 0, 0};
        SlideAnimation.start(container, renderer, screenSize, animate, 200L, views, flags, views1, flags1, new SlideAnimation() {
            @Override
            public final void onFinished() {
                ViewUtils.removeFromParent(MainActivity.this.adHelper);
                MainActivity.this.dialogView.showButton = false;
                MainActivity.this.prepareEditing();
                ViewUtils.addAbove(MainActivity.this.container, MainActivity.this.baseView, MainActivity.this.renderer);
                MainActivity.this.showTray();
                MainActivity activity = MainActivity.this;
                activity.bindTouchListener(activity.renderer);
                MainActivity.this.refreshControls();
                MainActivity.this.refreshLayout();
                MainActivity.this.finishTransition();
            }
        });
        // The saved zoom is restored while the slide runs, not after it finishes.
        if (restoreView) {
            renderer.restoreView(settings2.savedScale, settings2.viewState);
        }
    }

    private void pushHistory(byte[] data) {
        try {
            dataPermit.acquire();
            commandQueue.push(data);
        } catch (InterruptedException e) {
            return;
        } finally {
            // This also runs when acquire was interrupted. releaseDataPermit releases only when no
            // permit is free, so this path never raises the count above one.
            releaseDataPermit();
        }
    }

    private void prepareDoubleBuffers() {
        // The layer-1 image serves as the source for the double buffers, and bufferG gets a copy
        // of it.
        ImageBuffer base = renderer.getLayer(1).image;
        bufferG = new ImageBuffer();
        bufferB = settings2.createBuffer();
        bufferC = settings2.createBuffer();
        baseImage = settings2.createMaskBuffer();
        bufferF = settings2.createMaskBuffer();
        bufferG.copyFrom(base);
        BufferTasks.prepareDouble(this, bufferB, baseImage, bufferC, bufferF, base);
        bufferA = settings2.createBuffer();
        ImageBuffer mask = bufferD = settings2.createMaskBuffer();
        // The single-view buffers are prepared as well, from pageTwelve.
        BufferTasks.prepareSingle(this, bufferA, mask, pageTwelve);
    }

    private void clearDoubleBuffers() {
        pageEleven = null;
        bufferB = null;
        bufferC = null;
        baseImage = null;
        bufferF = null;
    }

    private void releasePages() {
        pageTwo = null;
        outputBitmap = null;
        bufferG = null;
    }

    private void prepareTripleBuffers() {
        ImageBuffer cached = this.cachedBitmap;
        // The triple set draws on cachedBitmap plus the source picked by displayStyle.
        ImageBuffer source = getSourceBuffer();
        bufferG = new ImageBuffer();
        bufferA = settings2.createBuffer();
        bufferB = settings2.createBuffer();
        bufferC = settings2.createBuffer();
        bufferD = settings2.createMaskBuffer();
        baseImage = settings2.createMaskBuffer();
        bufferF = settings2.createMaskBuffer();
        bufferG.copyFrom(getBaseBuffer());
        BufferTasks.prepareTriple(this, bufferA, bufferD, bufferB, baseImage, bufferC, bufferF, cached, source);
    }

    private void clearTripleBuffers() {
        pageEleven = null;
        bufferB = null;
        bufferA = null;
        bufferC = null;
        bufferD = null;
        baseImage = null;
        bufferF = null;
    }

    private void releaseResultPages() {
        pageTwo = null;
        outputBitmap = null;
        bufferG = null;
    }

    static void removeBlurManager(MainActivity activity) {
        // The field is nulled so later code sees no blur manager attached.
        ViewUtils.removeFromParent(activity.dialogHolder);
        activity.dialogHolder = null;
    }

    private void setupTransformView() {
        // The view is created and wired once; later calls only resize and reset it to the current
        // screen size.
        if (adHelper == null) {
            (adHelper = new TransformView(this)).listener = this;
            adHelper.config = AppConfig.getColorScheme();
        }
        adHelper.setLayoutParams(new FrameLayout.LayoutParams(screenSize.x, screenSize.y));
        // The transform is reset to cover the whole screen.
        adHelper.resetTransform(-1, 0.0F, 0.0F, screenSize.x, screenSize.y, 0.0F);
        adHelper.invalidate();
        adHelper.setBackgroundColor(0);
        adHelper.setColorScheme(colorScheme);
    }

    private void showBlurEditor() {
        setInputLocked(false);
        new BlurEditorFactory();
        boolean wide = isWideScreen();
        backView = BlurEditorFactory.create(this, settings, colorScheme, ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container), activeMode, wide);
        ViewUtils.addViewAtStart((FrameLayout) findViewById(R.id.mainBackView), backView);
        ViewUtils.removeFromParent(bottomPanel);
        ViewUtils.removeFromParent(bottomBar);
        ViewUtils.removeFromParent(drawView);
        // When activeMode is not 0, the tab is selected 10 ms later on the main looper. It is
        // selected at once when activeMode is 0 or when the post could not be queued.
        if (activeMode != 0 ? !new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.backView.selectTab(MainActivity.this.activeMode, true, false);
            }
        }, 10L) : true) {
            backView.selectTab(activeMode, true, false);
        }
        ViewUtils.setEnabledState(renderer, false);
        setInputLocked(false);
        // The width is read now, before the 300 ms delay, and the toolbar is later shifted right
        // by exactly that amount.
        float toolbarWidth = ViewUtils.getEffectiveWidth(toolbarLayout);
        SlideAnimation.runAfter(300L, new SlideAnimation() {
            @Override
            public final void onFinished() {
                MainActivity.this.toolbarLayout.setTranslationX(toolbarWidth);
            }
        });
    }

    // Pushes every pending filter change into the piece tray.
    private void applyPendingFilters() {
        // Filter slots are 0 to 48. Each set flag is cleared after its tray item updates, so each
        // change is pushed only once.
        for (int i = 0; i < 49; i++) {
            if (filterStack.isSet(i)) {
                int position = baseView.positionOf(i);
                baseView.updateItem(position, i, layers, filterParams);
                filterStack.clear(i);
            }
        }
    }

    private ImageBuffer getBaseBuffer() {
        return renderer.getLayer(1).image;
    }

    private ImageBuffer getSourceBuffer() {
        // displayStyle 0 takes matrixTwo; any other value takes the layer-1 image.
        return displayStyle != 0 ? getBaseBuffer() : matrixTwo;
    }

    private void resetThumbnailPanel() {
        // Unhighlights 100 ms later. If the post cannot be queued, it unhighlights at once.
        if (backPanel != null && !new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.backPanel.setHighlighted(false);
            }
        }, 100L)) {
            backPanel.setHighlighted(false);
        }
    }

    private void clearOverlay() {
        // Layer 2 gets a fresh 1×1, 4-channel buffer in place of whatever overlay it held.
        ImageBuffer blank = new ImageBuffer();
        blank.allocate(1, 1, 4);
        renderer.setLayerImage(2, blank, 0.0F);
        renderer.setLayerMode(2, 1);
    }

    private int getAccentColor() {
        // Returns one of two fixed ARGB colours; only bufferOffset == 1 selects the second.
        return bufferOffset != 1 ? -12583105 : -193;
    }

    private void closeCropPanel() {
        pickImage(touchEnabled);
        // The panel is released 100 ms later. If posting fails, the current thread sleeps 100 ms
        // and releases it directly. Either way deleteMarkerFile runs last in this method.
        if (!new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public final void run() {
                MainActivity.this.releaseCropPanel();
            }
        }, 100L)) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
            releaseCropPanel();
        }
        deleteMarkerFile();
    }

    private void releaseCropPanel() {
        CropPanel panel = this.canvasView;
        // The null check and the field reset make repeat calls harmless.
        if (panel != null) {
            panel.release();
            ViewUtils.removeFromParent(this.canvasView);
            this.canvasView = null;
        }
    }

    // Waits, retrying every 100 ms, until no background work is running, then starts loading the image.
    private void startImageImport() {
        while (true) {
            // busy stays true while waiting and is cleared once loading can begin.
            if (anchorView == null) {
                busy = true;
                resetAll();
                updateOverlay(1);
                if (this.progressDialog == null) {
                    showProgress(false, getString(R.string.msg_load_image_1));
                }
            }
            // Loading starts only when busyCount and lockFlags are both zero.
            if (busyCount == 0 && lockFlags == 0) {
                busy = false;
                ProgressDialog dialog = this.progressDialog;
                if (dialog != null) {
                    dialog.setMessage(getString(R.string.msg_load_image_2));
                }
                resetSession();
                clearSelection2();
                BufferCache.clear();
                // Lock bits are set before the task starts, so another import waits until they are
                // cleared.
                lockFlags |= 3;
                renderer.clearLayers();
                new ImportTask(this).execute(new Uri[]{popupView.uri, null, null});
                break;
            }
            // postDelayed returns true when the retry is queued. Returning here keeps
            // popupView.uri set, because the queued retry still needs it.
            if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    MainActivity.this.startImageImport();
                }
            }, 100L)) {
                return;
            }
            // If the retry could not be queued, this blocks the calling thread for 100 ms and
            // polls again.
            try {
                Thread.sleep(100L);
                continue;
            } catch (InterruptedException e) {}
            // Reached only on interrupt: the loop ends without starting an import, and the uri is
            // still cleared below.
            break;
        }
        // The import task already holds the uri in its argument array, so clearing the field here
        // does not affect it.
        popupView.uri = null;
    }

    /**
     * Releases only when the permit is taken, so a second call does nothing and the semaphore
     * stays binary.
     */
    private void releasePermitLock() {
        if (permitLock.availablePermits() == 0) {
            permitLock.release();
        }
    }

    /**
     * Same rule as releasePermitLock: at most one permit, and repeat calls are no-ops.
     */
    private void releaseBusyLock() {
        if (busyLock.availablePermits() == 0) {
            busyLock.release();
        }
    }

    /**
     * Same rule as releasePermitLock: at most one permit, and repeat calls are no-ops.
     */
    private void releaseDataPermit() {
        if (dataPermit.availablePermits() == 0) {
            dataPermit.release();
        }
    }

    private void showPrivacyPolicyDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle)
                .setTitle(getString(R.string.message_privacy_policy_title))
                .setMessage(getString(R.string.confirm_start_browser))
                .setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
            // Cancel only dismisses the dialog.
            @Override
            public final void onClick(DialogInterface di, int which) {}
        }).setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                MainActivity activity = MainActivity.this;
                // Opens the policy URL with an ACTION_VIEW intent, leaving the app to whatever
                // handles it.
                Uri uri = Uri.parse(activity.getString(R.string.url_privacy_policy));
                activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            }
        }).show();
        // Buttons exist only after show(), so they are looked up here. -1 is BUTTON_POSITIVE and
        // -2 is BUTTON_NEGATIVE.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getButton(-1).setSoundEffectsEnabled(false);
        dialog.getButton(-2).setSoundEffectsEnabled(false);
    }

    private void closeEditorView() {
        ViewUtils.removeFromParent(editorView);
        editorView = null;
        BlurEditorPanel panel = this.backView;
        // backView may be absent; re-enabling only happens when it exists.
        if (panel != null) {
            panel.setEnabled(true);
        }
    }
}
