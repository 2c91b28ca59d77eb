package jp.eltabex.android.bokashimaru;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import androidx.core.app.ActivityCompat;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import java.lang.ref.WeakReference;
import java.util.List;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.Compositor;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.model.shape.Shape;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.editor.BlurRenderer;
import jp.eltabex.android.settings.BoardCodec;
import jp.eltabex.android.editor.BrushPanel;
import jp.eltabex.android.editor.ConfirmDialog;
import jp.eltabex.android.editor.EditSession;
import jp.eltabex.android.settings.EffectTables;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.ToolValues;
import jp.eltabex.android.settings.Transform;
import jp.eltabex.android.editor.panel.OptionPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.editor.panel.ToolPanel;
import jp.eltabex.android.jni.NativeCopy;
import jp.eltabex.android.util.SlideAnimation;
import jp.eltabex.android.view.Layer;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.widget.EffectPanel;
import jp.eltabex.android.board2.LabeledIconLayout;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;

public class MainActivity extends Activity implements View.OnTouchListener, EditSession.Listener, OptionPanel.Listener,
        ThumbnailPanel.Listener, ToolPanel.Listener, PagerPanel.Listener,
        ConfirmDialog.Listener, BlurEditorPanel.Listener, BrushPanel.Listener, PuzzleSurfaceView.Listener,
        CropPanel.Listener, OverlayMenu.Listener, EditorPanel.Listener,
        ActionPanel.Listener, ColorSwatchBar.Listener, EffectPanel.Listener, ListPanel.Listener,
        LabeledIconLayout.Listener, TransformView.Listener, ButtonPanel.Listener {

    /**
     * Runs runBlur off the main thread and then calls onBlurDone whatever the result. Holding the
     * activity only weakly keeps a pending task from keeping it alive. When it has been collected,
     * the work is skipped with -1 and no callback runs.
     */
    static final class PrepareTask extends AsyncTask<Void, Integer, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity bokashimaru) {
            activityRef = new WeakReference<>(bokashimaru);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer resultCode;
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    resultCode = bokashimaru.runBlur();
                } else {
                    resultCode = -1;
                }
            } else {
                resultCode = -1;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer blurEnd) {
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    bokashimaru.onBlurDone();
                }
            }
        }
    }

    /**
     * Same pattern as PrepareTask for runApply and onApplyDone. The result is ignored here too.
     */
    static final class ApplyTask
            extends AsyncTask<Void, Integer, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity bokashimaru) {
            activityRef = new WeakReference<>(bokashimaru);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer resultCode;
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    resultCode = bokashimaru.runApply();
                } else {
                    resultCode = -1;
                }
            } else {
                resultCode = -1;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    bokashimaru.onApplyDone();
                }
            }
        }
    }

    /**
     * The result of resizeInBackground is passed on: onResizeDone treats 0 as success and anything
     * else as an error.
     */
    static final class ApplyTask2
            extends AsyncTask<Void, Integer, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask2(MainActivity bokashimaru) {
            activityRef = new WeakReference<>(bokashimaru);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer resultCode;
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    resultCode = bokashimaru.resizeInBackground();
                } else {
                    resultCode = -1;
                }
            } else {
                resultCode = -1;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    bokashimaru.onResizeDone(result);
                }
            }
        }
    }

    /**
     * Same pattern for runCrop and handleCropResult. The result is not passed on.
     */
    static final class LoadTask extends AsyncTask<Void, Integer, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity bokashimaru) {
            activityRef = new WeakReference<>(bokashimaru);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer ret;
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    ret = bokashimaru.runCrop();
                } else {
                    ret = -1;
                }
            } else {
                ret = -1;
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    bokashimaru.handleCropResult();
                }
            }
        }
    }

    /**
     * Same pattern for checkReady. noteAdInactive runs whatever checkReady returned.
     */
    static final class QueryTask extends AsyncTask<Void, Integer, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        QueryTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer resultCode;
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    resultCode = bokashimaru.checkReady();
                } else {
                    resultCode = -1;
                }
            } else {
                resultCode = -1;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    bokashimaru.noteAdInactive();
                }
            }
        }
    }

    /**
     * Same pattern for runFinalize. Unlike most tasks here, the result reaches noteFinalizeEnd.
     */
    static final class ProcessTask extends AsyncTask<Void, Integer, Integer> {
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity bokashimaru) {
            activityRef = new WeakReference<>(bokashimaru);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Integer resultCode;
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    resultCode = bokashimaru.runFinalize();
                } else {
                    resultCode = -1;
                }
            } else {
                resultCode = -1;
            }
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (activityRef != null) {
                MainActivity bokashimaru = activityRef.get();
                if (bokashimaru != null) {
                    bokashimaru.noteFinalizeEnd(result);
                }
            }
        }
    }

    PuzzleSurfaceView renderer;
    private boolean firstRun = true;
    private boolean busy2 = false;
    private final ImageSizer settings2 = new ImageSizer();
    private ImageInfo popupView = null;
    private boolean dirty = false;

    int mode = 0;
    private final Transform gameState = new Transform();
    private final LayerStack layers = new LayerStack();
    private View anchorView = null;
    private final IntPair currentParams = new IntPair();
    private int activeMode = 0;

    private ImageBuffer bufferA = null;
    private ImageBuffer bufferB = null;
    private ImageBuffer bufferD = null;
    private ImageBuffer baseImage = null;

    /**
     * Renders the blur in one of two modes. Preview (full false) uses previewScale and weights
     * 0.75/0.75 and targets bufferB. Full uses fullScale and weights 1.0/0.5 and targets
     * baseImage. The result always goes to renderer layers 2 (left) and 1 (right).
     */
    private void renderBlur(boolean full, boolean reload) {
        ImageBuffer left = new ImageBuffer();
        ImageBuffer right = new ImageBuffer();
        float scale;
        ImageBuffer target;
        float weightA;
        float weightB;
        // BlurRenderer works on copies, so the source buffers are only changed where the code
        // below copies back on purpose.
        if (!full) {
            scale = settings2.previewScale;
            left.copyFrom(bufferA);
            right.copyFrom(this.bufferB);
            target = this.bufferB;
            weightA = 0.75F;
            weightB = 0.75F;
        } else {
            scale = settings2.fullScale;
            left.copyFrom(bufferD);
            right.copyFrom(baseImage);
            target = baseImage;
            weightA = 1.0F;
            weightB = 0.5F;
        }
        BlurRenderer.render(this, left, right, gameState.getLevel(), gameState, currentParams.firstValue, layers,
                resolveSlot(currentParams.firstValue, mode), target, null, scale, 1.0F, weightA, weightB,
                settings2.offset.x, settings2.offset.y, activeMode);
        ImageBuffer rightLayer;
        ImageBuffer leftLayer;
        // Preview writes the right result back into bufferB and composes baseImage into it. Full
        // composes into fresh copies, so bufferA and bufferB keep their previous contents.
        if (!full) {
            this.bufferB.copyFrom(right);
            Compositor.compose(this, baseImage, this.bufferB);
            rightLayer = right;
            leftLayer = left;
        } else {
            leftLayer = new ImageBuffer();
            rightLayer = new ImageBuffer();
            leftLayer.copyFrom(bufferA);
            rightLayer.copyFrom(this.bufferB);
            Compositor.compose(this, leftLayer, left);
            Compositor.compose(this, rightLayer, right);
        }
        Layer layer2 = this.renderer.getLayer(2);
        Layer layer1 = this.renderer.getLayer(1);
        ImageBuffer image2 = layer2.image;
        ImageBuffer image1 = layer1.image;
        // Sizes changed (or a reload was asked for): hand over new textures instead of updating in place
        if (reload || leftLayer.pixels.length != image2.pixelCount() || rightLayer.pixels.length != image1.pixelCount()) {
            this.renderer.setPieceTextureScaled(2, leftLayer, leftLayer.scale);
            this.renderer.setPieceTextureScaled(1, rightLayer, rightLayer.scale);
            // Status 1 follows a new texture and status 2 follows an in-place update of an
            // existing one.
            this.renderer.setPieceStatus(2, 1);
            this.renderer.setPieceStatus(1, 1);
            return;
        }
        this.renderer.updateLayerImage(2, leftLayer);
        this.renderer.updateLayerImage(1, rightLayer);
        this.renderer.setPieceStatus(2, 2);
        this.renderer.setPieceStatus(1, 2);
    }

    // flags: 1 = create the overlay, 2 = fade it out, 4 = remove it at once
    private void updateFadeOverlay(int flags) {
        // Bit 4 wins over the other bits: the overlay is removed and nothing is created or faded.
        if ((flags & 4) != 0) {
            ViewUtils.removeFromParent(anchorView);
            anchorView = null;
            return;
        }
        if ((flags & 1) != 0) {
            // Any previous overlay is removed first, so at most one exists. It covers the whole
            // screen and is inserted just after the renderer.
            ViewUtils.removeFromParent(anchorView);
            ViewUtils.setFrame(anchorView = new View(this), 0, 0, screenSize.x, screenSize.y);
            anchorView.setBackgroundColor(colorScheme.backgroundColor);
            ViewUtils.insertViewAfter(container, anchorView, renderer);
        }
        // Flags 1|2 (3) create the overlay and start fading it in the same call. Flag 2 alone does
        // nothing when no overlay exists.
        if (anchorView != null && (flags & 2) != 0) {
            SlideAnimation.start(200L, new SlideAnimation() {
                @Override
                public void onPrepare() {
                    // The overlay leaves the view tree here, and onFadeFinished is called from
                    // this same place.
                    ViewUtils.removeFromParent(MainActivity.this.anchorView);
                    MainActivity.this.onFadeFinished();
                }

                @Override
                public void addAnimators(List<Animator> list) {
                    addAnimator(list, MainActivity.this.anchorView, "alpha", 1.0F, 0.0F, 600);
                }
            });
        }
    }

    private void updateTileLabel(int id, float val) {
        String label = new ToolValues().formatToolText(currentParams.firstValue, layers, -1, null, id, val,
                blurRadius);
        if (label != null) {
            baseView.setTileLabel(id, label);
        }
    }

    private void onResizeDone(Integer result) {
        // Only 0 counts as success. A positive rotation selects layer mode 2 with that rotation,
        // and otherwise mode 0 with factor 1.0 is used.
        if (result.intValue() == 0) {
            this.renderer.setPieceSelected(0, true);
            this.renderer.setPieceSelected(2, false);
            if (this.gameState.rotation > 0.0F) {
                this.renderer.setPieceLayer(0, 2, this.gameState.rotation);
                this.renderer.setPieceLayer(2, 2, this.gameState.rotation);
            } else {
                this.renderer.setPieceLayer(0, 0, 1.0F);
                this.renderer.setPieceLayer(2, 0, 1.0F);
            }
            PointF piecePos = new PointF();
            this.renderer.setPieceOffset(piecePos);
            this.renderer.centerPiece(piecePos.x, piecePos.y);
            this.renderer.forceRedraw();
        } else {
            this.handleRenderError();
        }
        // Bit 2 is cleared on success and on error alike.
        this.pendingFlags2 &= ~2;
    }

    private void onImagePickFinished(boolean showError) {
        // The preview resumes only when the renderer is idle, bit 2 of errorFlags is set and bit 4
        // is clear.
        if (!renderer.isBusy()) {
            int flags = errorFlags;
            if ((flags & 2) != 0 && (flags & 4) == 0) {
                resumePreview();
            }
        }
        if (showError) {
            showAlert(getString(R.string.error), getString(R.string.msg_load_bitmap_unknown_error));
        }
        // Clears the bit that pickImage sets before it launches the picker.
        errorFlags &= ~8;
    }

    private void runWithStoragePermission(int requestCode) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED. Without the permission, the same
        // code is sent as the permission request code.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            boolean documentPicker;
            // 1002 opens the document picker, 1003 the gallery pick, 1004 saves, 1005 shares and
            // 1006 exports. Any other code does nothing even when permission is granted.
            switch (requestCode) {
                case 1002:
                    documentPicker = true;
                    break;
                case 1003:
                    documentPicker = false;
                    break;
                case 1004:
                    saveImage();
                    return;
                case 1005:
                    shareImage();
                    return;
                case 1006:
                    exportImage();
                    return;
                default:
                    return;
            }
            pickImage(documentPicker);
            return;
        }
        requestStoragePermission(requestCode);
    }

    private void notifyProgress(int id, float val) {
        String tip = new ToolValues().formatToolText(pendingParams.firstValue, frameLayers,
                EffectTables.getGradientId(pendingParams.secondValue), gradients, id, val, blurRadius);
        if (tip != null) {
            dialogView.setItemText(id,tip);
        }
    }

    private void updateSelectionMode(int mode2, int p2) {
        // Only mode 7 changes the menu. mode2 values other than 1 and 2 leave it untouched.
        if (this.mode != 7) {
            return;
        }
        if (mode2 == 1) {
            menuPanel.setItemEnabled(1,true);
        } else if (mode2 == 2) {
            int idx = gradients.indexOf(EffectTables.getGradientId(p2));
            // An unknown gradient (-1) enables item 1. The first gradient (index 0) disables it
            // and uses the hint text and accent icon. Later gradients swap those two colors and
            // leave the enabled state as it was.
            if (idx == -1) {
                menuPanel.setItemEnabled(1,true);
            } else if (idx == 0) {
                menuPanel.setItemEnabled(1,false);
                menuPanel.setTextColor(colorScheme.hintColor);
                menuPanel.setItemIcon(1, ViewUtils.filledCircle(colorScheme.accentColor));
            } else {
                menuPanel.setTextColor(colorScheme.accentColor);
                menuPanel.setItemIcon(1, ViewUtils.filledCircle(colorScheme.hintColor));
            }
        }
    }

    /**
     * A true argument asks for a document or content picker: ACTION_OPEN_DOCUMENT on API 19 and
     * up, ACTION_GET_CONTENT below that. False asks for a MediaStore ACTION_PICK. Both paths use
     * request code 1001.
     */
    private void pickImage(boolean multi) {
        Intent imageIntent;
        boolean launched = false;
        this.touchEnabled = multi;
        setControlsEnabled(false);
        if (multi) {
            if (Build.VERSION.SDK_INT < 19) {
                imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            imageIntent.setType("image/*");
        } else {
            imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        // Bit 8 marks a pick in progress until onImagePickFinished clears it.
        this.errorFlags |= 8;
        try {
            if (imageIntent.resolveActivity(this.getPackageManager()) != null) {
                this.startActivityForResult(imageIntent, 1001);
                launched = true;
            }
        } catch (Exception ignored) {}
        // Runs when no activity handles the first intent or launching it threw. It retries with
        // the document or content picker without resolving it first.
        if (!launched) {
            if (Build.VERSION.SDK_INT < 19) {
                imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
            } else {
                imageIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                imageIntent.addCategory(Intent.CATEGORY_OPENABLE);
            }
            imageIntent.setType("image/*");
            this.startActivityForResult(imageIntent, 1001);
        }
    }

    private PieceResult resolveSlot(int subMode, int key) {
        Shape direction;
        // Key 7 reads shapes from frameLayers and every other key reads from layers. This matches
        // mode 7 in updateSelectionMode.
        if (key != 7) {
            direction = layers.getShape(subMode);
        } else {
            direction = frameLayers.getShape(subMode);
        }
        return filterParams.lookup(EffectTables.getFieldKind(subMode), direction.getType());
    }

    private void requestStoragePermission(int action) {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, action);
    }

    private void showMessage(int id, float val) {
        String copy = new ToolValues().formatValueText(gameState, id, val);
        if (copy != null) {
            this.dialogView.setItemText(id, copy);
        }
    }

    private void initializeBoard(boolean swap) {
        this.setControlsEnabled(false);
        try {
            // The mode is set to 4 before the board is loaded. When loading throws, the error is
            // shown and the method returns with controls still disabled and baseView not inserted.
            this.mode = 4;
            this.detachView(this.renderer);
            this.loadSelection();
        } catch (Exception e) {
            this.showOpenError();
            return;
        }
        int idx = this.baseView.indexOfTile(this.currentParams.firstValue);
        this.baseView.selectCell(idx, false);
        this.layoutBottomBar(false, false);
        ViewUtils.insertViewAfter(this.container, this.baseView, this.renderer);
        this.animateBottomBar(false, swap);
    }

    private void changeMode(int value) {
        this.pendingParams.secondValue = value;
        this.updateSelectionMode(this.appMode, this.pendingParams.secondValue);
        this.updateToolEnabled(this.appMode, this.pendingParams.firstValue, this.pendingParams.secondValue);
        // Edit mode 1 only refreshes the preview transform, and any other edit mode rebuilds the
        // preview.
        if (this.editMode != 1) {
            this.applyPreview();
        } else {
            this.refreshPreviewTransform(true);
        }
        this.handleDialogResult(-1, false);
    }

    private void applyPendingSettings(boolean regenerate) {
        // activeMode 0 is the blur path and 1 the apply path. Other values skip clearing, history
        // and completion alike.
        int handling = this.activeMode;
        if (handling != 0) {
            if (handling == 1) {
                this.clearDrawBuffers();
            }
        } else {
            this.clearBuffers();
        }
        // Compared before the pending tiles are flushed, so the cell is reselected only when the
        // selection really changed.
        boolean selectionChanged = this.currentParams.firstValue != this.pendingParams.firstValue;
        this.currentParams.secondValue = this.pendingParams.secondValue;
        if (!regenerate) {
            this.flushPendingTiles();
            if (selectionChanged) {
                int target = this.baseView.indexOfTile(this.currentParams.firstValue);
                this.baseView.selectCell(target, false);
            }
        }
        // Regenerating records the encoded base image in history and then does the work in a
        // background task. Without regenerating, the completion callback is called directly on
        // this thread with the reloaded output bitmap.
        if (regenerate) {
            ImageBuffer base = this.loadImageWithRetry(EffectTables.getSaveLabel(6));
            new BoardCodec();
            if (this.activeMode != 0) {
                if (this.activeMode == 1) {
                    this.saveHistoryEntry(BoardCodec.encodeMask(base));
                }
            } else {
                this.saveHistoryEntry(BoardCodec.encode(base));
            }
            if (this.activeMode != 0) {
                if (this.activeMode == 1) {
                    new ApplyTask(this).execute(null, null, null);
                }
            } else {
                new PrepareTask(this).execute(null, null, null);
            }
        } else {
            this.isDirty = false;
            this.outputBitmap = this.loadImageWithRetry(EffectTables.getSaveLabel(6));
            if (this.activeMode != 0) {
                if (this.activeMode == 1) {
                    this.onApplyDone();
                }
            } else {
                this.onBlurDone();
            }
        }
    }

    private void layoutViews() {
        // The screen size has to be refreshed before layoutFrame and before the margins below,
        // which all read it.
        this.screenSize.x = this.container.getWidth();
        this.screenSize.y = this.container.getHeight();
        this.settings2.layoutFrame((float) this.screenSize.x, (float) this.screenSize.y);
        if (this.drawView != null) {
            ViewUtils.setTopMargin(this.drawView, this.getBottomOffset(this.drawView));
        }
        if (this.bottomBar2 != null) {
            ViewUtils.setTopMargin(this.bottomBar2, this.getBottomOffset(this.bottomBar2));
        }
        if (this.dialogView != null) {
            ViewUtils.setTopMargin(this.dialogView, this.getBottomOffset(this.dialogView));
        }
        if (this.baseView != null) {
            ViewUtils.setTopMargin(this.baseView,this.getBottomOffset(this.baseView));
            int w = this.screenSize.x;
            int h = this.screenSize.y;
            this.baseView.setToolPanelHeight(w);
        }
        if (this.bannerView != null) {
            ViewUtils.setTopMargin(this.bannerView,this.getBottomOffset(this.bannerView));
        }
        if (this.cropView != null) {
            ViewUtils.setTopMargin(this.cropView,this.getBottomOffset(this.cropView));
        }
        if (this.effectView != null) {
            this.effectView.layoutChildren(this.screenSize.x, this.screenSize.y);
        }
        // When adHelper exists, the preview follows the new size in the same way as in changeMode.
        if (this.adHelper != null) {
            ViewUtils.setSize(this.adHelper,this.screenSize.x, this.screenSize.y);
            if (this.editMode != 1) {
                this.applyPreview();
            } else {
                this.refreshPreviewTransform(true);
            }
        }
    }

    private void updateToolbar(int mode) {
        // Mode 1 highlights cell 0 of the second row, and mode 2 highlights cell 2 of the first
        // row. Both show the banner, while any other mode hides it and uses text colors.
        if (mode != 1) {
            if (mode != 2) {
                this.bottomBar2.updateSecondCell(2,this.colorScheme.textColor);
                this.bottomBar2.updateCell(2,this.colorScheme.textColor);
                this.bannerView.setVisibility(View.INVISIBLE);
            } else {
                this.bottomBar2.updateSecondCell(2,this.colorScheme.textColor);
                this.bottomBar2.updateCell(2,this.colorScheme.accentColor);
                this.bannerView.setVisibility(View.VISIBLE);
            }
        } else {
            this.bottomBar2.updateSecondCell(0,this.colorScheme.accentColor);
            this.bottomBar2.updateCell(2,this.colorScheme.textColor);
            this.bannerView.setVisibility(View.VISIBLE);
        }
    }

    private void redrawCanvas(boolean saveState) {
        // pageTwo goes to piece 0 at scaleLarge and outputBitmap to piece 1 at scaleMedium. When
        // neither is set, only the selection and layout are reset.
        this.pieceEleven = null;
        ImageBuffer image = this.pageTwo;
        if (image != null) {
            this.renderer.setPieceTextureScaled(0, image, this.settings2.scaleLarge);
            this.pendingFlags |= 1;
            // A new base texture also sets bit 1 of pendingFlags and records a null history entry.
            this.saveHistoryEntry((ImageBuffer) null);
        }
        image = this.outputBitmap;
        if (image != null) {
            this.renderer.setPieceTextureScaled(1,image,this.settings2.scaleMedium);
        }
        // Bit 2 of pendingFlags is set only on request, independently of bit 1.
        if (saveState) {
            this.pendingFlags |= 2;
        }
        this.renderer.setPieceSelected(0,false);
        this.renderer.setPieceSelected(2,true);
        this.applyDefaultLayer();
        this.renderer.setPieceStatus(0,1);
        this.renderer.setPieceStatus(1,1);
        this.renderer.setSecondaryLayer(1.0f);
        PointF offset = new PointF();
        this.renderer.setPieceOffset(offset);
        this.renderer.centerPiece(offset.x, offset.y);
        this.renderer.forceRedraw();
        this.clearPreviewRefs();
        this.persistState();
        if (this.isDirty) {
            this.isDirty = false;
            this.applyDeferredUpdate();
        }
        this.animateViewSwap(true,true);
    }

    private void requestConsent() {
        // adLoadCount 3 marks a consent request in flight, so repeated calls send only one.
        if (this.adLoadCount == 3) {
            return;
        }
        this.adLoadCount = 3;
        ConsentInformation.getInstance(this).requestConsentInfoUpdate(new String[]{this.getResources().getString(R.string.AdMob_pub_id)}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                int state;
                // In the EEA or at an unknown location ads are released (2), and elsewhere they
                // are set up (1).
                if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                    MainActivity.this.releaseAds();
                    state = 2;
                } else {
                    MainActivity.this.setUpAds();
                    state = 1;
                }
                adLoadCount = state;
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                MainActivity.this.releaseAds();
                // A failure resets the count to 0, so a later call can try again.
                adLoadCount = 0;
            }
        });
    }

    private void switchTool(int tool) {
        this.bufferOffset = tool;
        // Both items are reset to the text color first, so only the chosen tool ends up
        // highlighted.
        this.bottomPanel.setItemColors(1, this.colorScheme.textColor, this.colorScheme.textColor);
        this.bottomPanel.setItemColors(2, this.colorScheme.textColor, this.colorScheme.textColor);
        // activeMode 0 uses effectOne or effectTwo and activeMode 1 uses effectThree or
        // effectFour. A deferred update from hasChanges is applied only for tool 0 in activeMode
        // 1.
        if (this.activeMode != 0) {
            if (this.activeMode == 1) {
                if (tool == 0) {
                    this.bottomPanel.setItemColors(1, this.colorScheme.accentColor, this.colorScheme.accentColor);
                    this.renderer.loadBoard(this.effectThree);
                    NativeCopy.setState(0, 1);
                    this.updateBrushParams();
                    if (this.hasChanges) {
                        this.hasChanges = false;
                        this.applyDeferredUpdate();
                    }
                } else if (tool == 1) {
                    this.bottomPanel.setItemColors(2, this.colorScheme.accentColor, this.colorScheme.accentColor);
                    this.renderer.loadBoard(this.effectFour);
                    NativeCopy.setState(0, 1);
                    this.updateBrushParams();
                }
            }
        } else if (tool == 0) {
            this.bottomPanel.setItemColors(1, this.colorScheme.accentColor, this.colorScheme.accentColor);
            this.renderer.loadBoard(this.effectOne);
            NativeCopy.setState(0, 1);
            this.updateBrushParams();
        } else if (tool == 1) {
            this.bottomPanel.setItemColors(2, this.colorScheme.accentColor, this.colorScheme.accentColor);
            this.renderer.loadBoard(this.effectTwo);
            NativeCopy.setState(0, 1);
            this.updateBrushParams();
        }
        // Set for every call, including tools and modes that loaded nothing.
        this.renderer.invalidated = true;
    }

    private void toggleOverlay(final boolean view) {
        // Nothing happens without a back panel, and controls stay as they were.
        if (this.backPanel == null) {
            return;
        }
        this.setControlsEnabled(false);
        // Hiding slides the back panel out and the draw and base views in, and dismisses the panel
        // at once. Showing does the reverse and also passes the renderer to the transition.
        if (!view) {
            final View[] outViews = {this.backPanel};
            final int[] outMargins = {0};
            final View[] inViews = {this.drawView, this.baseView};
            final int[] inMargins = {2, 2};
            SlideAnimation.animateTransition(this.container, null, this.screenSize, true,
                    200L, outViews, outMargins, inViews, inMargins, new SlideAnimation() {
                        @Override
                        public void onPrepare() {
                            MainActivity.this.onOverlayHidden();
                        }
                    });
            this.dismissPanel();
        } else {
            final View[] viewsOut = {this.drawView, this.baseView};
            final int[] animIn = {2, 2};
            final View[] viewsIn = {this.backPanel};
            final int[] animOut =  {0};
            SlideAnimation.animateTransition(this.container, this.renderer, this.screenSize, true,
                    200L, viewsOut, animIn, viewsIn, animOut, new SlideAnimation() {
                        @Override
                        public void onPrepare() {
                            MainActivity.this.onOverlayShown();
                        }
                    });
        }
    }

}
