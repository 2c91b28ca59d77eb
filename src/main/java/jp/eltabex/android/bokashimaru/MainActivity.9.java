package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicResize;
import android.view.View;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.AppUtils;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.FileHistory;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.EffectTables;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.SnapshotPair;
import jp.eltabex.android.settings.ToolValues;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.view.SceneRenderer;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.MathUtils;
import jp.eltabex.android.util.UriResolver;

/**
 * Screen controller that owns the image-loading pipeline and the background tasks, and receives
 * callbacks from the views it hosts.
 */
public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.Listener, ChoicePair.Listener, TransformView.TransformListener, PieceBoard.CellClickListener {
    private static float DEFAULT_SCALE = 0.5f;
    private boolean firstRun = true;
    private boolean busy2 = false;
    private final AppSettings settings = new AppSettings();
    private final ImageSizer settings2 = new ImageSizer();
    private ImageInfo popupView = null;
    private int pendingFlags2 = 0;
    int busyCount = 0;
    private boolean dirty = false;
    private boolean dirty2 = false;
    boolean busy = false;
    private final Semaphore permitLock = new Semaphore(1);
    private final Semaphore loadLock = new Semaphore(1);
    private int pendingFlags = 0;
    private final FileHistory commandQueue = new FileHistory();
    int mode = 0;
    private final LayerStack layers = new LayerStack();
    private final LayerStack effectParams = new LayerStack();
    private final PieceResult emptyPiece = null;
    private int errorFlags = 0;
    PuzzleSurfaceView renderer = null;
    EditToolBar drawView = null;
    private TransformView adHelper = null;
    BlurEditorPanel backView = null;
    private CropPanel canvasView = null;
    private final IntPair currentParams = new IntPair();
    private final IntPair imageInfo = new IntPair();
    private int activeMode = 0;

    /**
     * The effect is computed first and copied only if, once it finishes, the activity is still not
     * busy, busyCount is even and the slot still matches the current one. A result that went stale
     * during the computation is dropped and tmpBuffer stays unchanged.
     */
    private void copyEffectToOutput(int effectOrientation2, ImageBuffer imageBuffer2, ImageBuffer tmpBuffer, LayerStack blurParams2, PieceResult slot2, float scale2, float offsetX2, float offsetY2) {
        if (!this.busy) {
            ImageBuffer resultBuffer2 = applyEffectToBuffer(effectOrientation2, imageBuffer2, null, blurParams2, slot2, 1.0f, scale2, offsetX2, offsetY2);
            resultBuffer2.scale = imageBuffer2.scale;
            if (!this.busy && (this.busyCount & 1) == 0 && effectOrientation2 == this.currentParams.firstValue) {
                tmpBuffer.copyFrom(resultBuffer2);
            }
        }
    }

    private void refreshPreviewTransform(boolean z) {
        new ToolValues();
        TransformView transformView = this.adHelper;
        int slot = this.imageInfo.firstValue;
        LayerStack layerStack = this.effectParams;
        PuzzleSurfaceView puzzleSurfaceView = this.renderer;
        // The tool shape is scaled by the renderer's first piece scale times the medium-size scale
        // factor.
        ToolValues.drawToolShape(transformView, slot, layerStack, puzzleSurfaceView.getPieceScale(0) * this.settings2.scaleMedium, this.renderer.getPieceOffset(), z);
    }

    /**
     * The tasks hold the activity weakly so a running task does not keep it alive. If it has been
     * collected, doInBackground returns -1 and onPostExecute does nothing.
     */
    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object... params) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.runCrop();
            }
            return -1;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                MainActivity.handleCropResult(activity);
            }
        }
    }

    static final class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object... params) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.runFinalize();
            }
            return -1;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                MainActivity.handleFinalizeResult(activity);
            }
        }
    }

    static final class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask2(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object... params) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.resizeInBackground();
            }
            return -1;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object result) {
            // The result is either the boxed -1 above or the value returned by resizeInBackground.
            Integer resultCode = (Integer) result;
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                MainActivity.handleResizeResult(activity, resultCode);
            }
        }
    }

    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object... params) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.runApply();
            }
            return -1;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                activity.onApplyDone();
            }
        }
    }

    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override // android.os.AsyncTask
        protected final Object doInBackground(Object... params) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.runBlur();
            }
            return -1;
        }

        @Override // android.os.AsyncTask
        protected final void onPostExecute(Object obj) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                activity.onBlurDone();
            }
        }
    }

    // Result: 0 on success, -1 on failure, -2 wrong pixel format, -3 out of memory, -4 no file path.
    private Integer loadImageFromUri(Uri uri) {
        Integer result = 0;
        Bitmap bitmap = null;
        // popupView is consumed here and cleared, so the pending load is handled only once. With a
        // null uri or no pending info, nothing is decoded and the result stays 0.
        ImageInfo info = this.popupView;
        this.popupView = null;
        if (uri != null && info != null) {
            try {
                this.settings2.widthOriginal = info.sampleSize;
                this.settings2.applySizeRule(AppUtils.getMemorySize(), SceneRenderer.getMaxTextureSize(), this.settings.imageResolution);
                float targetScale = -1.0f;
                new BitmapUtils();
                String path;
                if (info.bitmap == null) {
                    new UriResolver();
                    String fileName = UriResolver.getPath(this, uri);
                    if (fileName == null) {
                        // If the uri cannot be resolved to a path, the work-directory file is used
                        // instead when it exists. If neither is available, path stays null and the
                        // result is -4.
                        File workFile = new File(AppConfig.getWorkDir(this), EffectTables.getFileName(9));
                        if (workFile.exists()) {
                            fileName = workFile.getAbsolutePath();
                        }
                    }
                    path = fileName;
                    if (path != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This pass reads only the header, so no pixel memory is allocated.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, options);
                        // The sample factor is the floor of the larger of the two side ratios
                        // against heightOriginal. A value of 0 or 1 decodes at full size, because
                        // BitmapFactory treats inSampleSize values of 1 or less as 1.
                        int samplePow = Math.max((int) Math.floor((double) MathUtils.ratio((float) info.rotation, (float) this.settings2.heightOriginal)), (int) Math.floor((double) MathUtils.ratio((float) info.cropX, (float) this.settings2.heightOriginal)));
                        if (samplePow > 0 && AppUtils.getMemorySize() < 1200000000L) {
                            int maxSide = Math.max(info.rotation, info.cropX);
                            // Only on devices reporting less than 1.2e9 bytes of memory: the
                            // estimated decoded size at 4 bytes per pixel is checked against the
                            // limit. For example, sides 4000 and 3000 with samplePow 1 give
                            // 4000*3000*4 = 48,000,000, which is over 42,614,784, so samplePow
                            // rises to 2.
                            if ((info.rotation >> (samplePow - 1)) * (info.cropX >> (samplePow - 1)) * 4 > 42614784) {
                                samplePow++;
                                if (maxSide > 0 && this.settings2.heightOriginal < maxSide) {
                                    // The extra subsampling can leave the image smaller than
                                    // heightOriginal. targetScale then scales the decoded size
                                    // back toward heightOriginal, and the default at 336 is
                                    // skipped.
                                    targetScale = ((float) this.settings2.heightOriginal) / ((float) (maxSide >> (samplePow - 1)));
                                }
                            }
                        }
                        options.inJustDecodeBounds = false;
                        // ARGB_8888 is requested because any other config is rejected with -2
                        // below.
                        options.inMutable = true;
                        options.inSampleSize = samplePow;
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(path, options);
                    }
                } else {
                    bitmap = info.bitmap;
                    // The in-memory bitmap is taken over and the field is cleared. cropY is set to
                    // 1, the same value used after the explicit transform at 294. path is set to
                    // "" only so it is not reported as -4.
                    info.bitmap = null;
                    info.cropY = 1;
                    path = "";
                }
                if (path == null) {
                    result = -4;
                } else if (bitmap == null) {
                    result = -1;
                } else if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                    result = -2;
                } else if (info.isLoaded) {
                    // For these cropY values the bitmap is transformed before cropping, so the
                    // bounds apply to the transformed image. cropY is then reset to 1 so the
                    // transform at 340 is not applied a second time.
                    if (info.cropY == 5 || info.cropY == 6 || info.cropY == 7 || info.cropY == 8) {
                        Bitmap rotated = BitmapUtils.transform(bitmap, info.cropY, 1.0f);
                        if (rotated != bitmap) {
                            BitmapUtils.recycle(bitmap);
                        }
                        info.cropY = 1;
                        bitmap = rotated;
                    }
                    float f = (float) bitmap.getWidth();
                    // The crop bounds are stored relative to info.size.x and are rescaled here to
                    // the decoded bitmap's width.
                    float scale = MathUtils.ratio(f, (float) info.size.x);
                    int x1 = Math.round(((float) info.bounds.left) * scale);
                    int x2 = Math.round(((float) info.bounds.right) * scale);
                    int y1 = Math.round(((float) info.bounds.top) * scale);
                    int y2 = Math.round(((float) info.bounds.bottom) * scale);
                    int cropWidth = x2 - x1;
                    int cropHeight = y2 - y1;
                    // Out-of-range or empty crop bounds throw, and the outer catch turns that into
                    // -1.
                    if (x1 < 0 || bitmap.getWidth() < x1 || y1 < 0 || bitmap.getHeight() < y1 || cropWidth <= 0 || bitmap.getWidth() < cropWidth || cropHeight <= 0 || bitmap.getHeight() < cropHeight) {
                        throw new Exception();
                    }
                    int[] cropPixels = new int[(cropWidth * cropHeight)];
                    // Peak memory here is the source bitmap plus two int arrays. An
                    // OutOfMemoryError at this point becomes -3.
                    int[] sourcePixels = new int[(bitmap.getWidth() * bitmap.getHeight())];
                    bitmap.getPixels(sourcePixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    ImageOps.copyRegion(x1, y1, cropPixels, sourcePixels, cropWidth, cropHeight, bitmap.getWidth(), bitmap.getHeight());
                    BitmapUtils.recycle(bitmap);
                    bitmap = BitmapUtils.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                    bitmap.setPixels(cropPixels, 0, cropWidth, 0, 0, cropWidth, cropHeight);
                }
                if (result == 0) {
                    int orientation = info.cropY;
                    File appDir = AppConfig.getWorkDir(this);
                    boolean folderReady = false;
                    if (appDir.exists()) {
                        folderReady = true;
                    } else {
                        try {
                            folderReady = appDir.mkdirs();
                        } catch (SecurityException e) {
                            folderReady = false;
                        }
                    }
                    if (!folderReady) {
                        throw new Exception("Error");
                    }
                    ImageBuffer fullBuffer = new ImageBuffer();
                    ImageBuffer mediumBuffer = new ImageBuffer();
                    ImageBuffer smallBuffer = new ImageBuffer();
                    new BitmapUtils();
                    // targetScale is computed only when the sampling step did not set it. It
                    // shrinks the longer side to heightOriginal and never enlarges. For example, a
                    // 4000x3000 image with heightOriginal 2048 gives 2048/4000 = 0.512.
                    if (targetScale <= 0.0f) {
                        int maxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
                        targetScale = (maxSide <= 0 || this.settings2.heightOriginal >= maxSide) ? 1.0f : ((float) this.settings2.heightOriginal) / ((float) maxSide);
                    }
                    Bitmap scaled = BitmapUtils.transform(bitmap, orientation, targetScale);
                    if (scaled != bitmap) {
                        BitmapUtils.recycle(bitmap);
                    }
                    // fitToSize must run before the fitSize fields are read below, and
                    // computeLayout runs right after it.
                    this.settings2.fitToSize(scaled.getWidth(), scaled.getHeight(), SceneRenderer.getMaxTextureSize());
                    computeLayout();
                    int fitMediumWidth = this.settings2.fitSizeMedium.x;
                    int fitMediumHeight = this.settings2.fitSizeMedium.y;
                    int fitSmallWidth = this.settings2.fitSizeSmall.x;
                    int fitSmallHeight = this.settings2.fitSizeSmall.y;
                    int width = scaled.getWidth();
                    int height = scaled.getHeight();
                    int pixelCount = width * height;
                    int[] pixelsWork;
                    // On allocation failure, the scaled bitmap is recycled before the error is
                    // rethrown. The outer catch maps the error to -3.
                    try {
                        pixelsWork = new int[pixelCount];
                    } catch (OutOfMemoryError e2) {
                        BitmapUtils.recycle(scaled);
                        throw e2;
                    }
                    scaled.getPixels(pixelsWork, 0, width, 0, 0, width, height);
                    // After this point the full-resolution pixels live only in fullBuffer.
                    BitmapUtils.recycle(scaled);
                    fullBuffer.allocate(width, height, 4);
                    ImageOps.copyPixels(fullBuffer.pixels, pixelsWork, width, height);
                    RenderScript script = RenderScriptBlur.createRenderScript(this);
                    ScriptIntrinsicResize resize = RenderScriptBlur.createResize(script);
                    Allocation source = RenderScriptBlur.createAllocation(script, Element.RGBA_8888(script), width, height);
                    source.copyFrom(fullBuffer.pixels);
                    // One resize script with a single full-size input produces both the medium and
                    // the small output. Each is resampled from the full image, not from the other.
                    resize.setInput(source);
                    Allocation mediumAlloc = RenderScriptBlur.createAllocation(script, Element.RGBA_8888(script), fitMediumWidth, fitMediumHeight);
                    resize.forEach_bicubic(mediumAlloc);
                    RenderScriptBlur.copyToBuffer(mediumBuffer, mediumAlloc, fitMediumWidth, fitMediumHeight, 4);
                    Allocation smallAlloc = RenderScriptBlur.createAllocation(script, Element.RGBA_8888(script), fitSmallWidth, fitSmallHeight);
                    resize.forEach_bicubic(smallAlloc);
                    RenderScriptBlur.copyToBuffer(smallBuffer, smallAlloc, fitSmallWidth, fitSmallHeight, 4);
                    int effectSlot = this.currentParams.firstValue;
                    LayerStack layerStack = this.layers;
                    PieceResult piece = resolveSlot(this.currentParams.firstValue, this.mode);
                    float scaleMin2 = this.settings2.scaleMin;
                    float scaleOffset2 = DEFAULT_SCALE;
                    float useRatio2 = getScaleFactor(this.activeMode);
                    // The effect is computed on the small buffer only.
                    ImageBuffer effectResult = applyEffectToBuffer(effectSlot, smallBuffer, null, layerStack, piece, 1.0f, scaleMin2, scaleOffset2, useRatio2);
                    // Preview handling exists only for activeMode 0 and 1. Any other mode skips
                    // the preview and goes straight to saving.
                    switch (this.activeMode) {
                        case 0:
                            ImageOps.fillAlpha(effectResult.pixels, 0, effectResult.width, effectResult.height);
                            updatePreview(mediumBuffer, effectResult);
                            break;
                        case 1:
                            ImageBuffer maskedCopy = new ImageBuffer();
                            maskedCopy.copyFrom(smallBuffer);
                            ImageOps.fillAlpha(maskedCopy.pixels, 0, maskedCopy.width, maskedCopy.height);
                            updatePreview(mediumBuffer, maskedCopy);
                            applyTransform(smallBuffer, effectResult);
                            break;
                    }
                    saveSettings(smallBuffer);
                    SnapshotPair param = new SnapshotPair();
                    param.first = mediumBuffer;
                    param.second = fullBuffer;
                    // The medium and full buffers are handed to a task on the shared thread pool.
                    // Only the first array entry is filled.
                    new PieceBitmapTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new SnapshotPair[]{param, null, null});
                    this.commandQueue.open(AppConfig.getWorkDir(getApplicationContext()).getAbsolutePath(), EffectTables.getFileName(6), EffectTables.getFileName(7));
                    // Sets the two lowest bits of pendingFlags before the state is persisted.
                    pendingFlags = pendingFlags | 3;
                    persistState();
                }
            } catch (OutOfMemoryError e4) {
                result = -3;
            } catch (Exception e5) {
                result = -1;
            }
        }
        // On success the decoded bitmaps have already been recycled or handed over as buffers, so
        // recycling happens here only on failure.
        if (result != 0) {
            BitmapUtils.recycle(bitmap);
        }
        // The pending info is released on every path, including early exits and errors.
        if (info != null) {
            info.release();
        }
        return result;
    }

    /**
     * Runs on the main thread with the load result. Any exception while showing the image is
     * treated the same as a failed load.
     */
    static void handleLoadResult(MainActivity activity, Integer result) {
        boolean failed;
        try {
            if (result == 0) {
                failed = false;
                activity.canvasView.setImage(activity.popupView.bitmap);
                activity.showCropView();
            } else {
                failed = true;
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            // Bit 8 of errorFlags is cleared whether the load succeeded or failed.
            activity.errorFlags &= ~8;
        }
        if (failed) {
            ImageInfo info = activity.popupView;
            if (info != null) {
                info.release();
                activity.popupView = null;
            }
            activity.hideLoadingIndicator();
            activity.resetEditor();
            if (activity.backView != null) {
                activity.closeBlurEditor();
            }
            String title = activity.getString(R.string.error);
            String message = activity.getString(R.string.msg_load_bitmap_unknown_error);
            // Codes -1 and any unlisted code keep the generic message.
            switch (result) {
                case -4:
                    message = activity.getString(R.string.msg_load_bitmap_filepath_error);
                    break;
                case -3:
                    message = activity.getString(R.string.msg_load_bitmap_outofmemory_error);
                    break;
                case -2:
                    message = activity.getString(R.string.msg_load_bitmap_format_error);
                    break;
            }
            activity.showMessageDialog(title, message);
            activity.refreshViews(true, null);
            // The renderer state is restored only when no blur editor remains open.
            if (activity.backView == null) {
                activity.restoreState(activity.renderer.getState());
            }
        }
    }
}
