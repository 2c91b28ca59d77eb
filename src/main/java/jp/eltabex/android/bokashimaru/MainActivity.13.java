package jp.eltabex.android.bokashimaru;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;

import androidx.appcompat.app.AlertDialog;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.CropState;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.FileHistory;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ColorAlpha;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.drawing.effect.EffectItem;
import jp.eltabex.android.drawing.effect.EffectParams;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BlurSettings;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.PieceAnimation;
import jp.eltabex.android.settings.SaveStore;
import jp.eltabex.android.settings.ToolValues;
import jp.eltabex.android.settings.ViewFactory;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.util.BitFlags;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.MathUtils;
import jp.eltabex.android.util.TimestampUtils;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorScheme;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.DrawGuardView;
import jp.eltabex.android.board2.LabeledIconLayout;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.ShapeView;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;

public class MainActivity extends Activity
implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener,
        PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.ItemListener, ChoicePair.Listener, TransformView.TransformListener, PieceBoard.CellClickListener {
    PuzzleSurfaceView renderer;
    private boolean firstRun=true;
    private boolean busy=false;
    private final AppSettings settings=new AppSettings();
    private CropState cropState=null;
    private int pendingFlags2=0;
    private boolean dirty=false;
    private boolean isDirty=false;
    private int pendingFlags=0;
    private final FileHistory commandQueue=new FileHistory();
    private Timer timer=null;
    private final EffectParams defaultEffect=null;
    FrameLayout container=null;
    ButtonToolBar bottomPanel=null;
    EditToolBar drawView=null;
    PieceBoard bottomBar=null;
    BlurEditorPanel backView=null;
    private ColorScheme colorScheme=new ColorScheme();
    private int activeMode=0;

    /**
     * Runs runFinalize off the main thread and calls onFinalizeDone afterwards. The activity is
     * held only through a WeakReference, so a pending task does not keep a destroyed activity
     * alive. If the activity is already gone, the task yields -1 and skips the callback.
     */
    static final class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> r;

        ProcessTask(MainActivity mainActivity) {
            super();
            r = null;
            r = new WeakReference<MainActivity>(mainActivity);
        }

        /**
         * Integer -1 is the result when there is no activity left to do the work.
         */
        protected final Object doInBackground(Object aobj[]) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    return mainActivity.runFinalize();
            }
            return Integer.valueOf(-1);
        }

        protected final void onPostExecute(Object obj) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    mainActivity.onFinalizeDone();
            }
        }
    }

    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> r;

        LoadTask(MainActivity mainActivity) {
            super();
            r = null;
            r = new WeakReference<MainActivity>(mainActivity);
        }

        protected final Object doInBackground(Object aobj[]) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    return mainActivity.runCrop();
            }
            return Integer.valueOf(-1);
        }

        protected final void onPostExecute(Object obj) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    mainActivity.onCropDone();
            }
        }
    }

    /**
     * Runs resizeInBackground and hands its result to onResizeDone. onPostExecute casts the result
     * to Integer, so resizeInBackground must return an Integer or null.
     */
    static final class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> r;

        ApplyTask2(MainActivity mainActivity) {
            super();
            r = null;
            r = new WeakReference<MainActivity>(mainActivity);
        }

        protected final Object doInBackground(Object aobj[]) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    return mainActivity.resizeInBackground();
            }
            return Integer.valueOf(-1);
        }

        protected final void onPostExecute(Object obj) {
            // A ClassCastException is thrown here if the background result is not an Integer. The
            // -1 fallback always passes this cast.
            Integer integer = (Integer)obj;
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    mainActivity.onResizeDone(integer);
            }
        }
    }

    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> r;

        ApplyTask(MainActivity mainActivity) {
            super();
            r = null;
            r = new WeakReference<MainActivity>(mainActivity);
        }

        protected final Object doInBackground(Object aobj[]) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    return mainActivity.runApply();
            }
            return Integer.valueOf(-1);
        }

        protected final void onPostExecute(Object obj) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    mainActivity.onApplyDone();
            }
        }
    }

    static final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> r;

        PrepareTask(MainActivity mainActivity) {
            super();
            r = null;
            r = new WeakReference<MainActivity>(mainActivity);
        }

        protected final Object doInBackground(Object aobj[]) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    return mainActivity.runBlur();
            }
            return Integer.valueOf(-1);
        }

        protected final void onPostExecute(Object obj) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    mainActivity.onBlurDone();
            }
        }
    }

    /**
     * Runs checkReady and hands its result to onReadyChecked. As with ApplyTask2, the result must
     * be an Integer.
     */
    static final class QueryTask extends AsyncTask {
        private WeakReference<MainActivity> r;

        QueryTask(MainActivity mainActivity) {
            super();
            r = null;
            r = new WeakReference<MainActivity>(mainActivity);
        }

        protected final Object doInBackground(Object aobj[]) {
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    return mainActivity.checkReady();
            }
            return Integer.valueOf(-1);
        }

        protected final void onPostExecute(Object obj) {
            Integer integer = (Integer)obj;
            if (r != null) {
                MainActivity mainActivity = r.get();
                if (mainActivity != null)
                    mainActivity.onReadyChecked(integer);
            }
        }
    }

    /**
     * Offers a shortcut to this app's system settings page so the user can grant permissions
     * there. Cancel only closes the dialog.
     */
    private void showPermissionDialog() {
        AlertDialog permissionDialog = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle).
                setTitle(getString(R.string.title_permissions_setting)).
                setMessage(getString(R.string.msg_permissions_setting)).
                setPositiveButton(getString(R.string.button_setting), new DialogInterface.OnClickListener() {
            
            public final void onClick(DialogInterface dialoginterface, int i)
            {
                // open this app's page in the system settings
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }).
                setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialoginterface, int i)
            {
            }
        }).show();

        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. AlertDialog only has
        // these buttons after show(), so this lookup must stay after the builder chain.
        final Button positiveButton = permissionDialog.getButton(-1);
        positiveButton.setSoundEffectsEnabled(false);
        
        final Button cancelButton = permissionDialog.getButton(-2);
        cancelButton.setSoundEffectsEnabled(false);
    }

    /**
     * Defers onDelayedStart by 200 ms on the main looper. postDelayed returns false when the
     * looper is quitting, and then only the progress indicator is shown.
     */
    private void delayedStart()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        if(!handler.postDelayed(new Runnable() {

            public void run() {
                onDelayedStart();
            }
        }, 200L))
        {
            showProgress(true,null);
        }
    }

    /**
     * Builds the canvas view once; later calls skip straight to detaching the tool bars. The saved
     * game is loaded before the view is created because its result is passed in as hasSave.
     */
    private void initGameView()
    {
        if(backView==null) {
            renderer.resetBoard();
            setControlsEnabled(false);

            ViewFactory vf = new ViewFactory();
            boolean hasSave = loadSavedGame();
            backView = vf.createCanvasView(this, settings, colorScheme,
                    ViewUtils.getEffectiveWidth(container),
                    ViewUtils.getEffectiveHeight(container),
                    activeMode, hasSave);

            ViewUtils.addViewSafely((ViewGroup) container, backView);

            // For a non-zero mode the tab is selected 10 ms later, after the view has been added.
            // If the post is refused, the tab is selected at once so a tab is still chosen.
            if (activeMode != 0) {
                Handler handler = new Handler(Looper.getMainLooper());
                if (!handler.postDelayed(new Runnable() {
                    public void run() {
                        backView.selectTab(activeMode, true, false);
                    }
                }, 10)) {
                    backView.selectTab(activeMode, true, false);
                }
            } else {
                backView.selectTab(activeMode, true, false);
            }
        }

        // The bottom bars and the edit tool bar are detached on every call, including when the
        // canvas already existed.
        ViewUtils.removeFromParent(bottomPanel);
        ViewUtils.removeFromParent(bottomBar);
        ViewUtils.removeFromParent(drawView);
    }

    /**
     * Syncs the undo and redo buttons with the history counts. The timer is cancelled and cleared
     * as soon as either count is zero.
     */
    private void updateTimerState()
    {
        if(commandQueue.undoCount>0){
            drawView.setUndoEnabled(true);
        }else{
            drawView.setUndoEnabled(false);
            if(timer!=null){
                timer.cancel();
                timer=null;
            }

        }

        if(commandQueue.redoCount>0){
            drawView.setRedoEnabled(true);
        }else{
            drawView.setRedoEnabled(false);
            if(timer!=null){
                timer.cancel();
                timer=null;
            }

        }
    }

    /**
     * Flag bit 1 means piece 0 changed and bit 2 means piece 1 changed; only flagged images are
     * written. The flags are cleared after the state save, so both images are skipped next time
     * unless set again. The settings are written last, carrying the current timestamp.
     */
    private void persistState()
    {
        if((pendingFlags&1)!=0) {
            ImageBuffer buf = renderer.getPiece(0).buffer;
            BitmapUtils.saveEntry(
                    this,
                    ToolTypes.imageKey(5),
                    buf
            );
        }

        if((pendingFlags&2)!=0) {
            ImageBuffer buf = renderer.getPiece(1).buffer;
            BitmapUtils.saveEntry(
                    this,
                    ToolTypes.imageKey(6),
                    buf
            );
        }

        SaveStore.saveState(this, ToolTypes.dataKey(3),
                settings2, currentParams, bitmapCache, layers, boardState, commandQueue);
        pendingFlags=0;

        SaveStore.saveSummary(this, ToolTypes.dataKey(1), paletteModel);
        storeBlurSettings((BlurSettings)null);

        TimestampUtils ts=new TimestampUtils();
        settings.sessionDateTime=ts.buildTimestampParts(this);
        settings.saveSettings(this, ToolTypes.dataKey(0));
    }

    /**
     * The history files have to be opened before loadAndVerify, because it receives commandQueue.
     * Any exception counts as a failed load. On failure everything is reset, so the caller gets
     * false together with a clean state.
     */
    private boolean loadSavedGame()
    {
        commandQueue.open(AppConfig.getFilesPath(this)
                .getAbsolutePath(), ToolTypes.dataKey(6), ToolTypes.dataKey(7));
        boolean ok;

        try {
            ok=SaveStore.loadAndVerify(this, ToolTypes.dataKey(3),
                    (ImageBuffer)null, (ImageBuffer)null,
                    settings2, currentParams, bitmapCache,
                    layers, boardState, commandQueue);
            if(ok) {
                // The history is reset only after a successful restore.
                ok=commandQueue.restore();
                if(ok)
                    commandQueue.reset();
            }
        } catch (Exception ex) {
            ok=false;
        }

        if(!ok) {
            resetAll();
        }

        return ok;
    }

    /**
     * Loads both piece images along with the saved state. computeLayout runs first so the derived
     * parameters exist before loading. Modes other than 0 and 1 load no preview.
     */
    private boolean loadPieces()
    {
        ImageBuffer buf=new ImageBuffer();
        ImageBuffer buf2=new ImageBuffer();
        commandQueue.open(AppConfig.getFilesPath(this)
                .getAbsolutePath(), ToolTypes.dataKey(6), ToolTypes.dataKey(7));
        computeLayout();
        boolean ok=SaveStore.loadAndVerify(this, ToolTypes.dataKey(3), buf, buf2,
                settings2, currentParams, bitmapCache, layers, boardState, commandQueue);
        if(ok) {
            if(activeMode!=0) {
                if(activeMode==1) {
                    updatePreview(buf, buf2);
                    // Example: a saved 1000x750 buffer with an image size of 2000x1500 is resized
                    // into a new 2000x1500 buffer with 4 channels. Matching sizes are used
                    // unchanged.
                    if(buf.width!=settings2.imageSize.x || buf.height!=settings2.imageSize.y)
                    {
                        // bring the saved image to the current image size
                        ImageBuffer buf3=new ImageBuffer();
                        buf3.allocate(settings2.imageSize.x, settings2.imageSize.y,4);
                        RenderScriptBlur.resizeBuffer(this, buf3, buf);
                        buf=buf3;
                    }

                    applyTransform(buf, buf2);
                }
            }else{
                updatePreview(buf,buf2);
            }

            setPreviewImage((ImageBuffer)null);
            ok=commandQueue.restore();
        }

        if(ok) {
            // A positive blend level selects layer mode 2 at that level. Otherwise mode 0 is used
            // at full strength.
            if(bitmapCache.blendLevel>0.0f)
                renderer.setPieceLayer(0, 2, bitmapCache.blendLevel);
            else
                renderer.setPieceLayer(0, 0,1.0f);

            startDecodeTask();
            startBackgroundWork();
        }

        return ok;
    }

    /**
     * If no blur settings are stored yet, the defaults are written so later loads find them. A
     * stored blur index whose bit is not set in blurSelect is replaced by a supported id.
     */
    private void computeLayout()
    {
        PieceAnimation pa=new PieceAnimation();

        BlurSettings bs=new BlurSettings();
        if(!bs.loadSettings(this, ToolTypes.dataKey(8)))
            bs.saveSettings(this, ToolTypes.dataKey(8));
        currentParams.effectId=bs.blurIndex;
        if(BitFlags.testBit(bs.blurSelect, currentParams.effectId)==false){
            currentParams.effectId=ToolTypes.findSupportedId(bs.blurSelect);
        }

        currentParams.effectOption=0;
        int width=settings2.imageSize.x;
        int height=settings2.imageSize.y;
        int samp= settings2.sampleSize;

        // d0 is the image diagonal. For a 3000x4000 image it is 5000, which gives blurRadius 2000.
        float d0=(float)MathUtils.distance(0.0f, 0.0f, width, height);
        int dx=Math.max(settings2.screenSize.x, settings2.screenSize.y);
        int dy=Math.max(settings2.canvasSize.x, settings2.canvasSize.y);
        blurRadius=d0/2.5f;
        pa.layoutPieces(sliderThree, width, height, blurRadius);
        sliderThree.copyFrom(boardState);
        layers.copyFrom(settingsC);
        pa.updateAnimation(settingsC, width, height, dy, d0, samp, activeMode);
        settingsC.copyFrom(layers);
        pa.resetParams(bitmapCache);

        // Example: baseLength 2500 with d0 5000 gives 0.5. Results above 1 or at or below 0 fall
        // back to 1, so the scale always stays in (0, 1].
        defaultScale=MathUtils.safeDivide(settings2.baseLength, d0);
        if(defaultScale>1.0f || defaultScale<=0.0f)
            defaultScale=1.0f;
    }

    /**
     * Waits 100 ms, clears bit 0 of busyCount and restarts the background work. An interrupt only
     * shortens the wait.
     */
    protected final Integer delayRefresh()
    {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {}

        busyCount=busyCount&~0x1;
        startBackgroundWork();
        return 0;
    }

    @Override
    public final void onActionClicked(int i)
    {
        if(i==0) {
            this.refreshPreview();
        } else if(i==1) {
            // dirty2 stays set while the reload runs, so repeated taps start only one ReloadTask.
            if (!dirty2) {
                dirty2=true;
                showProgress(false, getString(R.string.msg_saving));
                new ReloadTask(this).execute(new Void[]{null, null, null});
            }
        }
    }

    /**
     * Mode 3 marks the value as user-changed. Mode 7 works only when the current effect item
     * exists, and compares it with a snapshot.
     */
    @Override
    public final void onItemChanged(int i, float f) {
        switch(mode)
        {
            case 3:
                showMessage(i, f);
                dirty=true;
                scheduleRefresh(i);
                break;
            case 7:
                EffectItem info2=effectParams.find(imageInfo.effectIndex);
                EffectItem shape=null;
                if(info2!=null)
                    shape=info2.snapshot();
                if(shape!=null) {
                    notifyProgress(i, f);
                    new ToolValues();
                    if(ToolValues.isValidOption(ToolTypes.getGradientId(imageInfo.typeIndex),i)) {
                        // The mode is switched only when the item still matches its snapshot.
                        // Options that are not valid for the gradient go to handleDialogResult
                        // instead.
                        if(info2.matches(shape)){
                            switchMode(true);
                        }
                    }else{
                        handleDialogResult(i, true);
                    }
                }
        	
        	break;
            default:
                break;
        }
    }

    @Override
    public final void onItemSelected(int i, int j)
    {
        float f=0.0f;
        // j == -1 means nothing was selected; in mode 7 that animates the panel open.
        if(j!=-1){
            switch(mode)
            {
                case 3:
                    new ToolValues();
                    // Selecting an item in mode 3 restores its default percent and clears the
                    // changed mark.
                    f=ToolValues.defaultPercent(i);
                    dialogView.setItemValue(i, f);
                    showMessage(i, f);
                    dirty=false;
                    scheduleRefresh(i);
                    break;
                case 7:
                    new ToolValues();
                    f=ToolValues.computeDisplayValue(effectParams, imageInfo.effectIndex, ToolTypes.getGradientId(imageInfo.typeIndex), i);
                    dialogView.setItemValue(i, f);
                    notifyProgress(i, f);
                    new ToolValues();
                    if(ToolValues.isValidOption(ToolTypes.getGradientId(imageInfo.typeIndex),i)) {
                        switchMode(false);
                    }else{
            	        handleDialogResult(i, false);
                    }
                    break;
                default:
                    break;
            }

        }else if(mode==7){
            animatePanel(true);
        }
    }

    /**
     * Only mode 4 reacts to drags. Setting bit 2 makes persistState save piece 1's image.
     */
    @Override
    public final void onDrag(int i, int j, float f)
    {
        if(mode==4) {
            showTooltip(i, (int)PieceAnimation.frameScale(layers, currentParams.effectId, i, j, f));
            setOverlayVisible(false);
            startBackgroundWork();
            pendingFlags=pendingFlags|2;
        }
    }

    /**
     * Derives the front, back and bar schemes from three colours and repaints every panel that
     * exists. Panels that are still null are skipped.
     */
    public final void applyTheme(int textColor,int accentColor,int backgroundColor)
    {
        // A black background becomes 0.667 alpha for the front scheme. The back scheme always uses
        // half the alpha of the background.
        int frontColor=(backgroundColor==Color.BLACK)?ColorAlpha.withAlpha(backgroundColor,0.667f):backgroundColor;

        int tint=0xFFAAAAAA;
        if(backgroundColor==Color.WHITE){
            AppConfig.setThemeTint(0xFFAAAAAA);
            if(textColor==0xFFAAAAAA){
                tint=0xFFEEEEEE;
                AppConfig.setThemeTint(tint);
            }else if(textColor==0xFF555555){
                AppConfig.setThemeTint(tint);
            }
        }else{
            AppConfig.setThemeTint(0xFF555555);
            if(textColor==0xFFAAAAAA){
                AppConfig.setThemeTint(0xFF555555);
            }else if(textColor==0xFF555555){
                tint=0xFF1B1B1B;
                AppConfig.setThemeTint(tint);
            }
        }
        // White text gets the accent colour as its border; any other text colour gets a white
        // border. Likewise, a white accent turns the hint colour into the text colour.
        int brdColor=(textColor==Color.WHITE)?accentColor:Color.WHITE;
        int hintColor=(accentColor==Color.WHITE)?textColor:Color.WHITE;

        ColorScheme scheme=AppConfig.getColorScheme();
        scheme.backgroundColor=backgroundColor;
        scheme.textColor=textColor;
        scheme.borderColor=brdColor;
        scheme.accentColor=accentColor;
        scheme.hintColor=hintColor;
        colorScheme=scheme;

        ColorScheme front=AppConfig.getThemeStyle();
        scheme.copyTo(front);
        front.backgroundColor=frontColor;
        ColorScheme back=AppConfig.getThemeAccentStyle();
        scheme.copyTo(back);
        back.backgroundColor= ColorAlpha.withAlpha(back.backgroundColor, 0.5f);

        if(bottomPanel!=null){
            ShapeView sv;
            int borderColor= colorScheme.textColor;
            int bgColor2=AppConfig.getButtonColor();
            int accent2=AppConfig.getAccentColor();
            ShapeView iconButtons[]={
                    bottomPanel.firstButton,
                    bottomPanel.secondButton,
                    bottomPanel.thirdButton,
                    bottomPanel.fourthButton,
                    bottomPanel.fifthButton,
                    bottomPanel.sixthButton,
            };

            bottomPanel.setBackgroundColor(Color.TRANSPARENT);
            for(int n=0;n< iconButtons.length;++n) {
                sv=iconButtons[n];
                // The fourth button alone is filled with the theme accent; the others use the text
                // colour for both colours.
                if(sv==bottomPanel.fourthButton)
                    sv.setColors(borderColor, accent2);
                else
                    sv.setColors(borderColor, borderColor);
                sv.setBackground(ViewUtils.filledCircle(bgColor2));
            }
        }

        if(drawView!=null){
            int borderColor= colorScheme.textColor;
            int accent2=AppConfig.getAccentColor();
            drawView.toolRow.setBackgroundColor(accent2);
            ArrayList<LabeledIconLayout> items=drawView.toolRow.items;
            View content;
            LabeledIconLayout linearLayout;
            for (int n=0;n<items.size();++n) {
                linearLayout= items.get(n);
                content=linearLayout.content;
                if(content instanceof ShapeView) {
                    ShapeView sv=(ShapeView)content;
                    sv.setColors(borderColor,borderColor);
                }
                linearLayout.setLabelColor(borderColor);
            }

        }

        if(bottomBar!=null){
            ColorScheme barScheme = AppConfig.getColorScheme().copy();
            barScheme.backgroundColor=Color.TRANSPARENT;
            bottomBar.setFirstCellBackground(ViewUtils.filledCircle(AppConfig.getButtonColor()));
            bottomBar.applyColors(barScheme);
        }

        if(baseView!=null) {
            baseView.applyColors(front, back);
        }

        if(bannerView!=null){
            bannerView.applyStyle(front);
        }
        if(bottomBar2!=null){
            bottomBar2.applyColors(front);
            bottomBar2.setCellColor(0, 0xFFFF7F7F);
            bottomBar2.setCellColor(3, 0xFF007AFF);
        }

        if(menuPanel!=null){
            menuPanel.setBackgroundColor(Color.TRANSPARENT);

            new BitmapUtils();
            Bitmap bmp0=BitmapFactory.decodeResource(getResources(),R.mipmap.reset);
            // Example: accent 0xFF3366CC gives r=0x33, g=0x66, b=0xCC. Every pixel keeps its own
            // alpha and takes those RGB values, so the icon's shape survives the tint.
            int rc=(colorScheme.accentColor>>16)&0xff;
            int gc=(colorScheme.accentColor>>8)&0xff;
            int bc=colorScheme.accentColor&0xff;

            // recolour the reset icon with the accent colour, keeping its alpha
            int w=bmp0.getWidth(),h=bmp0.getHeight(),k;
            int pixs[]=new int[w*h];
            bmp0.getPixels(pixs, 0, w, 0,0,w,h);
            for(k=w*h-1;k>=0;--k)
                pixs[k]=Color.argb((pixs[k]>>24)&0xff,rc,gc,bc);
            // The decoded resource is copied to a mutable bitmap before being written to, and the
            // original is then recycled.
            Bitmap tinted=bmp0.copy(bmp0.getConfig(),true);
            tinted.setPixels(pixs,0, tinted.getWidth(),0,0,tinted.getWidth(),tinted.getHeight());
            BitmapUtils.recycleBitmap(bmp0);
            if(menuPanel.items.size()>0) {
                View v=menuPanel.items.get(0).content;
                if (v instanceof DrawGuardView) {
                    DrawGuardView iv = (DrawGuardView) v;
                    // The image view's previous bitmap is released before the tinted one replaces
                    // it.
                    BitmapUtils.release(iv);
                    iv.setImageBitmap(tinted);
                }
            }

            menuPanel.setCellBackground(0, ViewUtils.filledCircle(colorScheme.textColor));
        }

        if(dialogView!=null){
            dialogView.setStyle(front);
            // dialogView must hold at least 10 items, or get(n) throws.
            for(int n=0;n<10;++n) {
                dialogView.items.get(n).applyColors(back);
            }
        }

        if(colorPickerView!=null){
            colorPickerView.applyTheme(front);
        }

        switchTool(bufferOffset);

        if(renderer!=null){
            // Splits the ARGB background into 0..1 floats for the clear colour. Example:
            // 0xFF336699 gives r=0.2, g=0.4, b=0.6, a=1.0.
            int alpha=colorScheme.backgroundColor>>24&0xff;
            final float a[]={((colorScheme.backgroundColor>>16)&0xff)/255.0f,((colorScheme.backgroundColor>>8)&0xff)/255.0f,(colorScheme.backgroundColor&0xff)/255.0f,alpha/255.0f};
            renderer.renderer.setClearColor(a[0], a[1], a[2], a[3]);
            renderer.requestRedraw();
        }
    }
}
