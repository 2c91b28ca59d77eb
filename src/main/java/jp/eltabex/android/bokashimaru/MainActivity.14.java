package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.ref.WeakReference;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ThumbnailCell;
import jp.eltabex.android.board2.ThumbnailImageView;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.filter.FilterContext;
import jp.eltabex.android.drawing.filter.FilterParams;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.PieceRenderer;
import jp.eltabex.android.settings.ViewFactory;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.util.ArrayUtils;
import jp.eltabex.android.util.BitFlags;
import jp.eltabex.android.util.MathUtils;

public class MainActivity extends Activity
        implements View.OnTouchListener, AppSettingView.OnSettingChangeListener,
                   PagerPanel.PagerListener,
                   PieceTrayView.Listener,
                   BlurEditorPanel.OnTabSelectedListener,
                   ThumbnailPanel.OnThumbnailClickListener,
                   BlurManagerView.Listener,
                   EditToolBar.ToolListener,
                   ButtonToolBar.ButtonListener,
                   PuzzleSurfaceView.TouchListener,
                   OverlayMenu.ItemListener,
                   CropPanel.Listener, EditorPanel.PanelListener,
                   ButtonPanel.ButtonListener,
                   ColorSwatchBar.SelectListener, ActionPanel.ActionListener,
                   ListPanel.ListListener, ChoicePair.CellClickListener,
                   TransformView.TransformListener, PieceBoard.CellClickListener {

    PuzzleSurfaceView renderer;
    private boolean firstRun = true;
    private boolean busy2 = false;
    private final Point screenSize = new Point(0, 0);
    private final AppSettings settings = new AppSettings();
    private ImageInfo popupView = null;
    private boolean dirty = false;
    private int pendingMode = 0;
    FrameLayout container = null;
    BlurEditorPanel backView = null;
    private ButtonPanel dialogOverlay = null;
    private ColorScheme colorScheme = new ColorScheme();
    /**
     * 0 and 1 choose whether currentTool follows the normal or the overpaint adjustment tool.
     */
    private int activeMode = 0;
    private int displayStyle = 1;
    private int currentTool = 0;
    private AppSettingView editorView = null;
    private int lastBackgroundColorItem = -1;
    private int lastNormalColorItem = -1;
    private int lastSelectColorItem = -1;
    /**
     * Set while the brush editor or blur manager is open and cleared after its result is applied,
     * so it is null at other times.
     */
    private BlurSettings brushModel = null;

    @Override
    /** @inheritDoc */
    public final void onValueChanged(AppSettingView aApplySettings, int aSettingsID) {
        if (aSettingsID == 1) {
            final AppSettings preferences = settings;
            final BlurSettings brush = brushModel;

            // プリファレンス設定。
            preferences.hintShow = aApplySettings.settingsState.hintShow;
            preferences.undoRecordBlur = aApplySettings.settingsState.undoRecordBlur;
            preferences.imageResolution = aApplySettings.settingsState.imageResolution;
            preferences.hintSaveSession = aApplySettings.settingsState.hintSaveSession;
            preferences.toolColorBackgroundItem = aApplySettings.settingsState.toolColorBackgroundItem;
            preferences.toolColorNormalItem = aApplySettings.settingsState.toolColorNormalItem;
            preferences.toolColorSelectItem = aApplySettings.settingsState.toolColorSelectItem;
            preferences.fullscreenHintFullscreen = aApplySettings.settingsState.fullscreenHintFullscreen;
            preferences.fullscreenKinds = aApplySettings.settingsState.fullscreenKinds;
            preferences.customize = aApplySettings.settingsState.customize;
            // ブラシ設定。
            aApplySettings.flags.copyTo(brush);
            // Both stores are written before brushModel is cleared below, since the brush save
            // goes through the field.
            this.settings.save(this, ToolTypes.getSettingLabel(0));

            this.brushModel.save(this, ToolTypes.getSettingLabel(8));
            // 選択されたブラシ効果を設定します。
            displayStyle = brushModel.blurMakeMode;
            // 作成ツールを設定します。
            if (activeMode == 0) {
                currentTool = brushModel.blurAdjustmentTool;
            } else if (activeMode == 1) {
                currentTool = brushModel.blurOverpaintAdjustmentTool;
            }
            brushModel = null;
            // カラー設定が変わった場合はテーマを反映します。
            if (lastBackgroundColorItem != preferences.toolColorBackgroundItem
                || lastNormalColorItem != preferences.toolColorNormalItem
                || lastSelectColorItem != preferences.toolColorSelectItem) {
                // ***** 画像編集パネルのカラーテーマを設定します。 *****
                new ViewFactory();
                ViewFactory.applyColors(this, preferences.toolColorBackgroundItem, preferences.toolColorNormalItem, preferences.toolColorSelectItem);
                if (backView != null) {
                    backView.applyTheme(colorScheme);
                }
            }
            // Application settings use id 1 and id 6 opens the privacy dialog; other ids are
            // ignored.
            hideBoardOverlay(true);
        } else if (aSettingsID == 6) {
            showPrivacyDialog();
        }
    }

    @Override
    /** @inheritDoc */
    public final void onTabSelected(BlurEditorPanel aHintPanel, int aHintItemIndex) {
        // The selected index is recorded before dispatch, and the panel is disabled so it takes no
        // second tap while an item is being handled.
        pendingMode = aHintPanel.selectedIndex;
        backView.setEnabled(false);
        switch (aHintItemIndex) {
            case 0:
                // フォルダーからメディアを選択。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    handlePermissionResult(1002);
                    return;
                }
                pickImage(true);
                return;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    handlePermissionResult(1003);
                    return;
                }
                pickImage(false);
                return;
            case 2: {
                // セッションメニューを表示します。
                if (dialogOverlay != null) {
                    ViewUtils.removeFromParent(dialogOverlay);
                    dialogOverlay = null;
                }

                // Title order fixes the button indexes: 0 load, 1 remove, 2 cancel.
                // onButtonClicked depends on these indexes and on tag 1 set below.
                String[] titles = new String[]{
                    getResources().getString(R.string.session_title_load),
                    getResources().getString(R.string.session_title_remove),
                    getResources().getString(R.string.cancel)
                };
                ButtonPanel aPanel = new ButtonPanel(this);
                aPanel.setTag(Integer.valueOf(1));
                // The panel starts disabled; a -3 callback in onButtonClicked enables it.
                aPanel.setEnabled(false);
                aPanel.listener = this;
                final Context ctx = aPanel.getContext();
                final int bdWidth = AppConfig.dpToPx(250.0F);
                final int btnHeight = AppConfig.dpToPx(80.0F);
                for (int i = 0; i < titles.length; i++) {
                    Button aButton = new Button(ctx);
                    aButton.setTag(Integer.valueOf(i));
                    aButton.setTextColor(-8404993);
                    aButton.setBackgroundColor(0x00000000);
                    AppConfig.getButtonTextSize();
                    aButton.setTextSize(18.0F);
                    aButton.setGravity(Gravity.CENTER);
                    aButton.setText(titles[i]);
                    aButton.setLayoutParams(new LinearLayout.LayoutParams(bdWidth, btnHeight));
                    aButton.setBackgroundColor(Color.WHITE);
                    ViewUtils.setClickListener(aButton, aPanel);
                    aButton.setLayoutParams(ViewUtils.frameParams(0, 0, bdWidth, btnHeight));
                    aPanel.buttons.add(aButton);
                    ViewUtils.addViewSafely(aPanel, aButton);
                }
                // The third button is restyled only when it exists.
                if (2 < aPanel.buttons.size()) {
                    Button btnDestroy = aPanel.buttons.get(2);
                    btnDestroy.setTextColor(-32897);
                    btnDestroy.setBackgroundColor(Color.WHITE);
                }
                aPanel.setBackgroundColor(ColorAlpha.scaleAlpha(Color.BLACK, 0.2f));
                // The overlay covers the whole container so it blocks touches on the views
                // beneath.
                ViewUtils.setMarginsAndSize(aPanel, 0, 0, ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
                aPanel.layoutButtons(ViewUtils.getEffectiveWidth(container), ViewUtils.getEffectiveHeight(container));
                ViewUtils.addViewSafely((FrameLayout) findViewById(R.id.mainBackView), aPanel);
                aPanel.animate(true);
                dialogOverlay = aPanel;
                return;
            }
            case 3: {
                // ブラシ設定画面を表示。
                if (editorView == null) {
                    findViewById(R.id.mainBackView);
                    BlurSettings aBrush = new BlurSettings();
                    aBrush.loadSettings(this, ToolTypes.getSettingLabel(8));
                    brushModel = aBrush;
                    final AppSettingView aView = new AppSettingView(this);
                    aView.applySettings(settings, brushModel);
                    aView.listener = this;
                    FrameLayout.LayoutParams aParams = new FrameLayout.LayoutParams(screenSize.x, screenSize.y);
                    aView.setLayoutParams(aParams);
                    aView.layoutForWidth(screenSize.x, screenSize.y);
                    editorView = aView;
                }
                hideBoardOverlay(false);
                return;
            }
            case 4:
                // カメラアプリからメディアを受信。
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    handlePermissionResult(1004);
                    return;
                }
                launchCamera();
                return;
            case 5: {
                // ***** マニュアルを表示します。 *****
                int aOption = 0;
                // The range check keeps the item lookup inside the list; with no valid selection
                // no guide flag is set.
                if (MathUtils.isInRange(aHintPanel.selectedIndex, aHintPanel.items.size() - 1)){
                    aOption = aHintPanel.items.get(aHintPanel.selectedIndex).usageFlags;
                }
                // ***** カスタマイズマニュアルフラグを設定します。 *****
                if ((aOption & 1) != 0) {
                    // ガイド表示フラグを設定します。
                    settings.hint001 |= 1;
                    // ガイドポップアップを表示します。
                    showAlertDialog(getString(R.string.Usage), getString(R.string.Usage_01_detail));
                } else if ((aOption & 2) != 0) {
                    // ガイド表示フラグを設定します。
                    settings.hint001 |= 2;
                    // ガイドポップアップを表示します。
                    showAlertDialog(getString(R.string.Usage), getString(R.string.Usage_02_detail));
                } else if ((aOption & 4) != 0) {
                    // ガイド表示フラグを設定します。
                    settings.hint001 |= 4;
                    // ガイドポップアップを表示します。
                    showAlertDialog(getString(R.string.Usage), getString(R.string.Usage_03_detail));
                }
                settings.save(this, ToolTypes.getSettingLabel(0));
                break;
            }
            case 6:
                showPrivacyDialog();
                break;
            default:
                break;
        }
        backView.setEnabled(true);
    }

    @Override
    /** @inheritDoc */
    public final void onBlurManagerResult(BlurManagerView aView, int aToolItemIndex) {
        // -2 means too many effects were selected and -1 means none was; only 1 applies the
        // manager state.
        if (aToolItemIndex == -2) {
            // 最大数を超えました。
            showAlertDialog(getString(R.string.error), getString(R.string.BMBlurManagerMessageMaxSelect));
        } else if (aToolItemIndex == -1) {
            // 未選択状態です。
            showAlertDialog(getString(R.string.error), getString(R.string.BMBlurManagerMessageNotSelect));
        } else if (aToolItemIndex == 1) {
            // 新しい選択肢を反映します。
            BlurSettings dst = brushModel;
            BlurSettings src = aView.state;
            dst.blurAdjustmentTool = src.blurAdjustmentTool;
            dst.blurOverpaintAdjustmentTool = src.blurOverpaintAdjustmentTool;
            dst.blurMakeMode = src.blurMakeMode;
            // The copy length is the destination array's length.
            ArrayUtils.copy(src.blurSelect, dst.blurSelect, dst.blurSelect.length);
            dst.recentBlurSelect.clear();
            dst.recentBlurSelect.addAll(src.recentBlurSelect);
            brushModel.save(this, ToolTypes.getSettingLabel(8));
            settings.save(this, ToolTypes.getSettingLabel(0));

            // 選択されたブラシ効果を設定します。
            final boolean bmChanged = (displayStyle != dst.blurMakeMode);
            displayStyle = dst.blurMakeMode;
            // 作成ツールを設定します。
            boolean opChanged = false;
            if (activeMode == 0) {
                opChanged = (currentTool != dst.blurAdjustmentTool);
                currentTool = dst.blurAdjustmentTool;
            } else if (activeMode == 1) {
                opChanged = (currentTool != dst.blurOverpaintAdjustmentTool);
                currentTool = dst.blurOverpaintAdjustmentTool;
            }

            // ***** ブラシがサポートする効果を設定します。 *****
            {
                // Element-wise array comparison. Thumbnails are rebuilt only when the selected
                // effect list differs in length or in any entry.
                boolean isSame = true;
                int[] src1 = effectSelection.effectIds;
                int[] src2 = dst.blurSelect;
                if (src1.length == src2.length) {
                    for (int i = 0; i < src1.length; i++) {
                        if (src1[i] != src2[i]) {
                            isSame = false;
                            break;
                        }
                    }
                } else {
                    isSame = false;
                }
                if (!isSame) {
                    // 名称を設定します。
                    final String[] aStrings = ToolTypes.getBlurNames(this);
                    effectSelection.setEffectIds(dst.blurSelect);
                    baseView.applySelection(effectSelection);
                    // トレーのサムネイルを作り直します。
                    PieceTrayView tray = baseView;
                    LayerStack aLayers = layers;
                    FilterParams aFilterParams = filterParams;
                    // Without a preview image the tray is left untouched and only the selection
                    // ids change.
                    if (tray.previewImage != null) {
                        tray.clearThumbnails();
                        new PieceRenderer();
                        // A single pixel buffer, working copy, layer stack and filter context are
                        // built once and shared by every thumbnail render in the loop below, so
                        // each call reuses them rather than allocating its own.
                        int[] pixels = new int[tray.previewImage.width * tray.previewImage.height];
                        ImageBuffer preview = tray.previewImage;
                        ImageBuffer work = new ImageBuffer();
                        work.copyFrom(tray.previewImage);
                        LayerStack scaledLayers = PieceRenderer.createLayers(-1, aLayers, preview.width, preview.height);
                        ThumbnailCell firstCell = tray.cells.get(0);
                        int labelWidth = tray.previewImage.width + 1;
                        // The label is one pixel wider than the preview and centered in the first
                        // cell: a 101 px cell with an 80 px preview gives width 81 and left (101 -
                        // 81) * 0.5 = 10. Every cell gets this offset, so all cells are taken to
                        // be as wide as the first.
                        int labelLeft = (int) ((ViewUtils.getEffectiveWidth(firstCell) - labelWidth) * 0.5F);
                        FilterContext filterContext = FilterContext.create();
                        int totalWidth = 0;
                        int cellIndex = 0;
                        // Cells are consumed in the same order as effectIds, so cellIndex ends at
                        // the number of effects shown.
                        for (Integer effectId : tray.effectIds) {
                            int id = effectId;
                            ThumbnailCell cell = tray.cells.get(cellIndex);
                            TextView label = cell.label;
                            label.setText(aStrings[id]);
                            ViewUtils.setLeftAndWidth(label, labelLeft, labelWidth);
                            ThumbnailImageView imageView = (ThumbnailImageView) cell.imageView;
                            if (imageView != null) {
                                Bitmap bitmap = PieceRenderer.renderThumbnail(tray.getContext(), id, preview, scaledLayers,
                                        aFilterParams, pixels, work, filterContext);
                                tray.thumbnails.add(bitmap);
                                imageView.setImageBitmap(bitmap);
                            }
                            totalWidth += ViewUtils.getEffectiveWidth(cell);
                            ViewUtils.addViewSafely(tray.tileContainer, cell);
                            cellIndex++;
                        }
                        // 使われないセルを外します。
                        for (; cellIndex < tray.cells.size(); cellIndex++) {
                            ViewUtils.removeFromParent(tray.cells.get(cellIndex));
                        }
                        // contentWidth and the container width are the sum of the widths of the
                        // cells actually placed.
                        tray.contentWidth = totalWidth;
                        ViewUtils.setWidth(tray.tileContainer, totalWidth);
                        tray.layoutCells();
                        tray.updateCells();
                    }
                }
            }

            // 表示中の効果がブラシで使えなくなった場合。
            if (!BitFlags.testBit(dst.blurSelect, currentParams.effectId)) {
                // 表示中のエフェクトを変更します。
                currentParams.effectId = ToolTypes.findSupportedId(dst.blurSelect);
                // プレビューを再作成
                showProgress(false, getString(R.string.msg_processing));
                startBackgroundWork();
                pendingFlags |= 2;
            } else if (activeMode == 1) {
                if (bmChanged) {
                    // プレビューを再作成
                    startBackgroundWork();
                }
            }
            saveSettings(dst);
            // Layer data is prepared again only when the adjustment tool actually changed.
            if (opChanged) {
                prepareLayerData();
            }
            // トレーの表示位置を更新します。
            PieceTrayView aThumbBoard = baseView;
            int selectedIndex = aThumbBoard.indexOfTile(currentParams.effectId);
            aThumbBoard.selectCell(selectedIndex, false);
            ViewUtils.scrollToView(aThumbBoard.scrollPanel, aThumbBoard.tileContainer, aThumbBoard.managerCell, false);
            // モデルを解放します。
            brushModel = null;
            slideBannerPanel(true);
        }
    }

    @Override
    /** @inheritDoc */
    public final void onItemSelected(OverlayMenu menu, int which) {
        switch (which) {
            case 1:
                showHint(menu);
                break;
            case 2:
                // Frames 1001 and 1003 end the guide and turn hints off for good. Any other frame
                // jumps to frame 1000 before the next hint is shown.
                if (this.frameIndex == 1001 || this.frameIndex == 1003) {
                    // ***** スキップしてマニュアル終了 *****
                    settings.hintShow = false;
                    settings.save(this, ToolTypes.getSettingLabel(0));
                    setOverlayView(this.renderer);
                } else {
                    this.frameIndex = 1000;
                }
                showHint(menu);
                break;
            case 3:
                // Skip is honored only on frame 1; it relabels the first button, disables the skip
                // button and continues from frame 100.
                if (this.frameIndex == 1) {
                    // ***** マニュアルスキップ機能 *****
                    TextView aNextButton = menu.button1;
                    TextView aSkipButton = menu.button3;
                    aNextButton.setText(getResources().getString(R.string.next));
                    ViewUtils.setInactive(aSkipButton, true);
                    this.frameIndex = 100;
                    showHint(menu);
                }
                break;
        }
    }

    @Override
    /** @inheritDoc */
    public final void onButtonClicked(ButtonPanel panel, int aButtonIndex) {
        // Callbacks that arrive after the overlay has been closed are ignored.
        if (dialogOverlay == null) {
            return;
        }
        switch (aButtonIndex) {
            case -3:
                panel.setEnabled(true);
                break;
            case -2: {
                // ***** アラートの選択結果を取得 *****
                final int panelType = (Integer)panel.getTag();
                final int selectIndex = panel.selectedIndex;
                // ***** アラートを閉じる。 *****
                ViewUtils.removeFromParent(dialogOverlay);
                // The listener is detached so the removed panel sends no further callbacks.
                dialogOverlay.listener = null;
                dialogOverlay = null;
                // ***** パネルに応じた操作を実行 *****
                if (panelType == 1) {
                    // On the session panel only the load button starts loading; remove and cancel
                    // just close it.
                    if (selectIndex == 0) {
                        startLoadImage();
                    }
                }
                if (backView != null) {
                    backView.setEnabled(true);
                }
                break;
            }
            default: {
                if (backView != null) {
                    backView.setEnabled(true);
                }
                final int panelType = (Integer)panel.getTag();
                if (panelType == 1) {
                    // The chosen index is stored on the panel and acted on only when the close
                    // animation reports -2.
                    panel.selectedIndex = aButtonIndex;
                    if (aButtonIndex == -1 || aButtonIndex == 0 || aButtonIndex == 2) {
                        // ***** アラートを閉じる。 *****
                        dialogOverlay.setEnabled(false);
                        dialogOverlay.animate(false);
                    } else if (aButtonIndex == 1) {
                        // ***** 削除ボタンの反応を無効化 *****
                        dialogOverlay.setEnabled(false);
                        final String msgOK = getResources().getString(R.string.session_msg_remove);
                        final String msgTitle = getResources().getString(R.string.session_msg_remove_title);
                        final String msgRemove = getResources().getString(R.string.session_title_remove);
                        showConfirmDialog(msgTitle, msgOK, msgRemove, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface inDialog, int inWhich) {
                                    deleteTempFiles();
                                    renderer.resetBoard();
                                    deleteDataFiles();
                                    // ***** UIをクリア *****
                                    if (backView != null) {
                                        backView.resetItem(activeMode);
                                    }
                                    // ***** アラートを閉じる。 *****
                                    dialogOverlay.setEnabled(false);
                                    dialogOverlay.animate(false);
                                }
                            },
                            getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface inDialog, int inWhich) {
                                    dialogOverlay.setEnabled(true);
                                }
                            });
                    }
                }
                break;
            }
        }
    }

    @Override
    /** @inheritDoc */
    public final void onCellClick(ChoicePair aChoicePair, int aCellIndex) {
        // Only clicks from the menu panel are handled. Both modes act alike: cell 0 changes the
        // display mode and cell 1 toggles the gradient mode of the current source.
        if (aChoicePair == menuPanel) {
            final int param = 1;
            if (activeMode == 0) {
                if (aCellIndex == 0) {
                    updateDisplayMode();
                } else if (aCellIndex == 1) {
                    // モードを切り替えます。
                    int aHoverValue = (gradientModes.getMode(ToolTypes.getGradientId(imageInfo.sourceId)) != 0x00000000) ? 0 : param;
                    gradientModes.setMode(aHoverValue, ToolTypes.getGradientId(imageInfo.sourceId));
                    updateSelectionMode(appMode, imageInfo.sourceId);
                    handleDialogResult(-1, false);
                }
            } else if (activeMode == 1) {
                if (aCellIndex == 0) {
                    updateDisplayMode();
                } else if (aCellIndex == 1) {
                    // モードを切り替えます。
                    int aHoverValue = (gradientModes.getMode(ToolTypes.getGradientId(imageInfo.sourceId)) != 0x00000000) ? 0 : param;
                    gradientModes.setMode(aHoverValue, ToolTypes.getGradientId(imageInfo.sourceId));
                    updateSelectionMode(appMode, imageInfo.sourceId);
                    handleDialogResult(-1, false);
                }
            }
        }
    }
    /**
     * バックグラウンドで処理を実行します。
     */
    static final class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> mWeakClass = null;
        ProcessTask(MainActivity cls) {
            mWeakClass = new WeakReference<>(cls);
        }
        @Override
        /** @inheritDoc */
        protected final Object doInBackground(Object[] args) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                // runs on a worker thread; onPostProcess then runs on the UI thread.
                return cls.runFinalize();
            }
            return -1;
        }
        @Override
        /** @inheritDoc */
        protected final void onPostExecute(Object aResult) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                cls.onPostProcess();
            }
        }
    }
    /**
     * バックグラウンドで処理を実行します。
     */
    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> mWeakClass = null;
        LoadTask(MainActivity cls) {
            mWeakClass = new WeakReference<>(cls);
        }
        @Override
        /** @inheritDoc */
        protected final Object doInBackground(Object[] args) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                return cls.runCrop();
            }
            return -1;
        }
        @Override
        /** @inheritDoc */
        protected final void onPostExecute(Object aResult) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                cls.onRedraw();
            }
        }
    }
    /**
     * 長時間操作を実行します。
     *
     */
    static final class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> mWeakClass = null;

        ApplyTask2(MainActivity cls) {
            mWeakClass = new WeakReference<>(cls);
        }

        @Override
        /** @inheritDoc */
        protected final Object doInBackground(Object[] args) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                return cls.resizeInBackground();
            }
            return -1;
        }

        @Override
        /** @inheritDoc */
        protected final void onPostExecute(Object result) {
            // The result is cast to Integer, so resizeInBackground must return an Integer; the -1
            // fallback is boxed to one.
            Integer aCode = (Integer) result;
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                cls.updateResolution(aCode);
            }
        }
    }
    /**
     * 長時間操作を実行します。
     *
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> mWeakClass = null;
        ApplyTask(MainActivity cls) {
            mWeakClass = new WeakReference<>(cls);
        }
        @Override
        /** @inheritDoc */
        protected final Object doInBackground(Object[] args) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                return cls.runApply();
            }
            return -1;
        }
        @Override
        /** @inheritDoc */
        protected final void onPostExecute(Object aResult) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                cls.onApplyDone();
            }
        }
    }
    /**
     * 長時間操作を実行します。
     *
     */
    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> mWeakClass = null;
        PrepareTask(MainActivity cls) {
            mWeakClass = new WeakReference<>(cls);
        }
        @Override
        /** @inheritDoc */
        protected final Object doInBackground(Object[] args) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                return cls.runBlur();
            }
            return -1;
        }
        @Override
        /** @inheritDoc */
        protected final void onPostExecute(Object aResult) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                cls.onBlurDone();
            }
        }
    }
    /**
     * 長時間操作を実行します。
     *
     */
    static final class QueryTask extends AsyncTask {
        private WeakReference<MainActivity> mWeakClass = null;

        QueryTask(MainActivity cls) {
            mWeakClass = new WeakReference<>(cls);
        }

        @Override
        /** @inheritDoc */
        protected final Object doInBackground(Object[] args) {
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                return cls.checkReady();
            }
            return -1;
        }

        @Override
        /** @inheritDoc */
        protected final void onPostExecute(Object result) {
            // Same cast as in ApplyTask2: checkReady must return an Integer.
            Integer aCode = (Integer) result;
            MainActivity cls = null;
            if (mWeakClass != null) {
                cls = mWeakClass.get();
            }
            if (cls != null) {
                cls.checkDisplaySize(aCode);
            }
        }
    }
}
