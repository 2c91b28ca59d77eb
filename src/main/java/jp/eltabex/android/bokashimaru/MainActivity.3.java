package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;

import androidx.appcompat.app.AlertDialog;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.d.geometry.EffectDrawer;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.imaging.ImageOps;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.EffectRenderer;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.PreviewSettings;
import jp.eltabex.android.settings.SnapshotPair;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.view.PuzzleSurfaceView;

public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.ListListener, ChoicePair.CellClickListener, TransformView.TransformListener, PieceBoard.CellClickListener {
    private boolean firstRun = true;
    private boolean busy2 = false;
    private final ImageSizer settings2 = new ImageSizer();
    private ImageInfo popupView = null;
    /**
     * Bit flags: a value of 1 or 2 blocks the commit in startBackgroundWork; renderPreview2 clears
     * 2 when it finishes.
     */
    private int pendingFlags2 = 0;
    /**
     * Bit flags: 1 is set when a PrefetchTask is started, 2 when a CommitTask is started.
     */
    int busyCount = 0;
    private boolean dirty = false;
    /**
     * 6 is set by enterCropMode; 7 switches which bars getBottomOffset stacks baseView and
     * dialogView above.
     */
    int mode = 0;
    private final LayerStack effectParams = new LayerStack();
    private final EffectSet boardState = new EffectSet();
    private EditorPanel cropView = null;
    private final IntPair imageInfo = new IntPair();
    private ImageBuffer bufferA = null;
    private ImageBuffer bufferB = null;
    private ImageBuffer baseImage = null;

    /**
     * Each task holds the activity weakly, so a pending task does not keep it alive. If the
     * activity is gone, doInBackground returns -1 and onPostExecute does nothing.
     */
    static final class QueryTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        QueryTask(MainActivity ref) {
            activityRef = new WeakReference<MainActivity>(ref);
        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
            Object result = -1;

            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.checkReady();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onQueryDone();
                }
            }
        }
    }

    static final class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity ref) {
            activityRef = new WeakReference<MainActivity>(ref);
        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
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
                    activity.onProcessDone();
                }
            }
        }
    }

    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity ref) {
            activityRef = new WeakReference<MainActivity>(ref);
        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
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
            // The cast works on the -1 fallback too, because it is boxed as an Integer.
            Integer blurResult = (Integer) result;

            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onBlurDone(blurResult);
                }
            }
        }
    }

    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity ref) {
            activityRef = new WeakReference<MainActivity>(ref);
        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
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
                    activity.onLoadDone();
                }
            }
        }
    }

    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity ref) {
            activityRef = new WeakReference<MainActivity>(ref);
        }

        @Override
        protected final Object doInBackground(Object[] ignored) {
            Object result = -1;

            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.runApply();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onApplyDone();
                }
            }
        }
    }

    static final class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask2(MainActivity ref) {
            activityRef = new WeakReference<MainActivity>(ref);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Object result = -1;

            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    result = activity.resizeInBackground();
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The value comes from resizeInBackground, or -1 if the activity was collected.
            Integer pending = (Integer) result;

            if (activityRef != null) {
                MainActivity activity = activityRef.get();
                if (activity != null) {
                    activity.onRenderPreviewDone(pending);
                }
            }
        }
    }

    // Background render; returns 0 on success, -1 on error
    private Integer renderPreview2() {
        // Returns 0 on success and -1 if any step throws.
        Integer res = 0;
        Context context = getApplicationContext();

        try {
            // The dirty path renders at 0.5 and keeps the result as the preview. The clean path
            // renders at 0.75 and resizes it into baseImage.
            if (dirty) {
                bufferB = applyEffect(imageInfo.firstValue, bufferA, bufferB,
                        effectParams, resolveSlot(imageInfo.firstValue, mode),
                        settings2.scaleMin, 0.5f, 0.5f);
                // The scale of the source buffer is copied onto the rendered buffer.
                bufferB.scale = bufferA.scale;
            } else {
                // Preview render at reduced size
                ImageBuffer rendered = applyEffect(imageInfo.firstValue, bufferA, bufferB,
                        effectParams, resolveSlot(imageInfo.firstValue, mode),
                        settings2.scaleMin, 0.75f, 0.75f);
                rendered.scale = bufferA.scale;
                bufferB = rendered;
                RenderScriptBlur.resizeBuffer(context, baseImage, bufferB);
            }
        } catch (Exception error) {
            res = -1;
        } finally {
            // Runs on success and on error, so the read permit and render bit 2 are always freed.
            // Otherwise the commit check in startBackgroundWork would stay blocked.
            releaseReadPermit();
            pendingFlags2 &= ~2;
        }

        return res;
    }

    /**
     * The field is cleared as a side effect; the return value is always null.
     */
    static EditorPanel clearCropView(MainActivity activity) {
        activity.cropView = null;
        return null;
    }

    private void startBackgroundWork() {
        // Commit when both locks are free and no render is running; otherwise prefetch once
        if (!(permitLock.availablePermits() != 0
                && loadLock.availablePermits() != 0
                && (pendingFlags2 & 3) == 0)) {
            // Any blocking condition only starts a prefetch. Bit 1 of busyCount is set before the
            // task starts, so repeated calls while it is pending never start a second
            // PrefetchTask.
            int currentLockFlags = busyCount;
            if ((currentLockFlags & 1) == 0) {
                busyCount = currentLockFlags | 1;
                new PrefetchTask(this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
            }
            return;
        }

        // Reached only when both locks have a free permit and bits 1 and 2 of pendingFlags2 are
        // clear. The permit is taken on the calling thread, before the commit task starts.
        try {
            loadLock.acquire();
            busyCount |= 2;
            new CommitTask(this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
        } catch (InterruptedException error) {
            // The interrupted path undoes the bit 2 set above and releases the busy lock, so a
            // later call can try again.
            busyCount &= ~2;
            releaseBusyLock();
        }
    }

    // Enter crop mode
    private void enterCropMode() {
        setControlsEnabled(false);
        // Resize mode below leaves mode unchanged; only crop mode sets it.
        mode = 6;
        setOverlayView(renderer);
        // Button 3 takes the accent color here and the foreground color in resize mode.
        bottomPanel.setButtonValue(3, colorScheme.accentColor, colorScheme.backgroundColor);
        toggleSizeTool(false);
    }

    // Enter resize mode
    private void enterResizeMode() {
        setControlsEnabled(false);
        bottomPanel.setButtonValue(3, colorScheme.foregroundColor, colorScheme.backgroundColor);
        toggleSizeTool(true);
    }

    static View clearFloatingView(MainActivity activity) {
        activity.floatingView = null;
        return null;
    }

    // Check and consume pending output URI
    private boolean consumePendingUri() {
        if (outputUri != null) {
            startTrimming(outputUri);
            // Cleared after the call, so a later check cannot start trimming the same URI twice.
            outputUri = null;
            return true;
        }
        return false;
    }

    // Reset screen and activity state
    private void resetSession() {
        // Any exception is swallowed, so a failure midway leaves the later fields unchanged.
        try {
            bufferOffset = 0;
            hasChanges = false;
            switchTool(0);
            appMode = 2;
            drawView.setUndoEnabled(false);
            drawView.setRedoEnabled(false);
        } catch (Exception error) {
        }
    }

    // Compute the fit-scale for an image within the given bounds,
    // maintaining aspect ratio.
    private static float computeFitScale(int width, int height,
            int maxWidth, int maxHeight) {
        // Example: 2000x1000 into 1000x400 gives 1000/2000 = 0.5 first, but 1000*0.5 = 500 exceeds
        // 400, so the scale becomes 0.5*(400/500) = 0.4 and the result is 800x400. Float division
        // never throws; a 0x0 image gives Infinity, or NaN when maxHeight is also 0.
        float scaleFactor = 0f;

        // Square images take the else branch, which fits by height first.
        if (width > height) {
            scaleFactor = (float) maxWidth / (float) width;

            if (((float) height * scaleFactor) > (float) maxHeight) {
                scaleFactor *= ((float) maxHeight / ((float) height * scaleFactor));
            }
        } else {
            scaleFactor = (float) maxHeight / (float) height;

            if (((float) width * scaleFactor) > (float) maxWidth) {
                scaleFactor *= ((float) maxWidth / ((float) width * scaleFactor));
            }
        }

        return scaleFactor;
    }

    // Vertical offset of the given panel from the top of the screen
    private int getBottomOffset(View target) {
        // Any target that matches no branch gets the banner position when bannerView exists, and 0
        // otherwise. Example: screen 1920, drawView 300, baseView 400 gives 1920-300-400 = 1220.
        int offset = 0;

        if (bottomPanel == target) {
            offset = (int) ((float) AppConfig.gridUnit() * 0.5f);
        } else if (bottomBar == target) {
            offset = ViewUtils.getEffectiveHeight(bottomPanel);
        } else if (drawView == target) {
            offset = screenSize.y - ViewUtils.getEffectiveHeight(drawView);
        } else if (cropView == target) {
            offset = screenSize.y - ViewUtils.getEffectiveHeight(cropView);
        } else if (colorPickerView == target) {
            offset = (int) ((float) (screenSize.y - ViewUtils.getEffectiveHeight(colorPickerView)) * 0.5f);
        } else if (baseView == target) {
            // In mode 7 baseView sits above bottomBar2 instead of drawView.
            if (mode != 7) {
                offset = screenSize.y - ViewUtils.getEffectiveHeight(drawView) - ViewUtils.getEffectiveHeight(baseView);
            } else {
                offset = screenSize.y - ViewUtils.getEffectiveHeight(bottomBar2) - ViewUtils.getEffectiveHeight(baseView);
            }
        } else if (dialogView == target) {
            if (mode != 7) {
                offset = screenSize.y - ViewUtils.getEffectiveHeight(drawView) - ViewUtils.getEffectiveHeight(dialogView);
            } else {
                offset = screenSize.y - ViewUtils.getEffectiveHeight(dialogView);
            }
        } else if (backPanel == target) {
            offset = screenSize.y - ViewUtils.getEffectiveHeight(backPanel);
        } else if (menuPanel == target) {
            offset = (int) ((float) AppConfig.gridUnit() * 0.5f);
        } else if (bottomBar2 == target) {
            offset = screenSize.y - ViewUtils.getEffectiveHeight(bottomBar2);
        } else if (bannerView != null) {
            // This branch also catches targets that match nothing above.
            offset = screenSize.y - ViewUtils.getEffectiveHeight(bottomBar2) - ViewUtils.getEffectiveHeight(bannerView);
        }

        return offset;
    }

    // Saves the snapshot images and returns an output bitmap from them
    private Bitmap createOutputBitmap(SnapshotPair pageSet)
    {
        // Any exception is swallowed and null is returned. Bit 1 of lockFlags is always cleared on
        // the way out, even when pageSet is null.
        Bitmap image = null;
        Context context = null;

        try {
            context = getApplicationContext();

            if (pageSet != null) {
                // Save and release previous image
                if (pageSet.second != null) {
                    BitmapUtils.saveEntry(context, ToolTypes.getSaveLabel(0), pageSet.second);
                    // The secondary image is saved under label 0 first, then dropped from pageSet
                    // so it is not kept.
                    pageSet.second = null;
                }
                // Cleared only when pageSet is non-null and the first save did not throw.
                lockFlags &= ~2;
                // Save the full image
                BitmapUtils.saveEntry(context, ToolTypes.getSaveLabel(1), pageSet.first);
                ImageBuffer fullImage = pageSet.first;
                // Create current piece size image
                ImageBuffer pieceSize = new ImageBuffer();
                // Create grid size image
                ImageBuffer gridSize = new ImageBuffer();

                pieceSize.width = settings2.fitSizeGrid.x;
                pieceSize.height = settings2.fitSizeGrid.y;

                gridSize.width = settings2.gridSize.x;
                gridSize.height = settings2.gridSize.y;

                // Both targets are sized from settings2 before a single resize pass fills them.
                // The preview is then built from gridSize, not the full image.
                RenderScriptBlur.resizeToAll(context, fullImage, new ImageBuffer[]{pieceSize, gridSize});

                // Save image for puzzle piece and grid
                BitmapUtils.saveEntry(context, ToolTypes.getSaveLabel(3), pieceSize);
                BitmapUtils.saveEntry(context, ToolTypes.getSaveLabel(4), gridSize);

                // Get final image in preview size
                image = EffectRenderer.resizeToBitmap(context, gridSize, AppConfig.getPreviewWidth(), AppConfig.getPreviewHeight());
            }
        }
        // Catch all errors
        catch (Exception error) { }

        lockFlags &= ~1;

        return image;
    }

    // Apply effect to current screen
    private ImageBuffer applyEffectToCurrent(int imageState, ImageBuffer bufferA, LayerStack params, PieceResult pieceSet,
            float previewB, float previewC, float offsetY) {
        // Pass-through returns the input object itself and leaves the renderer untouched.
        if (!hasEditableValue(imageState, params)) {
            // Set blur mask border values
            updateAutoBlur(true, imageState, params);
            return bufferA;
        }

        // Use screen puzzle piece in first blur
        ImageBuffer bufferB     = renderer.getPiece(1).buffer;
        ImageBuffer result      = applyEffectToBuffer(imageState, bufferA, bufferB, params, pieceSet, previewB, 1.0f, previewC, offsetY);
        // Create buffer for partial update
        ImageBuffer partialBuf  = null;

        result.scale = bufferA.scale;

        // Check need for partial update
        if (bufferB != null) {
            // Create buffer for partial update
            partialBuf = new ImageBuffer();
            // The result is resized to the screen piece's size and blended with its pixels, so
            // from here on it has the piece's dimensions, not bufferA's.
            partialBuf.allocate(bufferB.width, bufferB.height, 4);
            // Resize to partial update image
            RenderScriptBlur.resizeBuffer(this, partialBuf, result);
            // Blend with screen pixels
            ImageOps.blendPixels(partialBuf.pixels, bufferB.pixels, partialBuf.width, partialBuf.height);

            result = partialBuf;
        }

        // Set blur mask border values
        updateAutoBlur(false, imageState, params);

        // Get screen buffer
        bufferB = renderer.getPiece(1).buffer;

        // Check screen buffer initialized and same image source
        if (bufferB.getDataLength() != result.pixels.length) {
            // A length mismatch means the piece has no buffer yet or has another size. The buffer
            // is uploaded as a new texture with status 1; a match copies in place with status 2.
            renderer.setPieceTextureScaled(1, result, result.scale);
            renderer.setPieceStatus(1, 1);
        }
        // Copy for screen update
        else {
            bufferB.copyDataFrom(result);
            renderer.setPieceStatus(1, 2);
        }

        return result;
    }

    // Apply effect on a base image, blending with the secondary image when nothing is editable
    private ImageBuffer applyEffectWithBase(int routeId, ImageBuffer baseImage, ImageBuffer secondary, LayerStack params, PieceResult pieceSet,
            float previewB, float previewC, float offsetY) {
        // When secondary is null and nothing is editable, the caller gets baseImage itself back.
        ImageBuffer finalOutput = baseImage;
        if (!hasEditableValue(routeId, params)) {
            updateAutoBlur(true, routeId, params);
            // Pass through: copy baseImage to output to avoid mutating input
            if (secondary != null) {
                // The blend writes into the copy, so baseImage is never changed on this path. It
                // is skipped when the pixel counts differ.
                finalOutput = new ImageBuffer();
                finalOutput.copyFrom(baseImage);
                if (finalOutput.pixels.length == secondary.pixels.length) {
                    ImageOps.blendPixels(finalOutput.pixels, secondary.pixels, finalOutput.width, finalOutput.height);
                }
            }
            return finalOutput;
        }

        ImageBuffer output      = applyEffectToBuffer(routeId, baseImage, secondary, params, pieceSet, previewB, 1.0f, previewC, offsetY);

        output.scale = baseImage.scale;

        updateAutoBlur(false, routeId, params);

        ImageBuffer pieceBuf = renderer.getPiece(1).buffer;

        // Same upload rule as applyEffectToCurrent: a different length means a new texture (status
        // 1), equal means an in-place copy (status 2).
        if (pieceBuf.getDataLength() != output.pixels.length) {
            renderer.setPieceTextureScaled(1, output, output.scale);
            renderer.setPieceStatus(1, 1);
        } else {
            pieceBuf.copyDataFrom(output);
            renderer.setPieceStatus(1, 2);
        }

        return output;
    }

    // Render the effect into a new buffer of the base image's size
    private ImageBuffer applyEffectToBuffer(int routeId, ImageBuffer baseImage, ImageBuffer secondary, LayerStack params, PieceResult pieceSet,
            float previewB, float scale, float previewC, float offsetY) {
        Context context = getApplicationContext();

        // Create image buffer for blur process
        ImageBuffer imageMask = new ImageBuffer();
        // The buffer is always new, 4 bytes per pixel and the size of baseImage. Callers set its
        // scale themselves.
        imageMask.allocate(baseImage.width, baseImage.height, 4);

        // Render scaled blur result to a local buffer
        EffectRenderer.applyEffect(context, routeId, imageMask, baseImage, secondary,
                params, pieceSet, previewB, scale, previewC, offsetY,
                settings2.fitSizeSmall.x, settings2.fitSizeSmall.y,
                activeMode);

        return imageMask;
    }

    // Draw the new pixels into geometry buffer
    private void applyDrawingLayer(int routeId, EffectSet stateData, ImageBuffer primary,
            ImageBuffer secondary, float maskWidth) {
        // Drawing goes into a copy, and primary is overwritten only after drawEffect returns, so
        // an exception leaves primary as it was.
        Context context     = this;
        ImageBuffer output  = null;

        // Create new image for pixel buffer
        output = new ImageBuffer();
        // Copy pixels from current pixels
        output.copyFrom(primary);

        // Draw paint buffer to pixel image
        EffectDrawer.drawEffect(context, routeId, stateData, output, secondary, maskWidth);

        // Copy back into the primary image
        primary.copyFrom(output);

        // Get puzzle piece buffer
        ImageBuffer screenImage = renderer.getPiece(1).buffer;

        // Check screen buffer initialized and same image source
        if (screenImage.getDataLength() != output.pixels.length) {
            renderer.setPieceTextureScaled(1, output, output.scale);
            renderer.setPieceStatus(1, 1);
        }
        // Copy for image processing
        else {
            screenImage.copyDataFrom(output);
            renderer.setPieceStatus(1, 2);
        }
    }

    // Handle dialog result; the active mode selects the render or update path
    private void handleDialogResult(int which, boolean dirty) {
        // Modes other than 0 and 1 ignore the dialog result.
        switch (activeMode) {
        case 0:
        {
            // Cancel button
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                // The button constants are negative, so 0 is a list item index. Index 0 only
                // applies softness and redraws; it leaves the dirty flag alone and starts no
                // render.
                if (which == DialogInterface.BUTTON_POSITIVE || which == 0) {
                    // Set mask value for next render execution
                    float softness = displayTransform.getSoftness(ToolTypes.getGradientId(imageInfo.secondValue));
                    // Set secondary layer softness value
                    renderer.setSecondaryLayer(softness);
                    if (which == 0) {
                        renderer.setPieceStatus(1, 2);
                        renderer.scheduleRedraw();
                        break;
                    }
                }
                // Set update data flag
                this.dirty = dirty;
                startRender();
            }
            break;
        }

        case 1:
        {
            // Cancel button
            if (which != DialogInterface.BUTTON_NEGATIVE) {
                if (which == DialogInterface.BUTTON_POSITIVE || which == 0) {
                    // Set mask value for next render execution
                    float softness = displayTransform.getSoftness(ToolTypes.getGradientId(imageInfo.secondValue));
                    // Set secondary layer softness value
                    renderer.setSecondaryLayer(softness);
                    if (which == 0) {
                        renderer.setPieceStatus(1, 2);
                        renderer.scheduleRedraw();
                        break;
                    }
                }
                // Set update data flag
                this.dirty = dirty;
                startUpdate();
            }
            break;
        }
        }
    }

    // Open image trimming tool and start loading
    private void startTrimming(Uri loadUri)
    {
        // Show progress UI if not shown yet
        if (progressDialog == null)
            showProgress(false, getString(jp.eltabex.android.bokashimaru.R.string.msg_load_image_2));

        try {
            // The loader is released before a new one is set up.
            releaseLoader();

            // Create element for crop
            ImageInfo controlInfo = new ImageInfo();

            // Set URI for load
            controlInfo.sourceUri = loadUri;
            // Kept so the load result can be matched to this request.
            popupView = controlInfo;

            CropPanel panel = new CropPanel(this);
            panel.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            // Set listeners, dimensions, and theme
            panel.listener = this;
            // Children are laid out from the container's current size, so the container must
            // already be measured.
            panel.layoutChildren(container.getWidth(), container.getHeight());
            panel.setTheme(colorScheme);

            panel.setTitle(getString(jp.eltabex.android.bokashimaru.R.string.title_trimming_view));
            panel.setRightLabel(getString(jp.eltabex.android.bokashimaru.R.string.done));
            panel.setLeftLabel(getString(jp.eltabex.android.bokashimaru.R.string.back));

            panel.setCardLabels(ToolTypes.getImageLayoutNames(this));

            // Set preview ratio
            panel.setRatio(realDisplaySize);

            // Assign trimming view
            canvasView = panel;
            // Add to parent view
            ViewUtils.addViewSafely((ViewGroup) (FrameLayout) findViewById(jp.eltabex.android.bokashimaru.R.id.mainBackView), (View) canvasView);

            // Start loading
            new LoadUriTask(this).execute(new Uri[]{loadUri, null, null});
        }
        catch (Exception error) {
            // Clears bit 4 of errorFlags and restores the UI that loading would have replaced.
            errorFlags &= ~8;
            // Show UI
            updateOverlay(4);
            // Hide progress UI
            showProgress(true, null);
            // Restore state variable and buttons
            handleLoadError(true);
            // Controls come back only if no back view is open, and only as far as the renderer's
            // piece is ready.
            if (backView == null) {
                setControlsEnabled(renderer.isPieceReady());
            }
        }
    }

    // Show an error message to the user
    private void showErrorMessage(String errorId) {
        // Stop drag mode
        renderer.dragging = false;

        // Remove overlay panels
        ViewUtils.removeFromParent(dragOverlay);

        String message = getString(jp.eltabex.android.bokashimaru.R.string.error);

        // Show message to user
        showAlertDialog(message, errorId);
    }

    // Show alert dialog box with a message
    private void showAlertDialog(String message, String error) {
        final AlertDialog alert = new AlertDialog.Builder(this, jp.eltabex.android.bokashimaru.R.style.XPAAlertDialogStyle)
                .a(message)
                .b(error)
                .a(getString(jp.eltabex.android.bokashimaru.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // The empty listener means the OK button only dismisses the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // Do nothing
                            }
                        }).b();

        // Disable click sounds
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
    }

    // Show confirm dialog box with two buttons
    private void showConfirmDialog(String message, String error, String strOk, DialogInterface.OnClickListener allowOk, String strCancel, DialogInterface.OnClickListener allowCancel) {
        final AlertDialog confirmDialog = new AlertDialog.Builder(this, jp.eltabex.android.bokashimaru.R.style.XPAAlertDialogStyle)
                .a(message)
                .b(error)
                .b(strCancel, allowCancel)
                .a(strOk, allowOk)
                .b();

        // A touch outside does not dismiss the dialog; it has to be closed with its buttons or the
        // back key.
        confirmDialog.setCanceledOnTouchOutside(false);

        // Disable click sounds
        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setSoundEffectsEnabled(false);
        confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setSoundEffectsEnabled(false);
    }

    // Save the editor settings to the settings slot
    private void saveSettings(BlurSettings blurSettings) {
        // With no settings passed in, the stored slot 8 is loaded first, so fields not set here
        // keep their saved values.
        BlurSettings blurValue = blurSettings;

        // Create settings entity
        if (blurValue == null) {
            blurValue = new BlurSettings();
            // Load from setting slot
            blurValue.loadSettings(this, ToolTypes.getSettingLabel(8));
        }

        // Set values
        blurValue.editor                = activeMode;
        blurValue.blurIndex                = undoRecordBlur;
        blurValue.blurAdjustmentTool       = blurAdjustment.tool;

        // Save to setting slot
        blurValue.saveSettings(this, ToolTypes.getSettingLabel(8));
    }

    // Show the loaded image, or report the load error
    static void onBlurBitmapLoaded(MainActivity instance, Bitmap blurImage) {
        // A recycled bitmap counts as a failed load.
        boolean success = (blurImage != null)
                && (!blurImage.isRecycled());

        if (success) {
            // The bitmap is recycled right after showImage returns, so it must not be used after
            // this call.
            instance.baseView.showImage(blurImage, instance.previewStyle,
                    instance.previewOption, ToolTypes.getBlurNames(instance));
            // Release the source image
            BitmapUtils.recycleBitmap(blurImage);
        } else {
            // Hide progress UI
            instance.showProgress(true, null);
            // Show UI
            instance.updateOverlay(4);
            String error = instance.getString(jp.eltabex.android.bokashimaru.R.string.error);
            String message = instance.getString(jp.eltabex.android.bokashimaru.R.string.msg_load_bitmap_unknown_error);
            // Show message to user
            instance.showAlertDialog(error, message);
            // State is restored only after the alert is requested, so the error still reaches the
            // user.
            instance.restoreState();
        }
    }

    // Show the preview panel, or report why it could not be created
    static void onPreviewCreated(MainActivity activity, Integer result) {
        // The progress UI is hidden on every outcome, success or failure.
        activity.showProgress(true, null);
        // Success needs both a 0 result and a non-null previewBitmap. Otherwise control falls
        // through to the error path.
        if (result.intValue() == 0) {
            Bitmap preview = activity.previewBitmap;
            if (preview != null) {
                new PreviewSettings();
                ViewUtils.removeFromParent(activity.previewView);
                ColorScheme scheme = activity.colorScheme;
                Point screen = activity.screenSize;
                int textColor = scheme.foregroundColor;
                ColorScheme panelScheme = scheme.copy();
                // Dark background: use light text and a dark button
                if (panelScheme.backgroundColor == -16777216) {
                    panelScheme.buttonTextColor = -1;
                    panelScheme.subTextColor = -1;
                    panelScheme.foregroundColor = -15000805;
                    if (panelScheme.accentColor == -1) {
                        panelScheme.buttonTextColor = -3355444;
                        panelScheme.subTextColor = -3355444;
                    }
                    textColor = -1;
                }
                ActionPanel panel = new ActionPanel(activity);
                panel.setScreenSize(screen.x, screen.y);
                panel.setBackgroundColor(scheme.backgroundColor);
                panel.colorScheme = panelScheme;
                panel.titleText.setTextColor(textColor);
                panel.subtitleText.setTextColor(textColor);
                panel.actionButton.setTextColor(panel.colorScheme.buttonTextColor);
                panel.actionButton.setBackgroundColor(panel.colorScheme.foregroundColor);
                panel.headerView.setBackgroundColor(panel.colorScheme.backgroundColor);
                String title = activity.getString(jp.eltabex.android.bokashimaru.R.string.title_preview);
                String actionLabel = activity.getString(jp.eltabex.android.bokashimaru.R.string.tool_save_photo);
                panel.titleText.setText(title);
                panel.subtitleText.setText("");
                panel.actionButton.setText(actionLabel);
                int textSize = AppConfig.getTitleTextSize();
                // 17 is Gravity.CENTER.
                panel.titleText.setGravity(17);
                ViewUtils.setTextSize(panel.titleText, textSize);
                panel.listener = activity;
                panel.setImage(preview);
                activity.previewView = panel;
                ViewUtils.addViewSafely((ViewGroup) activity.container, (View) panel);
                // The return keeps the success path from reaching the error handling below.
                activity.updateToolbarState(false, true, true);
                return;
            }
        }
        activity.closePreview();
        activity.setControlsEnabled(true);
        String error = activity.getString(jp.eltabex.android.bokashimaru.R.string.error);
        String message = activity.getString(jp.eltabex.android.bokashimaru.R.string.msg_create_preview_unknown_error);
        // -3 selects the out-of-memory message; every other failure code shows the generic one.
        activity.showAlertDialog(error,
                result.intValue() == -3
                ? activity.getString(jp.eltabex.android.bokashimaru.R.string.msg_create_preview_outofmemory_error)
                : message);
    }

    // Set the page buffer, or build it from the main piece with blur
    private void setPageBuffer(ImageBuffer imageSet) {
        // A supplied buffer is kept as is, but its scale is overwritten with scaleMedium.
        if (imageSet != null) {
            // Set current value
            pageTwelve = imageSet;
            // Set display scale
            imageSet.scale = settings2.scaleMedium;
        }
        // Create new with blur
        else {
            // Get main piece buffer
            ImageBuffer mainImage = null;
            // Create buffer
            ImageBuffer blurImage = null;
            mainImage = renderer.getPiece(0).buffer;
            blurImage = settings2.toSnapshot();
            // pageTwelve points at the new buffer before blurring. If blurInto throws, it keeps
            // that unblurred buffer while the error state is restored.
            pageTwelve = blurImage;

            try {
                EffectRenderer.blurInto(this, blurImage, mainImage, bitmapCache.selection);
            }
            catch (Exception e) {
                restoreStateWithError();
                return;
            }
        }
    }

}
