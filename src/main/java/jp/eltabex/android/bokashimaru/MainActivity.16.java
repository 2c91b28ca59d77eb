package jp.eltabex.android.bokashimaru;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.model.shape.ItemState;
import jp.eltabex.android.model.shape.Shape;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.model.shape.SpriteState;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.crop.SliderState;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.PreviewPairLayout;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.util.MathUtils;
import jp.eltabex.android.view.PuzzleSurfaceView;

/**
 * Single activity that receives every panel, toolbar and surface callback. Each callback picks its
 * action from integer codes together with the current mode.
 */
public class MainActivity extends Activity implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, TransformView.TransformListener, BlurManagerView.Listener, ThumbnailPanel.OnThumbnailClickListener, EditToolBar.ToolListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonToolBar.ButtonListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.ItemListener, ChoicePair.CellListener, PieceBoard.CellClickListener {
    PuzzleSurfaceView renderer;
    private boolean firstRun = true;
    private boolean dirty = false;
    private ImageInfo popupView = null;
    private boolean busy2 = false;
    /**
     * One permit, so only one holder at a time.
     */
    private final Semaphore workSemaphore = new Semaphore(1);
    private int lockFlags = 0;
    int mode = 0;
    private int nextState = 0;
    private final ShapeStyle defaultShapeStyle = null;
    FrameLayout container = null;
    ButtonPanel confirmButton = null;
    private EditorPanel cropView = null;
    private PreviewPairLayout colorPickerView = null;
    private ShapeView dragOverlay = null;
    private final SliderState paletteModel = new SliderState();
    private OverlayMenu cropMatrix = null;

