package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.drawing.ShapeStyle;
import jp.eltabex.android.graphics.effect.EffectParams;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.BoardCodec;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.EffectRenderer;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.ui.MenuController;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.util.BitmapUtils;
import jp.eltabex.android.util.TimestampUtils;
import jp.eltabex.android.util.UriResolver;

public class MainActivity extends Activity implements
        View.OnTouchListener,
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
        ListPanel.Listener,
        ChoicePair.CellListener,
        TransformView.TransformListener,
        PieceBoard.CellClickListener{

    PuzzleSurfaceView renderer;

    private boolean firstRun = true;
    private boolean pendingRestore = false;
    private int levelCount = 2;
    private final AppSettings settings = new AppSettings();
    private MenuController menuController = null;
    int selectedIndex = 0;
    private boolean editing = false;
    int mode = 0;
    private final EffectParams effectParams = null;

    FrameLayout container = null;
    ButtonToolBar bottomPanel=null;
    EditToolBar drawView=null;
    PieceBoard bottomBar =null;
    ActionPanel effectView=null;
    ColorSwatchBar confirmButton=null;
    BlurEditorPanel backView=null;

    Bitmap previewBitmap=null;

    private ImageBuffer bufferB=null;

    /**
     * Each task holds the activity only weakly, so it can be collected while work runs.
     * doInBackground then returns -1 and onPostExecute skips its callback.
     */
    static final class ProcessTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity main) {
            activityRef = new WeakReference<MainActivity>(main);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    return ref.runFinalize();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    ref.onFinalizeDone();
            }
        }
    }

    static final class LoadTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity main) {
            activityRef = new WeakReference<MainActivity>(main);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    return ref.runCrop();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    ref.onCropDone();
            }
        }
    }

    static final class ApplyTask2 extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask2(MainActivity main) {
            activityRef = new WeakReference<MainActivity>(main);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    return ref.resizeInBackground();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast holds on every path: resizeInBackground's result comes through unchanged,
            // and when the activity is gone the -1 from doInBackground is boxed as an Integer.
            Integer value = (Integer) result;
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    ref.onResizeDone(value);
            }
        }

    }

    static final class ApplyTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity main) {
            activityRef = new WeakReference<MainActivity>(main);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    return ref.runApply();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    ref.onApplyDone();
            }
        }

    }

    static  final class PrepareTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity main) {
            activityRef = new WeakReference<MainActivity>(main);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    return ref.runBlur();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    ref.onBlurDone();
            }
        }
    }

    static final class QueryTask extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        QueryTask(MainActivity main) {
            activityRef = new WeakReference<MainActivity>(main);
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    return ref.checkReady();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // checkReady always returns 0 or -1, and the fallback is also -1, so this cast to
            // Integer cannot fail.
            Integer value = (Integer) result;

            if (activityRef != null) {
                MainActivity ref = activityRef.get();
                if (ref != null)
                    ref.onCheckDone(value);
            }
        }
    }

    // Puts the tool bars and the back view back in place and drops the effect and color panels.
    static void restoreMainPanels(MainActivity activity) {
        activity.container.setTranslationX(0.0F);
        activity.drawView.setAlpha(1.0F);
        activity.bottomBar.setAlpha(1.0F);
        activity.bottomPanel.setAlpha(1.0F);
        ViewUtils.addViewSafely(activity.container, activity.drawView);
        ViewUtils.addViewSafely((ViewGroup) activity.container, (View) activity.bottomBar);
        ViewUtils.addViewSafely((ViewGroup) activity.container, (View) activity.bottomPanel);
        activity.drawView.setTranslationY(0.0F);
        activity.bottomBar.setTranslationY(0.0F);
        activity.bottomPanel.setTranslationY(0.0F);

        ActionPanel panel = activity.effectView;
        if (panel != null) {
            // The source and listener are cleared before the reference is dropped, so the removed
            // panel no longer calls back into the activity.
            panel.setSource(null);
            ViewUtils.resetView(activity.effectView);
            activity.effectView.listener = null;
            activity.effectView = null;
        }

        // After this, previewBitmap is null, so a later saveBitmapToGallery writes nothing and
        // still returns 0.
        BitmapUtils.recycleBitmap(activity.previewBitmap);
        activity.previewBitmap = null;

        ColorSwatchBar swatchBar = activity.confirmButton;
        if (swatchBar != null) {
            ViewUtils.resetView(swatchBar);
            activity.confirmButton.listener = null;
            activity.confirmButton = null;
        }

        activity.mode = 0;
        ViewUtils.addViewSafely((ViewGroup) (FrameLayout) activity.findViewById(R.id.mainBackView),
                (View) activity.backView);
        ViewUtils.resetView(activity.bottomPanel);
        ViewUtils.resetView(activity.bottomBar);
        ViewUtils.resetView(activity.drawView);
        activity.mode = 0;
        activity.backView.setEnabled(true);
        ViewUtils.setActive(activity.renderer, false);
        activity.setControlsEnabled(false);
    }

    private void showReviewDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle);
        String positiveMsg = getString(R.string.msg_review_ok);
        String negativeMsg = getString(R.string.msg_review_refuse);
        String neutralMsg = getString(R.string.msg_review_later);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Accepting turns reviews on and zeroes both counters. The setting is saved before
                // the store page opens.
                settings.reviewEnabled = 1;
                settings.reviewDateCount = 0;
                settings.reviewDateSaveCount = 0;
                settings.saveSettings(MainActivity.this, ToolTypes.getSettingLabel(0));

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                startActivity(intent);

            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Refusing stores -1. The "later" button changes nothing and saves nothing.
                settings.reviewEnabled = -1;
                settings.saveSettings(MainActivity.this, ToolTypes.getSettingLabel(0));
            }
        };

        DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AlertDialog alert = builder
                .setTitle(getString(R.string.title_review_2))
                .setMessage(getString(R.string.msg_review_2))
                .setPositiveButton(positiveMsg, positiveListener)
                .setNegativeButton(negativeMsg, negativeListener)
                .setNeutralButton(neutralMsg, neutralListener)
                .show();

        // Touching outside the dialog does not dismiss it.
        alert.setCanceledOnTouchOutside(false);

        // getButton returns the buttons only after show(), which is why this runs after the
        // builder chain.
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);

        button.setSoundEffectsEnabled(false);

        button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setSoundEffectsEnabled(false);
    }

    /**
     * Only the references are dropped here; no buffer or bitmap is reset or recycled.
     */
    private void clearCaptureRefs() {
        this.bufferA = null;
        this.bufferD = null;
        this.bufferB = null;
        this.baseImage = null;
    }

    private void clearPreviewRefs() {
        this.pageTwo = null;
        this.outputBitmap = null;
        this.bufferG = null;
    }

    private void loadSelection(){

        this.bufferA = settings2.toLargeSnapshot();
        this.bufferD = settings2.toSmallSnapshot();
        // Builds a large and a small snapshot from settings2 and blurs them into pageTwelve.
        EffectRenderer.blurInto(this, this.bufferA, this.bufferD, this.pageTwelve);
    }

    private void clearSelection(){

        this.bufferA = null;
        this.bufferD = null;
    }

    private void launchCamera(){

        setControlsEnabled(false);

        TimestampUtils timestampUtils=new TimestampUtils();
        String timestamp= TimestampUtils.buildLocaleTimestamp(this);

        String dirName=getString(R.string.app_save_dir_name);
        String fileName=getString(R.string.app_save_file_name)+timestamp+".jpg";

        // The capture target is kept in imageUri so the result for request 1001 can find the file.
        // Bit 8 of captureFlags marks a capture in progress.
        this.imageUri= Uri.fromFile(new File(dirName,fileName));
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,this.imageUri);
        this.captureFlags|=8;
        this.startActivityForResult(intent, 1001);
    }

    private void requestSavePermission(){

        // On API 23 and above the save goes through the permission path with request 1005. Older
        // versions install-time grant, so the pending work runs at once.
        if ( Build.VERSION.SDK_INT >= 23) {
            handlePermissionResult(1005);
        } else {
            finishPendingWork();
        }

    }

    private void resetAll(){

        // Clears the lock and pending flags, the queue, the board and the canvas. Layers 0 and 2
        // are set back to index 0 at scale 1.0, with layer 2 selected.
        this.lockFlags=0;
        this.busy=false;

        this.commandQueue.reset();
        this.pendingFlags=0;

        this.renderer.resetBoard();
        this.canvasState.reset();

        this.renderer.setPieceLayer(0, 0, 1.0f);
        this.renderer.setPieceLayer(2, 0, 1.0f);
        this.renderer.setPieceSelected(2, true);
        applyDefaultLayer();

        this.historyIndex =0;
        this.hasChanges =false;
        this.cachedBitmap.reset();
        this.matrixTwo.reset();

        deleteTempFiles();
        this.filterStack.clear();

        // An exception from switchTool is ignored. Everything reset above stays reset, but the
        // undo and redo buttons are then left as they were.
        try{

            switchTool(bufferOffset);

            drawView.setUndoEnabled(false);
            drawView.setRedoEnabled(false);

        } catch(Exception e){

        }
    }

    private void deleteTempFiles(){

        // The session time is set to "-" and saved before the session files are deleted.
        this.settings.sessionDateTime="-";
        this.settings.saveSettings(this, ToolTypes.getSettingLabel(0));

        this.commandQueue.clearSaved();

        this.deleteFile(ToolTypes.getSettingLabel(3));
        this.deleteFile(ToolTypes.getSettingLabel(4));
        this.deleteFile(ToolTypes.getSettingLabel(6));
        this.deleteFile(ToolTypes.getSettingLabel(7));

        this.deleteFile(ToolTypes.getSaveLabel(0));
        this.deleteFile(ToolTypes.getSaveLabel(1));
        this.deleteFile(ToolTypes.getSaveLabel(3));
        this.deleteFile(ToolTypes.getSaveLabel(4));
        this.deleteFile(ToolTypes.getSaveLabel(5));
        this.deleteFile(ToolTypes.getSaveLabel(6));
    }

    private void deleteDataFiles(){

        File dir= AppConfig.getFilesPath(this);
        // listFiles returns null if the directory is missing or cannot be read; in that case
        // nothing is deleted.
        File[] files=dir.listFiles();

        if (files != null) {

            File file;
            int length=files.length;
            for(int i=0; i < length; i++){

                file=files[i];

                // Only regular files ending in ".dat" are removed. deleteFile is given the bare
                // name, so it acts on the app's private files.
                if(file.isFile() && file.getName().endsWith(".dat")){

                    this.deleteFile(file.getName());
                }
            }
        }
    }

    private void deleteMarkerFile(){

        File dir=AppConfig.getFilesPath(this);
        File file=new File(dir, ToolTypes.getSettingLabel(9));

        if(file.exists()){

            this.deleteFile(file.getName());
        }
    }

    private void startDecodeTask(){

        // Bit 1 of lockFlags stays set while the thumbnail work runs. renderThumbnail clears it
        // after its catch, so the bit is cleared even when that work fails.
        this.lockFlags |=1;
        new ThumbnailTask(this).execute(new Void[] {null, null, null});
    }

    private Bitmap renderThumbnail(){

        Bitmap thumbnail=null;

        try{

            Context ctx=this.getApplicationContext();
            ImageBuffer base=loadImageBuffer(ToolTypes.getSaveLabel(0));

            if(base != null){

                ImageBuffer preview=new ImageBuffer();
                ImageBuffer grid=new ImageBuffer();
                ImageBuffer grid16=new ImageBuffer();

                preview.width=settings2.fitSizeMedium.x;
                preview.height=settings2.fitSizeMedium.y;

                grid.width=settings2.fitSizeGrid.x;
                grid.height=settings2.fitSizeGrid.y;

                grid16.width=settings2.gridSize.x;
                grid16.height=settings2.gridSize.y;

                // One base image is scaled into three sizes in a single call. The base is then
                // reset so its pixels are not held while the entries are written.
                RenderScriptBlur.resizeAll(ctx, base, new ImageBuffer[]{preview, grid, grid16});
                base.reset();

                BitmapUtils.saveEntry(ctx, ToolTypes.getSaveLabel(1), preview);
                BitmapUtils.saveEntry(ctx, ToolTypes.getSaveLabel(3), grid);
                BitmapUtils.saveEntry(ctx, ToolTypes.getSaveLabel(4), grid16);

                // The result stays null if there is no saved base image or any step throws.
                thumbnail=EffectRenderer.resizeToBitmap(ctx, preview, AppConfig.getPreviewWidth(), AppConfig.getPreviewHeight());
            }
        }catch(Exception e){
        }

        this.lockFlags&=(~1);

        return thumbnail;
    }

    private void maybeFinishDrawing(){

        if(activeMode !=1){return;}
        if(activeMode !=1){return;}
        if(displayStyle !=1){return;}

        if(bufferOffset !=1){

            startBackgroundWork();

        }else {
            this.hasChanges = true;
        }
    }

    private void waitForIdleFirst(){

        if(activeMode !=1){return;}

        // Polls on the main looper every 100 ms until busyLock has exactly one free permit and no
        // timer is set. There is no retry limit; the loop ends only when this state is reached or
        // activeMode is no longer 1.
        if(this.busyLock.availablePermits() !=1 || this.timer != null){

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable(){

                @Override
                public void run(){

                    waitForIdleFirst();
                }
            }, 100);

            return;
        }

        if(this.commandQueue.firstCount > 0){

            maybeFinishDrawing();
        }
    }

    private void finishDrawingIfReady(){

        if(activeMode !=1){return;}
        if(activeMode !=1){return;}
        if(displayStyle !=1){return;}

        if(bufferOffset !=1){

            startBackgroundWork();

        }else {
            this.hasChanges=true;
        }
    }

    private void waitForIdleSecond(){

        if(activeMode !=1){return;}

        // Same polling as waitForIdleFirst, but it waits on dataPermit and checks secondCount.
        if(this.dataPermit.availablePermits() != 1 || this.timer != null){

            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable(){

                @Override
                public void run(){

                    waitForIdleSecond();
                }
            }, 100);

            return;
        }

        if(this.commandQueue.secondCount > 0){

            finishDrawingIfReady();
        }
    }

    private Integer saveBitmapToGallery(){

        // Returns 0 when there is no preview bitmap or writing the file throws IOException. It
        // returns -1 only for other exceptions.
        Integer result=0;

        try{

            BitmapUtils bitmapUtils=new BitmapUtils();

            String dirName=getString(R.string.app_save_dir_name);
            Bitmap srcBmp=this.previewBitmap;
            String fileBase=getString(R.string.app_save_file_name);

            try{

                if(srcBmp != null){

                    UriResolver uriResolver=new UriResolver();
                    TimestampUtils timestampUtils=new TimestampUtils();
                    final String timestamp=TimestampUtils.buildLocaleTimestamp(this);
                    final String dirPath=UriResolver.resolvePath(dirName);
                    final String fileName=fileBase + timestamp + ".jpg";
                    final String fullPath=dirPath + "/" + fileName;
                    final FileOutputStream out;

                    try{

                        out = new FileOutputStream(fullPath);
                        // The JPEG is written at quality 100. The MediaStore row below records the
                        // absolute path in DATA.
                        srcBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();

                    }catch(IOException e){

                        throw e;
                    }

                    try{
                        out.close();
                    }catch(IOException e){}

                    ContentValues v=new ContentValues();
                    long dateTaken=System.currentTimeMillis();
                    File file=new File(fullPath);

                    v.put(MediaStore.Images.ImageColumns.TITLE, timestamp);
                    v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
                    v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
                    v.put(MediaStore.Images.ImageColumns.DATA, fullPath);
                    v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);

                    // SIZE is filled in only if the file was actually created.
                    if(file.exists()){
                        v.put(MediaStore.Images.ImageColumns.SIZE, file.length());
                    }

                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                }

            } catch(IOException e){
            }

        }catch(Exception e){

            result=-1;
        }

        return result;
    }

    private void beginDrawing(){

        // Strokes are ignored in mode 3.
        if(mode == 3){return;}

        float scale=this.renderer.getPieceScale(1);

        // This guard also keeps the divisions by scale further down from dividing by zero or a
        // negative value.
        if(scale <= 0.0f){

            showErrorMessage(getString(R.string.msg_draw_began_error));
            return;
        }

        ImageBuffer layerBuffer=this.renderer.getPiece(1).image;

        // The layer image must match the canvas state before anything is drawn into it.
        if(!matchesBuffer(this.canvasState, layerBuffer)){

            showErrorMessage(getString(R.string.msg_draw_began_error));
            return;
        }

        if(bufferOffset == 0){

            this.effectOne.refreshFlags();
            this.effectThree.refreshFlags();

        }else if(bufferOffset == 1){

            this.effectTwo.refreshFlags();
            this.effectFour.refreshFlags();
        }

        if(this.renderer.needsRedraw){

            // Example: brushRadius 10 at scale 0.5 gives ceil(40.0) = 40, and at scale 3 gives
            // ceil(6.67) = 7. A tiny radius at a large scale can round to 0, so it is raised to 1
            // below.
            int radius=(int) Math.ceil(paletteModel.brushRadius * 2.0 / scale);

            if(radius <= 0){
                radius=1;
            }

            ImageBuffer scaled=new ImageBuffer();

            try{
                EffectRenderer.blurBitmapInto(this, scaled, radius, radius, paletteModel.blurLevel);

            }catch(Exception e){
                restoreStateWithError();
                return;
            }

            // One scaled buffer is shared by all four effects. needsRedraw is cleared only after
            // the blur succeeds, so a failed blur is retried on the next stroke.
            this.effectOne.setPieceInfo(scaled);
            this.effectTwo.setPieceInfo(scaled);
            this.effectThree.setPieceInfo(scaled);
            this.effectFour.setPieceInfo(scaled);
            this.renderer.needsRedraw=false;
        }

        // Cast truncates toward zero. For example, zoomScale 5 at scale 2 gives 2, so the offset
        // below is -2.
        int tolerance=(int)(zoomScale / scale);

        // A quarter of effectOne's steps, rounded up. For example, 10 steps gives ceil(2.5) = 3.
        this.tileCache.setSteps((int) Math.ceil(this.effectOne.getSteps() * 0.25));
        this.tileCache.setOffset(-tolerance);

        setControlsVisibility(4);
        // A nonzero historyIndex marks a stroke as open. commitDrawing does nothing while it is 0
        // and sets it back to 0 when it finishes.
        this.historyIndex=1;
    }

    private void commitDrawing(){

        if(this.historyIndex == 0){return;}

        BoardCodec boardCodec=new BoardCodec();

        switch(activeMode){
            case 0:
                if(bufferOffset == 0){

                    this.effectOne.clampBounds();
                    // The bounds are copied before being emptied, so the saved entry keeps this
                    // stroke's area and the next stroke starts from an empty rect. An empty area
                    // records nothing.
                    Rect bounds=new Rect(this.effectOne.bounds);
                    this.effectOne.bounds.setEmpty();

                    if(bounds.width() > 0 && bounds.height() > 0){

                        // Bit 2 of pendingFlags is set even if blendRect then fails and no entry
                        // is saved.
                        pendingFlags |=2;

                        ImageBuffer buf=new ImageBuffer();

                        if(EffectRenderer.blendRect(buf, this.canvasState, bounds)){
                            byte[] data=BoardCodec.writeRect(3, buf, bounds);
                            buf.reset();
                            saveHistoryEntry(data);
                        }
                    }

                }else if(bufferOffset == 1){

                    this.effectTwo.clampBounds();

                    Rect bounds=new Rect(this.effectTwo.bounds);
                    this.effectTwo.bounds.setEmpty();

                    if(bounds.width() > 0 && bounds.height() > 0){

                        pendingFlags |=2;

                        ImageBuffer buf2=new ImageBuffer();

                        if(EffectRenderer.blendRect(buf2, this.canvasState, bounds)){
                            byte[] data2=BoardCodec.writeRect(3, buf2, bounds);
                            buf2.reset();
                            saveHistoryEntry(data2);
                        }
                    }
                }

                break;

            case 1:

                if(bufferOffset == 0){

                    this.effectThree.clampBounds();

                    // In this mode the area comes from pieceInfo, not bounds. The pixels are
                    // copied with copyRectRgba and written with writeRectAlt, type 6.
                    Rect bounds=new Rect(this.effectThree.pieceInfo);
                    this.effectThree.pieceInfo.setEmpty();

                    if(bounds.width() > 0 && bounds.height() > 0){

                        pendingFlags |=2;

                        ImageBuffer buf=new ImageBuffer();

                        if(EffectRenderer.copyRectRgba(buf, this.canvasState, bounds)){

                            byte[] data=BoardCodec.writeRectAlt(6, buf, bounds);
                            buf.reset();
                            saveHistoryEntry(data);
                        }
                    }

                }else if(bufferOffset == 1){

                    this.effectFour.clampBounds();

                    Rect bounds2=new Rect(this.effectFour.pieceInfo);
                    this.effectFour.pieceInfo.setEmpty();

                    if(bounds2.width() > 0 && bounds2.height() > 0){

                        pendingFlags |=2;

                        ImageBuffer buf2=new ImageBuffer();

                        if(EffectRenderer.copyRectRgba(buf2, this.canvasState, bounds2)){
                            byte[] data2=BoardCodec.writeRectAlt(6, buf2, bounds2);
                            buf2.reset();
                            saveHistoryEntry(data2);
                        }
                    }
                }

                // Only mode 1 can start background work right after a commit, and only when
                // displayStyle is 1 and the effect has the default flag. bufferOffset 1 just marks
                // hasChanges.
                if(displayStyle == 1 && ToolTypes.hasDefaultFlag(this.currentParams.effectId)){

                    if(bufferOffset !=1){

                        startBackgroundWork();

                    }else {
                        this.hasChanges=true;
                    }
                }

                break;
        }

        this.historyIndex=0;
    }

    // ---- Brush-size indicator overlay ----

    private void updateBrushParams(){

        if(this.dragOverlay == null){return;}

        // The 0.8 divisor matches the sizeRatio of 0.8 copied below. For example, brushRadius 20
        // gives (int)(40 / 0.8) = 50.
        int size=(int)(paletteModel.brushRadius * 2.0f / 0.8f);

        ViewUtils.setSize(this.dragOverlay, size, size);

        ShapeStyle p=this.dragOverlay.getFillColor();
        ShapeStyle source=new ShapeStyle(0, 26000, 0.8f, -1, 0, AppConfig.getDefaultColor(), 0.0f, 0.0f, 0.0f, 2);
        int color=getBackgroundColor();

        // Fields are copied into the ShapeStyle the overlay already holds, not replaced. Stroke
        // and fill both take the background color, and style is forced to 2.
        p.mode=source.mode;
        p.code=source.code;
        p.sizeRatio=source.sizeRatio;
        p.strokeColor=color;
        p.fillColor=color;
        p.strokeRatio=source.strokeRatio;
        p.rotation=source.rotation;
        p.spin=source.spin;
        p.offsetX=source.offsetX;
        p.offsetY=source.offsetY;
        p.style=2;

        this.dragOverlay.invalidate();
    }

    // ---- Image load / save pipeline ----

    private void startLoadImage(){

        // The layers are selected and the session is reset before QueryTask starts, so checkReady
        // loads into a fresh session.
        updateOverlay(1);

        ViewUtils.addViewSafely(this.container, this.anchorView);

        this.renderer.setPieceSelected(0, true);

        updateAutoBlur(true, this.currentParams.effectId, this.layers);

        this.renderer.setPieceSelected(2, true);
        applyDefaultLayer();

        showProgress(false, getString(R.string.msg_load_image_2));

        resetSession();
        new QueryTask(this).execute(new Void[] {null, null, null});
    }

    private Integer checkReady(){

        Integer result;

        try{

            // Result 0 means the pieces loaded. false or any exception gives -1, which is passed
            // to onCheckDone.
            if(loadPieces()){
                result=0;

            }else {
                result=-1;
            }

        }catch(Exception e){

            result=-1;
        }

        return result;
    }

}
