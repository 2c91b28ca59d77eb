package jp.eltabex.android.bokashimaru;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.lang.ref.WeakReference;

import jp.eltabex.android.AppBuffers;
import jp.eltabex.android.AppConfig;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.EffectTables;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.ViewFactory;
import jp.eltabex.android.draw.tool.BrushTracker;
import jp.eltabex.android.draw.tool.LineTracker;
import jp.eltabex.android.draw.tool.PenTracker;
import jp.eltabex.android.draw.tool.RectTracker;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.editor.panel.PreviewPanel;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.gl.PuzzleRenderer;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.view.Sprite;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.jni.NativeCopy;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ImageItem;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.util.ArrayUtils;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.widget.EffectRenderer;
import jp.eltabex.android.crop.OverlayMenu;

public class MainActivity extends Activity
        implements View.OnTouchListener,
        AppSettingView.OnSettingChangeListener,
        PagerPanel.PagerListener,
        PieceTrayView.Listener,
        BlurEditorPanel.OnTabSelectedListener,
        ThumbnailPanel.OnThumbnailClickListener,
        BlurManagerView.Listener,
        EditToolBar.ToolListener,
        ButtonToolBar.ButtonListener,
        PuzzleSurfaceView.TouchListener,
        OverlayMenu.ItemListener,
        CropPanel.Listener,
        EditorPanel.PanelListener,
        ButtonPanel.ButtonListener,
        ColorSwatchBar.SelectListener,
        ActionPanel.ActionListener,
        ListPanel.ItemListener,
        ChoicePair.Listener,
        TransformView.TransformListener,
        PieceBoard.CellClickListener {
    PuzzleSurfaceView board;
    private AdView adView = null;
    private InterstitialAd interstitialAd = null;
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;
    private boolean faujas = true;
    private boolean pendingReload = false;
    private int mode = 2;
    private final Point screenSize = new Point(0, 0);
    private final Point displaySize = new Point();
    private final Point realDisplaySize = new Point();
    private final AppSettings settings = new AppSettings();
    private final ImageSizer settings2 = new ImageSizer();
    private EffectRenderer effectRenderer = null;
    private boolean dirty = false;
    private Uri pickedUri = null;
    ButtonToolBar bottomPanel = null;
    PieceBoard bottomBar = null;

    /**
     * Handles the result of the image picker request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Becomes true only once a picked image has been handed to trimming; the controls are then
        // left as they are instead of being re-enabled below.
        boolean transfered = false;

        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                if (data != null) {
                    // When the result carries no Intent, any URI already held in pickedUri is used
                    // instead.
                    pickedUri = data.getData();
                }
                if (pickedUri != null ) {
                    MediaScannerConnection.scanFile(this, new String[]{pickedUri.getPath()}, new String[]{"image/*"}, null);
                    startTrimming(pickedUri);
                    // Cleared after use so a later result without data cannot start trimming on
                    // the same image again.
                    pickedUri = null;
                    transfered = true;
                } else {
                    // True marks an OK result that still yielded no URI; a cancelled or failed
                    // pick passes false below.
                    handleLoadError(true);
                }
            }

        } else {
            if (requestCode == 1001)
                handleLoadError(false);

        }
        // Only runs when no trim was started and the toolbar exists; the controls are enabled
        // exactly when the board reports a ready piece.
        if (bottomPanel!=null && !transfered)
            setControlsEnabled(board.isPieceReady());
    }

    /**
     * Called to initialize the activity and associated controls.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // displaySize is the usable area and realDisplaySize the full physical one; displaySize
        // later caps the root layout height when the navigation bar shows.
        Display screen = getWindowManager().getDefaultDisplay();
        screen.getSize(displaySize);
        screen.getRealSize(realDisplaySize);

        // The layout must be inflated before any findViewById call below.
        setContentView(R.layout.activity_main);

        AppBuffers.allocate();
        AppConfig.init(this);
        EffectTables.initLabels(this);
        NativeCopy.initialize(0);
        // Keeps only the bit with value 8 and clears every other flag.
        errorFlags &= 8;

        int versionCode = AppConfig.getVersionCode(this);

        // The override applies only when saved settings exist and were written by a build older
        // than 13; fresh installs keep the defaults.
        if (settings.loadSettings(this, EffectTables.getSettingLabel(0)) ) {
            if ( settings.versionCode < 13 ) {
                settings.imageResolution = 2;
            }
        }

        // The current version code is written back so later launches compare against this build
        // instead of the stored one.
        settings.versionCode = versionCode;
        settings.saveSettings(this, EffectTables.getSettingLabel(0));

        BlurSettings settings3 = new BlurSettings();

        // Defaults are written only when nothing could be loaded, so existing blur settings are
        // never overwritten here.
        if( !settings3.loadSettings(this, EffectTables.getSettingLabel(8)) )
            settings3.saveSettings(this, EffectTables.getSettingLabel(8));

        filterStack.setSelection(settings3.blurSelect);

        editorPage = settings3.editor;
        // Only editor pages 0 and 1 choose an adjustment tool; any other value leaves
        // adjustmentTool unchanged.
        if (editorPage == 0) {
            adjustmentTool = settings3.blurAdjustmentTool;
        } else if (editorPage == 1) {
            adjustmentTool = settings3.blurOverpaintAdjustmentTool;

        }

        displayStyle = settings3.blurMakeMode;
        currentParams.index = settings3.blurIndex;

        Point point = new Point();
        Display display;
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Falls back to the activity's own WindowManager when the system service is unavailable.
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        } else {
            display = getWindowManager().getDefaultDisplay();
        }
        display.getSize(point);

        screenSize.x = point.x;
        // Reserves 50 dp at the bottom; at 3 px per dp a 1920 px tall display gives 1920 - 150 =
        // 1770 px.
        screenSize.y = point.y - AppConfig.dpToPx(50.0f);

        effectOne = new BrushTracker();
        effectTwo = new PenTracker();
        effectThree = new LineTracker();
        effectFour = new RectTracker();

        toolbarLayout = (LinearLayout) findViewById(R.id.appMainBackView);
        container = (FrameLayout) findViewById(R.id.mainView);
        bannerContainer = (LinearLayout) findViewById(R.id.adLinearLayout);

        updateBannerHeight();

        requestConsent();

        new ViewFactory();

        container.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        boolean hasLayoutChanges;

                        // Stretch the root layout while the navigation bar is hidden,
                        // otherwise keep it within the visible display height.
                        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
                            // -1 is MATCH_PARENT, so the root fills the space freed by the hidden
                            // navigation bar.
                            ViewUtils.setHeight(toolbarLayout, -1);
                        } else if (toolbarLayout.getHeight() > displaySize.y) {
                            ViewUtils.setHeight(toolbarLayout, displaySize.y);
                        }

                        // Relayout once the container has taken its new size.
                        hasLayoutChanges = new Handler(
                                Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Relayout only when the container size no longer matches
                                // screenSize, avoiding redundant passes.
                                if (screenSize.x != container.getWidth() || screenSize.y != container.getHeight()) {
                                    layoutViews();
                                }
                            }
                        }, 100);

                        // postDelayed returns false when the runnable could not be queued, so the
                        // same size check runs at once instead.
                        if (!hasLayoutChanges) {
                            if (screenSize.x != container.getWidth() || screenSize.y != container.getHeight()) {
                                layoutViews();
                            }
                        }
                    }
                }
                );

        PuzzleSurfaceView glSurfaceView = new PuzzleSurfaceView(this);
        // Frames are drawn only on request, not continuously.
        glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView.setBackgroundColor(Color.TRANSPARENT);
        glSurfaceView.listener = this;
        glSurfaceView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        int[] layers =  {0, 2, 1};
        PuzzleRenderer renderer = glSurfaceView.renderer;
        // At most three entries are copied; a layerOrder of length 2 receives {0, 2}, and in a
        // longer one entries after the third keep their values.
        int layerCount = renderer.layerOrder.length;
        int copyCount = renderer.layerOrder.length > 3 ? 3 : layerCount;
        ArrayUtils.copyInts(layers, renderer.layerOrder, copyCount);
        board = glSurfaceView;
        glSurfaceView.board = tileCache;

        Sprite texture = board.getPiece(1);
        effectOne.source = texture.image;
        // Bit 2 is cleared first so it ends up set exactly when a source image is present; the
        // same rule is repeated for each tracker.
        effectOne.flags &= ~2;
        if (effectOne.source != null)
            effectOne.flags |= 2;
        effectTwo.source = texture.image;
        effectTwo.flags &= ~2;
        if (effectTwo.source != null)
            effectTwo.flags |= 2;
        effectThree.source = texture.image;
        effectThree.overlay = cachedBitmap;
        effectThree.flags &= ~2;
        if (effectThree.source != null)
            effectThree.flags |= 2;
        effectFour.source = texture.image;
        effectFour.overlay = matrixTwo;
        effectFour.flags &= ~2;
        if (effectFour.source != null)
            effectFour.flags |= 2;

        // The surface is added only after its listener, layer order and trackers are wired.
        ViewUtils.addViewSafely(container, board);

        deleteDataFiles();

        int toolBarHeight = AppConfig.getToolBarHeight();
        int panelHeight = AppConfig.getPanelHeight();
        AppConfig.getTabHeight();
        int buttonSize = AppConfig.getButtonSize();
        AppConfig.getIconSize();
        int buttonMargin = AppConfig.getButtonMargin();

        // Uses the reduced screenSize, so the frame excludes the reserved bottom strip.
        settings2.layoutFrame((float) screenSize.x, (float) screenSize.y);

        ViewUtils.setWidth(adView, screenSize.x);

        new ViewFactory();

        final int FLAG_BG = 16;
        final int FLAG_WEEK = 28;
        final int FLAG_STAR = 24000;
        final int FLAG_ROUNDRECT = 15;
        final int FLAG_PAINT = 17;

        // Each panel below is built only if its field is still null, then positioned by
        // containBottomBar.
        if (this.bottomPanel == null) {
            int width2 = screenSize.x;

            ButtonToolBar button = new ButtonToolBar(this);
            button.listener = this;
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setLayoutParams(ViewUtils.frameParams(0, 0, width2, toolBarHeight));
            button.layoutButtons(width2, buttonMargin, buttonMargin, buttonSize);
            bottomPanel = button;
            ViewUtils.setY(button, containBottomBar(button));
        }

        if (bottomBar == null) {
            int width2 = screenSize.x;
            // Cells are square at 95% of the button size; a 120 px button gives 114 px cells.
            int width3 = (int) (buttonSize * 0.95f);

            PieceBoard surface = new PieceBoard(this);
            surface.listener = this;
            surface.setBackgroundColor(Color.TRANSPARENT);
            surface.setLayoutParams(ViewUtils.frameParams(0, 0, width2, width3));

            ShapeStyle[] styleList = new ShapeStyle[1];
            ShapeStyle week = new ShapeStyle();
            week.mode = 1;
            week.code = FLAG_WEEK;
            week.sizeRatio = 0.725f;
            week.strokeColor = Color.WHITE;
            week.fillColor = week.strokeColor;
            week.strokeWidth = AppConfig.getStrokeWidth();
            week.rotation = 0.0f;
            week.offsetX = 1.0f;
            week.style = 2;
            styleList[0] = week;
            // A single item with no label.
            surface.setItems(styleList, new String[]{null}, width3, width3, 0, 0);
            surface.setColors(ViewUtils.colorPair(AppConfig.getAccentColor(), AppConfig.getBackgroundColor()));
            bottomBar = surface;
            ViewUtils.setY(surface, containBottomBar(surface));
        }

        if (editToolBar == null) {
            int width2 = screenSize.x;

            EditToolBar draw = new EditToolBar(this);
            draw.listener = this;
            draw.setBackgroundColor(Color.TRANSPARENT);
            draw.setLayoutParams(ViewUtils.frameParams(0, 0, width2, toolBarHeight));
            draw.layoutButtons(width2, buttonMargin, buttonMargin, buttonSize);
            editToolBar = draw;
            draw.setOnTouchListener(this);
            ButtonToolBar toolBar = this.bottomPanel;
            ViewUtils.setY(toolBar, containBottomBar(toolBar));
        }

        if (this.centerPanel == null) {
            int width2 = screenSize.x;

            ListPanel view = new ListPanel(this);
            view.listener = this;
            view.setStyle(AppConfig.getThemeStyle());
            String close = getString(R.string.close);
            view.button.setText(close);
            view.setLayoutParams(ViewUtils.frameParams(0, 0, width2, panelHeight));
            view.setItemWidth(width2);
            this.centerPanel = view;
            view.setOnTouchListener(this);
            ListPanel panel = this.centerPanel;
            ViewUtils.setY(panel, containBottomBar(panel));
        }

        // Takes the shorter side so the scheme scales the same in either orientation.
        colorScheme.applyScreenSize((float) Math.min(screenSize.x, screenSize.y));

        if (this.baseView == null) {
            // Tray height stacks one button row, one slider and one label.
            int toolsHeight = AppConfig.getButtonSize() + AppConfig.getSliderHeight() + AppConfig.getLabelHeight();
            int widthPixels = screenSize.x;

            PieceTrayView pod = new PieceTrayView(this);
            pod.listener = this;
            pod.setBackgroundColor(AppConfig.getBackgroundColor());
            pod.applyColors(AppConfig.getThemeStyle(), AppConfig.getThemeAccentStyle());
            pod.setLayoutParams(ViewUtils.frameParams(0, 0, widthPixels, toolsHeight));
            baseView = pod;
            pod.applyPieceFilter(filterStack);
            PieceTrayView cart = this.baseView;
            ViewUtils.setY(cart, containBottomBar(cart));
        }

        if (this.contentView == null) {
            // Pager height is one label plus one button row.
            PagerPanel pager = ViewFactory.createPageView(this, screenSize.x,
                    AppConfig.getLabelHeight() + AppConfig.getButtonSize());
            this.contentView = pager;
            ViewUtils.setY(pager, containBottomBar(pager));
        }

        if (this.bottomBar2 == null) {
            int width2 = screenSize.x;

            PieceBoard surface = new PieceBoard(this);
            surface.listener = this;
            surface.setBackgroundColor(AppConfig.getBackgroundColor());
            surface.setLayoutParams(ViewUtils.frameParams(0, 0, width2, panelHeight));

            int lineWidth = AppConfig.getStrokeWidth();
            // The four arrays are parallel: style, label and cell width at the same index describe
            // one cell.
            ShapeStyle[] styleList = new ShapeStyle[4];
            String[] labelList = new String[4];
            int[] size4List = new int[4];

            ShapeStyle circle = new ShapeStyle();
            circle.mode = 1;
            circle.code = FLAG_BG;
            circle.sizeRatio = 0.65f;
            circle.strokeColor = -32897;
            circle.fillColor = circle.strokeColor;
            float line = lineWidth;
            circle.strokeWidth = line;
            circle.rotation = 0.0f;
            circle.offsetX = 0.5f;
            circle.style = 2;
            styleList[0] = circle;
            labelList[0] = null;
            size4List[0] = buttonSize;

            ShapeStyle star = new ShapeStyle();
            star.mode = 0;
            star.code = FLAG_STAR;
            star.sizeRatio = 0.85f;
            star.strokeColor = Color.WHITE;
            star.fillColor = star.strokeColor;
            star.strokeWidth = line;
            star.rotation = 180.0f;
            star.offsetX = 0.5f;
            star.style = 2;
            styleList[1] = star;
            labelList[1] = getString(R.string.tool_blur_detail_blur);
            // The two labelled cells are 1.75 times a button wide, e.g. 120 px gives 210 px;
            // wideSize is reused for the gradation cell.
            int wideSize = size4List[1] = (int) (buttonSize * 1.75f);

            ShapeStyle paint = new ShapeStyle();
            paint.mode = 1;
            paint.code = FLAG_PAINT;
            paint.sizeRatio = 0.85f;
            paint.strokeColor = Color.WHITE;
            paint.fillColor = paint.strokeColor;
            // This cell alone uses a fixed 4 dp stroke instead of the shared line width.
            paint.strokeWidth = AppConfig.dpToPx(4.0f);
            paint.rotation = 0.0f;
            paint.offsetX = 0.5f;
            paint.style = 0;
            styleList[2] = paint;
            labelList[2] = getString(R.string.tool_blur_detail_gradation);
            size4List[2] = wideSize;

            ShapeStyle round_rect = new ShapeStyle();
            round_rect.mode = 1;
            round_rect.code = FLAG_ROUNDRECT;
            round_rect.sizeRatio = 0.65f;
            round_rect.strokeColor = -16745729;
            round_rect.fillColor = round_rect.strokeColor;
            round_rect.strokeWidth = line;
            round_rect.rotation = 0.0f;
            round_rect.offsetX = 0.5f;
            round_rect.style = 2;
            styleList[3] = round_rect;
            labelList[3] = null;
            size4List[3] = buttonSize;

            surface.setItemsWithSizes(styleList, labelList, size4List, AppConfig.getItemSpacing(), 0, 0);
            surface.layoutCells(width2, buttonMargin, buttonMargin, buttonSize);
            this.bottomBar2 = surface;
            surface.setOnTouchListener(this);
            PieceBoard colors = this.bottomBar2;
            ViewUtils.setY(colors, containBottomBar(colors));
        }

        if (this.menuPanel == null) {
            int width2 = screenSize.x;

            ChoicePair text = new ChoicePair(this);
            text.listener = this;
            text.setBackgroundColor(Color.TRANSPARENT);
            text.setLayoutParams(ViewUtils.frameParams(0, 0, width2, buttonSize));

            ImageItem[] items = new ImageItem[2];
            int[] dimension = new int[2];

            ImageItem face = new ImageItem();
            face.bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.reset);
            items[0] = face;
            dimension[0] = buttonSize;

            ImageItem faceColor = new ImageItem();
            faceColor.mode = 0;
            faceColor.code = FLAG_STAR;
            faceColor.sizeRatio = 0.85f;
            faceColor.strokeColor = Color.WHITE;
            faceColor.fillColor = faceColor.strokeColor;
            faceColor.strokeWidth = AppConfig.getStrokeWidth();
            faceColor.rotation = 180.0f;
            faceColor.offsetX = 0.5f;
            faceColor.style = 0;
            items[1] = faceColor;

            String[] labels = {null, null};
            dimension[1] = buttonSize;
            // Items sit in cells of 95% of the button size, matching the single-item board above.
            text.populate(items, labels, dimension, (int) (buttonSize * 0.95f));
            this.menuPanel = text;
            // The reset item's initial state is taken from resetState.
            text.setItemState(0, ViewUtils.toItemState(resetState.value));
            ChoicePair pair = this.menuPanel;
            ViewUtils.setY(pair, containBottomBar(pair));
        }

        if (this.dragOverlay == null) {
            ShapeView view = new ShapeView(this);
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setShape(new ShapeStyle());
            // Starts with zero size; it stays invisible until given real bounds.
            view.setLayoutParams(ViewUtils.frameParams(0, 0, 0, 0));
            view.setColorAndInvalidate(-12583105, false);
            dragOverlay = view;
        }

        if (this.popupView == null) {
            int size3 = AppConfig.getDialogSize();
            // Centers the square dialog; a 1080 x 1770 area with a 600 px dialog gives left 240
            // and top 585.
            int left = (int) ((screenSize.x - size3) * 0.5f);
            int top = (int) ((screenSize.y - size3) * 0.5f);
            int backgroundColor = AppConfig.getBackgroundColor();

            PreviewPanel fr = new PreviewPanel(this);
            fr.setBackgroundColor(backgroundColor);
            fr.applyTheme(AppConfig.getThemeStyle());
            fr.layoutChildren(size3, size3);
            fr.setLayoutParams(ViewUtils.frameParams(left, top, size3, size3));
            this.popupView = fr;

            ShapeStyle motion = new ShapeStyle(0, 26000, 0.8f, Color.WHITE, 0,
                    AppConfig.getStrokeWidth(), 0.0f, 0.0f, 0.0f, 2);
            this.popupView.setShapeStyle(motion);
            this.popupView.setPalette(colorScheme.palette);
            this.popupView.applyTheme(AppConfig.getThemeStyle());
            PreviewPanel panel = this.popupView;
            ViewUtils.setY(panel, containBottomBar(panel));
        }

        switchTool(bufferOffset);

        setActiveMode(editorPage, true);

        // Controls stay disabled until an image has been loaded into the board.
        setControlsEnabled(false);

        ViewFactory.applyColors(this, settings.toolColorBackgroundItem, settings.toolColorNormalItem, settings.toolColorSelectItem);

        Uri outputUri = null;

        // Any failure while reading EXTRA_STREAM leaves outputUri null rather than aborting
        // creation.
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null) {
                Object streamExtra = intent.getExtras().get(Intent.EXTRA_STREAM);
                if (streamExtra != null) {
                    // The extra is converted through its string form, so both Uri and String
                    // extras are accepted.
                    outputUri = Uri.parse(streamExtra.toString());
                }
            }

        } catch (Exception e) {
            outputUri = null;
        }
        this.outputUri = outputUri;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs the finishing work in the background and reports back while the activity is alive.
     */
    static final class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> weakActHolder = null;

        ProcessTask(MainActivity activity) {
            weakActHolder = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a worker thread, so runFinalize must not touch views.
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                return activity.runFinalize();
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, where onFinalizeDone may update the UI.
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                activity.onFinalizeDone();
        }
    }

    /**
     * Runs runCrop off the main thread and calls onCropDone afterwards, both only while the
     * activity is still reachable.
     */
    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> weakActHolder = null;

        LoadTask(MainActivity activity) {
            weakActHolder = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                return activity.runCrop();
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                activity.onCropDone();
        }
    }

    /**
     * Runs resizeInBackground off the main thread and passes its integer status to onResizeDone.
     */
    static final class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> weakActHolder = null;

        ApplyTask2(MainActivity activity) {
            weakActHolder = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                return activity.resizeInBackground();
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result must be an Integer; the -1 returned when the activity is gone autoboxes
            // to one, so the cast holds on that path too.
            Integer status = (Integer) result;
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                activity.onResizeDone(status);
        }
    }

    /**
     * Runs runApply off the main thread and calls onApplyDone afterwards, both only while the
     * activity is still reachable.
     */
    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> weakActHolder = null;

        ApplyTask(MainActivity activity) {
            weakActHolder = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                return activity.runApply();
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                activity.onApplyDone();
        }
    }

    /**
     * Runs runBlur off the main thread and calls onBlurDone afterwards, both only while the
     * activity is still reachable.
     */
    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> weakActHolder = null;

        PrepareTask(MainActivity activity) {
            weakActHolder = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                return activity.runBlur();
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                activity.onBlurDone();
        }
    }

    /**
     * Runs checkReady off the main thread and passes its integer status to onReadyChecked.
     */
    static final class QueryTask extends AsyncTask {
        private WeakReference<MainActivity> weakActHolder = null;

        QueryTask(MainActivity activity) {
            weakActHolder = new WeakReference<MainActivity>(activity);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                return activity.checkReady();
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // As in ApplyTask2, checkReady must return an Integer for this cast to hold.
            Integer status = (Integer) result;
            MainActivity activity;
            if (weakActHolder != null && (activity = weakActHolder.get()) != null)
                activity.onReadyChecked(status);
        }
    }

}