    @Override
    public final void onColorSelected(int index) {
        // Options 0 and 1 disable the confirm button before starting, so a second tap cannot start
        // the same step again.
        switch (index) {
            case 1:
                confirmButton.setEnabled(false);
                proceedToNext();
                break;
            case 0:
                confirmButton.setEnabled(false);
                applyEdit(true);
                break;
            case 2:
                // Closing runs onCloseConfirmed before finish. Cancel leaves everything as it is.
                showConfirmDialog(
                        getResources().getString(R.string.title_close_app),
                        getResources().getString(R.string.preview_msg_close_app),
                        getResources().getString(R.string.close),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface _dialog, int _which) {
                                onCloseConfirmed();
                                finish();
                            }
                        },
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface _dialog, int _which) {
                            }
                        });
                break;
        }
    }

    @Override
    public final void onValueChanged(int slider, float delta) {
        switch (slider) {
            case 0:
                // delta is a percentage of the slider range, e.g. delta 50 with maxProgress 200
                // gives progress 100. The label then shows round(100 / 200 * 100) = 50%. The float
                // cast keeps the label from using integer division.
                paletteModel.setProgress(MathUtils.round((0.01F * delta) * paletteModel.maxProgress));
                cropView.setSliderValueText(MathUtils.round(((float) paletteModel.progress / paletteModel.maxProgress) * 100.0F) + "%");
                renderer.needsRedraw = true;
                updateBrushParams();
                if (!ViewUtils.isAttached(dragOverlay)) {
                    ViewUtils.insertViewAfter(container, dragOverlay, renderer);
                }
                // Centres the overlay in the container and raises it by the current offset. With a
                // container 1080 wide and an overlay 200 wide, the left margin is 540 - 100 = 440.
                float x = ViewUtils.getEffectiveWidth(container) * 0.5F;
                float y = ViewUtils.getEffectiveHeight(container) * 0.5F;
                // The overlay's layout params must be MarginLayoutParams or this cast throws.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dragOverlay.getLayoutParams();
                ViewUtils.setMargins(dragOverlay, ((int) (x - (params.width * 0.5F))), ((int) ((y - (params.height * 0.5F)) - paletteModel.offset)));
                break;
            case 2:
                // Same percentage mapping as the first slider, applied to maxOffset. The picker
                // preview follows the new offset and is attached if it is not already in the
                // container.
                paletteModel.setOffset(MathUtils.round((0.01F * delta) * paletteModel.maxOffset));
                cropView.setSliderValueText(MathUtils.round(((float) paletteModel.offset / paletteModel.maxOffset) * 100.0F) + "%");
                if (colorPickerView != null) {
                    colorPickerView.setScrollOffset(paletteModel.offset);
                    if (!ViewUtils.isAttached(colorPickerView)) {
                        ViewUtils.insertViewAfter(container, colorPickerView, renderer);
                    }
                }
                break;
        }
    }

    @Override
    public final void onToolEvent(int tool, int value) {
        // Bit 1 of lockFlags blocks every tool event.
        if ((lockFlags & 1) != 0) {
            return;
        }
        switch (tool) {
            case 1:
                // Outside mode 0 the tool only queues state 7 through requestState. In mode 0 it
                // acts directly.
                if ((mode != 0)) {
                    nextState = 7;
                    requestState();
                } else {
                    openSubMenu();
                }
                break;
            case 4:
                // In mode 3 these slider tools call requestState without setting nextState, so the
                // previously queued state is used.
                if ((mode == 3)) {
                    requestState();
                } else if (value == 0) {
                    updateSecondSlider(true, false);
                } else if (value == 10000) {
                    updateSecondSlider(false, false);
                } else {
                    updateSecondSlider(false, true);
                }
                break;
            case 0:
                // In mode 4 this tool toggles the layer panel. In any other nonzero mode it queues
                // state 4, and in mode 0 it opens the editor.
                if ((mode != 0)) {
                    if ((mode != 4)) {
                        nextState = 4;
                        requestState();
                    } else {
                        toggleLayerPanel(false, !isBusy);
                    }
                } else {
                    openEditor(true);
                }
                break;
            case 3:
                if ((mode == 3)) {
                    requestState();
                } else if (value == 0) {
                    updateFirstSlider(true, false);
                } else if (value == 10000) {
                    updateFirstSlider(false, false);
                } else {
                    updateFirstSlider(false, true);
                }
                break;
            case 2:
                // Modes 0 and 3 toggle the dialog view by whether it has a parent. Other modes
                // queue state 3.
                if ((mode != 0) && (mode != 3)) {
                    nextState = 3;
                    requestState();
                } else {
                    if ((dialogView.getParent() == null)) {
                        showDialogView();
                    } else {
                        hideDialogView();
                    }
                }
                break;
        }
    }

    @Override
    public final void onGestureStart() {
        // Every floating panel is pulled off the screen while a gesture runs. Only edit mode 1
        // also collapses the panels.
        ViewUtils.removeFromParent(bottomBar);
        ViewUtils.removeFromParent(bottomBar2);
        ViewUtils.removeFromParent(menuPanel);
        ViewUtils.removeFromParent(bannerView);
        ViewUtils.removeFromParent(baseView);
        ViewUtils.removeFromParent(backPanel);
        ViewUtils.removeFromParent(dialogView);
        if (editMode != 1) {
            return;
        }
        updatePanels(false);
    }

    @Override
    public final void onSlotSelected(int slot) {
        switch (slot) {
            case 1:
                try {
                    RectF cropRect = canvasView.frame.getCropRect();
                    RectF imageRect = canvasView.frame.getImageRect();
                    // The crop counts as changed when any one edge differs from the image bounds.
                    // A crop left exactly on the full image leaves isLoaded false.
                    popupView.isLoaded =
                            (cropRect.left != imageRect.left) ||
                                    (cropRect.top != imageRect.top) ||
                                    (cropRect.right != imageRect.right) ||
                                    (cropRect.bottom != imageRect.bottom);
                    popupView.size.set(canvasView.imageSize.x, canvasView.imageSize.y);
                    RectF bounds = popupView.bounds;
                    CropPanel cropPanel = canvasView;
                    RectF result = cropPanel.frame.getCropRect();
                    RectF boundsRect = cropPanel.frame.getImageRect();
                    // Crop edges are taken relative to the image's top-left corner in view space,
                    // then converted with the panel's imageScale. Left and right subtract the
                    // image left, top and bottom subtract the image top.
                    result.left = MathUtils.toImageScale(result.left - boundsRect.left, cropPanel.imageScale);
                    result.right = MathUtils.toImageScale(result.right - boundsRect.left, cropPanel.imageScale);
                    result.top = MathUtils.toImageScale(result.top - boundsRect.top, cropPanel.imageScale);
                    result.bottom = MathUtils.toImageScale(result.bottom - boundsRect.top, cropPanel.imageScale);
                    bounds.set(result);
                    // With resolution setting 2 only the popup's bitmap reference is dropped.
                    // Otherwise the canvas image is detached, with autoRecycle cleared first.
                    if ((appSettings.imageResolution == 2)) {
                        popupView.bitmap = null;
                    } else {
                        canvasView.autoRecycle = false;
                        canvasView.setImage((Bitmap) null);
                    }
                    releaseLoader();
                    waitAndLoad();
                } catch (Exception _e) {
                    updateOverlay(4);
                    resetAll();
                    if ((backView != null)) {
                        backView.resetItem(activeMode);
                        backView.layoutChildren(ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
                    }
                    showMessage(getString(R.string.error), getString(R.string.msg_load_trim_unknown_error));
                    showProgress(true, null);
                    releaseLoader();
                    if (popupView != null) {
                        popupView.recycle();
                        popupView = null;
                    }
                }
                break;
            case 2:
                closeCropView();
                break;
        }
    }

    @Override
    public final void onProgressChanged(int slider, float progress) {
        switch (slider) {
            case 0:
                // Same mapping and overlay placement as onValueChanged.
                paletteModel.setProgress(MathUtils.round((0.01F * progress) * paletteModel.maxProgress));
                cropView.setSliderValueText(MathUtils.round(((float) paletteModel.progress / paletteModel.maxProgress) * 100.0F) + "%");
                renderer.needsRedraw = true;
                updateBrushParams();
                if (!ViewUtils.isAttached(dragOverlay)) {
                    ViewUtils.insertViewAfter(container, dragOverlay, renderer);
                }
                float halfW = ViewUtils.getEffectiveWidth(container) * 0.5F;
                float halfH = ViewUtils.getEffectiveHeight(container) * 0.5F;
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) dragOverlay.getLayoutParams();
                ViewUtils.setMargins(dragOverlay, ((int) (halfW - (params.width * 0.5F))), ((int) ((halfH - (params.height * 0.5F)) - paletteModel.offset)));
                break;
            case 2:
                // Unlike onValueChanged, the picker preview is removed here rather than shown.
                paletteModel.setOffset(MathUtils.round((0.01F * progress) * paletteModel.maxOffset));
                cropView.setSliderValueText(MathUtils.round(((float) paletteModel.offset / paletteModel.maxOffset) * 100.0F) + "%");
                ViewUtils.removeFromParent(colorPickerView);
                break;
        }
    }

    @Override
    public final void onItemChosen(int item, int value) {
        switch (item) {
            case 3:
                refreshPreview();
                break;
            case 1:
                // Choosing item 1 stores the value as the palette mode and forces a renderer
                // redraw.
                paletteModel.setMode(value);
                renderer.needsRedraw = true;
                break;
        }
    }

    @Override
    public final void onGestureEnd() {
        // Restores the panels removed in onGestureStart. An open back panel takes priority, then
        // an opened banner or base view, and otherwise the bottom bar plus the panel for appMode 1
        // or 2.
        refreshView(anchorView);
        if ((backPanel != null)) {
            ViewUtils.insertViewAfter(container, menuPanel, anchorView);
            ViewUtils.insertViewAfter(container, backPanel, anchorView);
        } else if ((bannerView.opened || baseView.opened)) {
            ViewUtils.insertViewAfter(container, menuPanel, anchorView);
            ViewUtils.insertViewAfter(container, dialogView, anchorView);
        } else {
            ViewUtils.insertViewAfter(container, bottomBar2, anchorView);
            switch (appMode) {
                case 2:
                    ViewUtils.insertViewAfter(container, menuPanel, anchorView);
                    ViewUtils.insertViewAfter(container, bannerView, anchorView);
                    break;
                case 1:
                    ViewUtils.insertViewAfter(container, menuPanel, anchorView);
                    ViewUtils.insertViewAfter(container, baseView, anchorView);
                    break;
            }
        }
    }

    @Override
    public final void onScale(int handle, float amount) {
        if ((mode == 4)) {
            // item is null exactly when layer is null, so the equalsShape call never sees a null
            // layer.
            Shape layer = layers.getLayer(currentParams.firstValue);
            Shape item = null;
            if (layer != null) {
                item = layer.copy();
            }
            if ((item != null)) {
                showTooltip(handle, amount);
                // The layer is updated only when it still equals its copy after the tooltip is
                // shown.
                if (layer.equalsShape(item)) {
                    updateLayer(true);
                }
            }
        }
    }

    @Override
    public final void onChoose(int action, int choice) {
        if ((mode == 7)) {
            switch (action) {
                case 1:
                    switchMode(false);
                    break;
                case 2:
                    // Field kind 17 holds a SpriteState and kind 18 an ItemState. The casts depend
                    // on that pairing, and any other kind leaves rotation as a no-op.
                    switch (ToolTypes.getFieldKind(imageInfo.firstValue)) {
                        case 17:
                            SpriteState item = ((SpriteState) effectParams.getLayer(imageInfo.firstValue));
                            // Rotation steps by 90 and is passed through normalizeAngle.
                            item.progress = MathUtils.normalizeAngle(item.progress + 90);
                            baseView.setTileBitmap(baseView.indexOfTile(imageInfo.firstValue), imageInfo.firstValue, effectParams, filterParams);
                            filterStack.markDirty(imageInfo.firstValue);
                            refreshItems(false);
                            break;
                        case 18:
                            ItemState _item = ((ItemState) effectParams.getLayer(imageInfo.firstValue));
                            _item.weight = MathUtils.normalizeAngle(_item.weight + 90);
                            baseView.setTileBitmap(baseView.indexOfTile(imageInfo.firstValue), imageInfo.firstValue, effectParams, filterParams);
                            filterStack.markDirty(imageInfo.firstValue);
                            refreshItems(false);
                            break;
                    }
                    break;
                case 0:
                    // Picking the already selected index does nothing.
                    if ((imageInfo.firstValue != choice)) {
                        imageInfo.firstValue = choice;
                        layoutAndFit();
                        changeMode(imageInfo.secondValue);
                        baseView.setToolPanelHeight(effectParams.getFlag(imageInfo.firstValue));
                        baseView.indexOfTile(effectParams.getValue(imageInfo.firstValue));
                        bannerView.setFlag(effectParams.getFlag(imageInfo.firstValue));
                        bannerView.setValue(effectParams.getValue(imageInfo.firstValue));
                        refreshItems(false);
                    }
                    break;
                case 3:
                    if ((ToolTypes.getFieldKind(imageInfo.firstValue) == 17)) {
                        setPickerKind(((SpriteState) effectParams.getLayer(imageInfo.firstValue)).kind);
                        openItemKindPicker(false);
                    }
                    break;
            }
        } else if ((mode == 4)) {
            switch (action) {
                case 1:
                    break;
                case 2:
                    switch (ToolTypes.getFieldKind(currentParams.firstValue)) {
                        case 17:
                            SpriteState item = ((SpriteState) layers.getLayer(currentParams.firstValue));
                            item.progress = MathUtils.normalizeAngle(item.progress + 90);
                            // activeMode 0 only marks the layer dirty for a later redraw, while
                            // activeMode 1 redraws its tile at once.
                            switch (activeMode) {
                                case 0:
                                    filterStack.markDirty(currentParams.firstValue);
                                    break;
                                case 1:
                                    baseView.setTileBitmap(baseView.indexOfTile(currentParams.firstValue), currentParams.firstValue, layers, filterParams);
                                    break;
                            }
                            startBackgroundWork();
                            pendingFlags |= 2;
                            break;
                        case 18:
                            ItemState _item = ((ItemState) layers.getLayer(currentParams.firstValue));
                            _item.weight = MathUtils.normalizeAngle(_item.weight + 90);
                            switch (activeMode) {
                                case 0:
                                    filterStack.markDirty(currentParams.firstValue);
                                    break;
                                case 1:
                                    baseView.setTileBitmap(baseView.indexOfTile(currentParams.firstValue), currentParams.firstValue, layers, filterParams);
                                    break;
                            }
                            startBackgroundWork();
                            pendingFlags |= 2;
                            break;
                    }
                    break;
                case 0:
                    if ((currentParams.firstValue != choice)) {
                        // A pending dirty tile is redrawn for the old index before firstValue
                        // moves, so its change is not lost when the selection switches.
                        if (filterStack.isDirty(currentParams.firstValue)) {
                            baseView.setTileBitmap(baseView.indexOfTile(currentParams.firstValue), currentParams.firstValue, layers, filterParams);
                            filterStack.clearDirty(currentParams.firstValue);
                        }
                        currentParams.firstValue = choice;
                        prepareLayerData();
                        showProgress(false, getString(R.string.msg_processing));
                        updateLayer(false);
                        startBackgroundWork();
                        pendingFlags |= 2;
                    }
                    break;
                case 3:
                    if ((ToolTypes.getFieldKind(currentParams.firstValue) == 17)) {
                        setPickerKind(((SpriteState) layers.getLayer(currentParams.firstValue)).kind);
                        openLayerKindPicker(false);
                    }
                    break;
                case 4:
                    // The manager view is built only once. While dialogHolder is set, further
                    // requests are ignored.
                    if ((null == dialogHolder)) {
                        BlurSettings value = new BlurSettings();
                        value.loadSettings(this, ToolTypes.getSettingLabel(8));
                        brushModel = value;
                        BlurManagerView view = new BlurManagerView(this);
                        brushModel.bindState(view.state);
                        view.updateSelectedCount();
                        view.engine = layers;
                        view.session = filterParams;
                        view.imageInfo = baseView.currentImage;
                        view.selectTool(0);
                        view.listener = this;
                        // -1, -1 is MATCH_PARENT for both dimensions.
                        view.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                        view.resize(screenSize.x, screenSize.y);
                        dialogHolder = view;
                        showManagerView(false);
                    }
                    break;
            }
        }
    }

    @Override
    public final void onMove(int handle, float amount) {
        // Only mode 4 reacts. The header and footer added here are removed again in onClose.
        if ((mode != 4)) {
            return;
        }
        showTooltip(handle, amount);
        updateLayer(false);
        startBackgroundWork();
        pendingFlags |= 2;
        ViewUtils.addViewSafely((ViewGroup) container, (View) headerView);
        refreshView(renderer);
        ViewUtils.addViewSafely(container, footerView);
        setControlsEnabled(true);
    }

    @Override
    public final void onThumbnailClick(int kind, int action) {
        switch (action) {
            case 1:
                // Tapping a thumbnail in mode 4 or 7 opens the kind picker. Choosing a kind writes
                // it into the current SpriteState, so the selected field must be of kind 17.
                switch (mode) {
                    case 4:
                        openLayerKindPicker(true);
                        break;
                    case 7:
                        openItemKindPicker(true);
                        break;
                }
                break;
            case 0:
                switch (mode) {
                    case 4:
                        ((SpriteState) layers.getLayer(currentParams.firstValue)).kind = kind;
                        switch (activeMode) {
                            case 0:
                                filterStack.markDirty(currentParams.firstValue);
                                break;
                            case 1:
                                baseView.setTileBitmap(baseView.indexOfTile(currentParams.firstValue), currentParams.firstValue, layers, filterParams);
                                break;
                        }
                        startBackgroundWork();
                        pendingFlags |= 2;
                        break;
                    case 7:
                        ((SpriteState) effectParams.getLayer(imageInfo.firstValue)).kind = kind;
                        baseView.setTileBitmap(baseView.indexOfTile(imageInfo.firstValue), imageInfo.firstValue, effectParams, filterParams);
                        filterStack.markDirty(imageInfo.firstValue);
                        refreshItems(false);
                        break;
                }
                break;
        }
    }

    @Override
    public final boolean onMoveCommitted() {
        boolean handled = true;
        // Returns false, meaning not handled, in mode 3 or when historyIndex is 0. Otherwise the
        // piece status is set and a redraw forced.
        if ((mode != 3) && (historyIndex != 0)) {
            renderer.setPieceStatus(1, 2);
            renderer.forceRedraw();
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onClose() {
        // Undoes the view additions of onMove, and only in mode 4.
        if ((mode != 4)) {
            return;
        }
        setControlsEnabled(false);
        ViewUtils.removeFromParent(headerView);
        ViewUtils.removeFromParent(bottomBar);
        ViewUtils.removeFromParent(footerView);
    }

    @Override
    public final void onPageAction(int item, int action) {
        boolean flag = false;
        switch (action) {
            case 3:
                if ((ToolTypes.getFieldKind(imageInfo.firstValue) == 17)) {
                    setPickerKind(((SpriteState) effectParams.getLayer(imageInfo.firstValue)).kind);
                    openItemKindPicker(false);
                }
                break;
            case 0:
                // Gradient ids 0 to 2 keep the current edit mode. Any other id switches app and
                // edit mode to 2, unless edit mode is already 2.
                if ((editMode != 2)) {
                    switch (ToolTypes.getGradientId(item)) {
                        case 1:
                        case 0:
                        case 2:
                            break;
                        default:
                            appMode = 2;
                            editMode = 2;
                            applyEditMode(2);
                            break;
                    }
                }
                changeMode(item);
                layoutAndFit();
                ViewUtils.setLeftMarginAndWidth(bannerView, getBottomOffset(bannerView));
                anchorView.postUpdate(500);
                break;
            case 1:
                switchMode(false);
                break;
            case 2:
                switch (ToolTypes.getFieldKind(imageInfo.firstValue)) {
                    case 17:
                        SpriteState sprite = ((SpriteState) effectParams.getLayer(imageInfo.firstValue));
                        sprite.progress = MathUtils.normalizeAngle(sprite.progress + 90);
                        baseView.setTileBitmap(baseView.indexOfTile(imageInfo.firstValue), imageInfo.firstValue, effectParams, filterParams);
                        filterStack.markDirty(imageInfo.firstValue);
                        flag = true;
                        break;
                    case 18:
                        ItemState item1 = ((ItemState) effectParams.getLayer(imageInfo.firstValue));
                        item1.weight = MathUtils.normalizeAngle(item1.weight + 90);
                        baseView.setTileBitmap(baseView.indexOfTile(imageInfo.firstValue), imageInfo.firstValue, effectParams, filterParams);
                        filterStack.markDirty(imageInfo.firstValue);
                        flag = true;
                        break;
                }
                // The item list is refreshed only after a kind 17 or 18 rotation actually
                // happened.
                if ((flag)) {
                    refreshItems(false);
                }
                break;
        }
    }

    /**
     * Releases only when no permit is left, so calling this twice in a row adds just one permit,
     * never two.
     */
    final void releaseLoadSemaphore() {
        if (loadSemaphore.availablePermits() == 0) {
            loadSemaphore.release();
        }
    }

    /**
     * Runs doApply off the UI thread and hands back to onApplyDone. The task holds the activity
     * only weakly, so a pending task does not keep it alive. If the activity is already gone, the
     * work is skipped, -1 is returned and no callback runs.
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity param) {
            this.activityRef = new WeakReference<MainActivity>(param);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    return activity.doApply();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    activity.onApplyDone();
                }
            }
        }
    }

    /**
     * Same pattern as ApplyTask. The result is cast to Integer in onPostExecute, so doApplyPass2
     * must return an Integer; the fallback -1 autoboxes to one.
     */
    static final class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask2(MainActivity param) {
            this.activityRef = new WeakReference<MainActivity>(param);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    return activity.doApplyPass2();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer code = (Integer) result;
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    activity.onApplyPass2Done(code);
                }
            }
        }
    }

    /**
     * Weakly held like ApplyTask. onLoadDone ignores the result, and nothing runs after the
     * activity is collected.
     */
    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity param) {
            this.activityRef = new WeakReference<MainActivity>(param);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    return activity.doLoad();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    activity.onLoadDone();
                }
            }
        }
    }

    /**
     * Weakly held like ApplyTask. onPrepareDone ignores the result.
     */
    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity param) {
            this.activityRef = new WeakReference<MainActivity>(param);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    return activity.doPrepare();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    activity.onPrepareDone();
                }
            }
        }
    }

    /**
     * Weakly held like ApplyTask. onProcessDone ignores the result.
     */
    static final class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity param) {
            this.activityRef = new WeakReference<MainActivity>(param);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    return activity.doProcess();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    activity.onProcessDone();
                }
            }
        }
    }

    /**
     * Like ApplyTask2, doQuery must return an Integer, because the result is cast before it
     * reaches onQueryDone.
     */
    static final class QueryTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        QueryTask(MainActivity param) {
            this.activityRef = new WeakReference<MainActivity>(param);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    return activity.doQuery();
                }
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Integer code = (Integer) result;
            if ((this.activityRef != null)) {
                MainActivity activity = (MainActivity) this.activityRef.get();
                if ((activity != null)) {
                    activity.onQueryDone(code);
                }
            }
        }
    }
}
