package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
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
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.FileHistory;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.d.geometry.EffectSet;
import jp.eltabex.android.labels.codec.SettingsCodec;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.BoardCodec;
import jp.eltabex.android.settings.EffectRenderer;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.ImageSizer;
import jp.eltabex.android.settings.IntPair;
import jp.eltabex.android.settings.LayerStack;
import jp.eltabex.android.settings.ToolValues;
import jp.eltabex.android.settings.Transform;
import jp.eltabex.android.util.ArrayUtils;
import jp.eltabex.android.util.ThreadUtils;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.view.Sprite;

/**
 * Editor activity. busyLock guards undo, dataPermit guards redo, and permitLock (one permit) lets
 * only one background render task run at a time. The start methods take permitLock on the main
 * thread, and the compute methods release it in their finally blocks.
 */
public class MainActivity extends Activity
    implements View.OnTouchListener, AppSettingView.OnSettingChangeListener,
               PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener,
               ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener,
               EditToolBar.ToolListener, ButtonToolBar.ButtonListener,
               PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener,
               CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.ItemListener, ChoicePair.CellListener, TransformView.TransformListener, PieceBoard.CellClickListener {
  PuzzleSurfaceView renderer;
  private boolean firstRun = true;
  private boolean busy2 = false;
  private final ImageSizer settings2 = new ImageSizer();
  private ImageInfo popupView = null;
  private int pendingFlags2 = 0;
  private boolean dirty = false;
  private final Semaphore permitLock = new Semaphore(1);
  private final Semaphore busyLock = new Semaphore(1);
  private final Semaphore dataPermit = new Semaphore(1);
  private int pendingFlags = 0;
  private final FileHistory commandQueue = new FileHistory();
  int mode = 0;
  private int nextState = 0;
  private final Transform bitmapCache = new Transform();
  private final Transform gameState = new Transform();
  private final LayerStack layers = new LayerStack();
  private final EffectSet boardState = new EffectSet();
  private final EffectSet displayTransform = new EffectSet();
  private PagerPanel bannerView = null;
  private ChoicePair menuPanel = null;
  private TransformView adHelper = null;
  private final IntPair currentParams = new IntPair();
  private final IntPair imageInfo = new IntPair();
  private int activeMode = 0;
  private ImageBuffer bufferB = null;
  private ImageBuffer bufferC = null;
  private ImageBuffer baseImage = null;

  private void drainCommands() {
    // Checking first makes a second call return at once instead of blocking. acquire can still
    // block if another thread takes the permit between the check and the acquire.
    if (this.busyLock.availablePermits() <= 0) {
      return;
    }
    setControlsEnabled(false);
    try {
      this.busyLock.acquire();
      new BoardCodec();
      FileHistory history = this.commandQueue;
      int kind = 0;
      // Only the kind of the top undo record is read. With no undo records, or an index outside
      // undoOffsets, kind stays 0 and nothing is captured.
      if (history.undoCount > 0) {
        int index = history.undoCount - 1;
        if (index >= 0 && index < history.undoOffsets.size()) {
          long offset = history.undoOffsets.get(index).longValue();
          kind = FileHistory.readRecordSize(history.undoFile, offset);
        }
      }
      // Kinds 1, 2 and 5 serialise the current state in the matching record format and pass it to
      // decodeBytes. This must run before undo() below, so that the capture holds the state before
      // the record is applied. Kinds 3, 4, 6 and 7 capture only their rectangle, inside the next
      // switch.
      switch (kind) {
        case 1:
          Sprite piece0 = this.renderer.getPiece(0);
          Sprite piece1 = this.renderer.getPiece(1);
          ImageBuffer buffer0 = piece0.image;
          ImageBuffer buffer1 = piece1.image;
          IntPair pair = this.currentParams;
          Transform transform = this.bitmapCache;
          LayerStack layerStack = this.layers;
          EffectSet boardState = this.boardState;
          new SettingsCodec();
          // Full snapshot: type, params, 1024-byte settings block, both images, then type and total length
          byte[] arr = new byte[1036 + (12 + buffer0.pixels.length + 12 + buffer1.pixels.length) + 8];
          ByteBuffer buffer = ByteBuffer.allocate(1024);
          // ByteBuffer writes big-endian. Offsets: 0 type, 4 and 8 the two params, 12 the settings
          // block, 1036/1040/1044 width, height and data length, 1048 the first pixels. Example
          // with 100 pixel bytes per image: the second header starts at 1148, its pixels at 1160,
          // the trailer at 1260, and the total is 1268.
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(1).array(), 0, arr, 0, 4);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(pair.firstValue).array(), 0, arr, 4, 4);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(pair.secondValue).array(), 0, arr, 8, 4);
          SettingsCodec.writeSettings(buffer, 0, transform, layerStack, boardState);
          ArrayUtils.copyBytes(buffer.array(), 0, arr, 12, 1024);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer0.width).array(), 0, arr, 1036, 4);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer0.height).array(), 0, arr, 1040, 4);
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer0.getDataLength()).array(), 0, arr, 1044, 4);
          ArrayUtils.copyBytes(buffer0.pixels, 0, arr, 1048, buffer0.pixels.length);
          int off = 1048 + buffer0.pixels.length;
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer1.width).array(), 0, arr, off, 4);
          off += 4;
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer1.height).array(), 0, arr, off, 4);
          off += 4;
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(buffer1.getDataLength()).array(), 0, arr, off, 4);
          off += 4;
          ArrayUtils.copyBytes(buffer1.pixels, 0, arr, off, buffer1.pixels.length);
          int offset = off + buffer1.pixels.length;
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(1).array(), 0, arr, offset, 4);
          // The stored length is arr.length, so it includes these last 8 bytes.
          ArrayUtils.copyBytes(ByteBuffer.allocate(4).putInt(arr.length).array(), 0, arr, offset + 4, 4);
          decodeBytes(arr);
          break;
        case 2:
          byte[] arr2 = BoardCodec.writePixels(this.renderer.getPiece(1).image);
          decodeBytes(arr2);
          break;
        case 5:
          byte[] arr3 = BoardCodec.writePixelsAlt(this.renderer.getPiece(1).image);
          decodeBytes(arr3);
          break;
      }
      byte[] snapshot = this.commandQueue.undo();
      if (snapshot != null) {
        int size = this.commandQueue.lastRecordSize;
        PuzzleSurfaceView view;
        switch (size) {
          case 1: {
            // Case 1 replaces both images and the settings, so it sets flags 1 and 2. Every other
            // case touches only piece 1 and sets flag 2.
            this.pendingFlags |= 3;
            Sprite piece2 = this.renderer.getPiece(0);
            Sprite piece3 = this.renderer.getPiece(1);
            ImageBuffer buffer2 = piece2.image;
            ImageBuffer buffer3 = piece3.image;
            BoardCodec.readAll(snapshot, this.currentParams, this.bitmapCache, this.layers, this.boardState, buffer2, buffer3);
            // A positive rotation is passed on with mode 2. Zero or a negative rotation falls back
            // to mode 0 with 1.0.
            if (this.bitmapCache.rotation > 0.0F) {
              this.renderer.setPieceLayer(0, 2, this.bitmapCache.rotation);
            } else {
              this.renderer.setPieceLayer(0, 0, 1.0F);
            }
            this.renderer.setPieceStatus(0, 2);
            this.renderer.setPieceStatus(1, 2);
            view = this.renderer;
            view.requestRedraw();
            break;
          }
          case 2: {
            this.pendingFlags |= 2;
            ImageBuffer buffer4 = this.renderer.getPiece(1).image;
            BoardCodec.readPixels(snapshot, buffer4);
            this.renderer.setPieceStatus(1, 2);
            view = this.renderer;
            view.requestRedraw();
            break;
          }
          case 3:
          case 4: {
            Rect rect = new Rect();
            ImageBuffer patch = new ImageBuffer();
            BoardCodec.readRect(snapshot, patch, rect);
            // An empty rectangle leaves the image, the flags and the redraw untouched.
            if (rect.width() > 0 && rect.height() > 0) {
              this.pendingFlags |= 2;
              ImageBuffer buffer4 = this.renderer.getPiece(1).image;
              ImageBuffer scratch = new ImageBuffer();
              // The pixels under the rectangle are captured and encoded with the same kind code
              // before the patch overwrites them. Swapping the order would capture pixels that are
              // already restored. If blendRect returns false, no record is made, but the patch is
              // still applied.
              if (EffectRenderer.blendRect(scratch, buffer4, rect)) {
                byte[] record = BoardCodec.writeRect(size, scratch, rect);
                scratch.reset();
                decodeBytes(record);
              }
              EffectRenderer.copyRectChannel(buffer4, patch, rect);
              this.renderer.setPieceStatus(1, 2);
              view = this.renderer;
              view.requestRedraw();
            }
            break;
          }
          case 5: {
            this.pendingFlags |= 2;
            ImageBuffer buffer4 = this.renderer.getPiece(1).image;
            BoardCodec.readPixelsInPlace(snapshot, buffer4);
            this.renderer.setPieceStatus(1, 2);
            view = this.renderer;
            view.requestRedraw();
            break;
          }
          case 6:
          case 7: {
            Rect rr = new Rect();
            ImageBuffer patch = new ImageBuffer();
            BoardCodec.readRectInPlace(snapshot, patch, rr);
            if (rr.width() > 0 && rr.height() > 0) {
              this.pendingFlags |= 2;
              ImageBuffer buffer4 = this.renderer.getPiece(1).image;
              ImageBuffer scratch = new ImageBuffer();
              if (EffectRenderer.copyRectRgba(scratch, buffer4, rr)) {
                byte[] record = BoardCodec.writeRectAlt(size, scratch, rr);
                scratch.reset();
                decodeBytes(record);
              }
              EffectRenderer.copyRectInverted(buffer4, patch, rr);
              this.renderer.setPieceStatus(1, 2);
              view = this.renderer;
              view.requestRedraw();
            }
            break;
          }
        }
      }
      updateTimerState();
      // maybeFinishDrawing runs only once the undo history is empty.
      if (this.commandQueue.undoCount <= 0) {
        maybeFinishDrawing();
      }
    } catch (InterruptedException interruptedException) {
    } finally {
      releaseProcessPermit();
    }
    // Controls are re-enabled after the finally block. The early return above never disabled them.
    setControlsEnabled(true);
  }

  static void refreshRendererForUndo(MainActivity activity) {
    activity.renderer.refresh();
  }

  /**
   * Redo counterpart of drainCommands. It captures nothing before applying the record.
   */
  private void drainPreviews() {
    if (this.dataPermit.availablePermits() <= 0) {
      return;
    }
    setControlsEnabled(false);
    try {
      this.dataPermit.acquire();
      new BoardCodec();
      byte[] snapshot = this.commandQueue.redo();
      if (snapshot != null) {
        switch (this.commandQueue.lastRecordSize) {
          case 1: {
            this.pendingFlags |= 3;
            Sprite piece0 = this.renderer.getPiece(0);
            Sprite piece1 = this.renderer.getPiece(1);
            ImageBuffer buffer0 = piece0.image;
            ImageBuffer buffer1 = piece1.image;
            BoardCodec.readAll(snapshot, this.currentParams, this.bitmapCache, this.layers, this.boardState, buffer0, buffer1);
            if (this.bitmapCache.rotation > 0.0F) {
              this.renderer.setPieceLayer(0, 2, this.bitmapCache.rotation);
            } else {
              this.renderer.setPieceLayer(0, 0, 1.0F);
            }
            this.renderer.setPieceStatus(0, 2);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view = this.renderer;
            view.requestRedraw();
            break;
          }
          case 2:
            this.pendingFlags |= 2;
            ImageBuffer buffer1 = this.renderer.getPiece(1).image;
            BoardCodec.readPixels(snapshot, buffer1);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view2 = this.renderer;
            view2.requestRedraw();
            break;
          case 3:
          // Unlike undo, rectangle records are applied here without an emptiness check and without
          // keeping the overwritten pixels.
          case 4: {
            this.pendingFlags |= 2;
            ImageBuffer patch = new ImageBuffer();
            Rect rect = new Rect();
            BoardCodec.readRect(snapshot, patch, rect);
            ImageBuffer buffer2 = this.renderer.getPiece(1).image;
            EffectRenderer.copyRectChannel(buffer2, patch, rect);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view3 = this.renderer;
            view3.requestRedraw();
            break;
          }
          case 5:
            this.pendingFlags |= 2;
            ImageBuffer buffer3 = this.renderer.getPiece(1).image;
            BoardCodec.readPixelsInPlace(snapshot, buffer3);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view4 = this.renderer;
            view4.requestRedraw();
            break;
          case 6:
          case 7: {
            this.pendingFlags |= 2;
            ImageBuffer patch = new ImageBuffer();
            Rect rect = new Rect();
            BoardCodec.readRectInPlace(snapshot, patch, rect);
            ImageBuffer buffer2 = this.renderer.getPiece(1).image;
            EffectRenderer.copyRectInverted(buffer2, patch, rect);
            this.renderer.setPieceStatus(1, 2);
            PuzzleSurfaceView view5 = this.renderer;
            view5.requestRedraw();
            break;
          }
        }
      }
      updateTimerState();
      // finishDrawingIfReady runs only once the redo history is empty.
      if (this.commandQueue.redoCount <= 0) {
        finishDrawingIfReady();
      }
    } catch (InterruptedException interruptedException) {
    } finally {
      releaseDataPermit();
    }
    setControlsEnabled(true);
  }

  private void applyPreview() {
    new ToolValues();
    // The overlay scale is piece 0's scale times scaleMedium. For example, 2.0 × 0.5 gives 1.0.
    ToolValues.drawToolOverlay(this.adHelper, ToolTypes.getGradientId(this.imageInfo.secondValue), this.displayTransform, this.renderer.getPieceScale(0) * this.settings2.scaleMedium, this.renderer.getPieceOffset());
  }

  private void startRender() {
    // While another task holds the permit, retry from the main thread after a short delay
    while (this.permitLock.availablePermits() == 0) {
      // Bit 0x1 means a retry is already posted. Returning here keeps retries from stacking up.
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      // postDelayed returns false when the main looper is exiting. The bit is then cleared, and
      // ThreadUtils.pause() decides whether to loop and check the permit again.
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startRender();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      // The permit taken here is released, and bit 2 cleared, in the finally block of the compute
      // method that the task runs. Each start must therefore lead to exactly one compute run.
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      // execute runs on AsyncTask's serial executor. The other start methods use
      // THREAD_POOL_EXECUTOR.
      new ClearTask(this).execute(new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      // If interrupted, the permit and the in-flight bit are given back here, because no task will
      // do it.
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
  }

  static void refreshRendererForClear(MainActivity activity) {
    activity.renderer.refresh();
  }

  /**
   * Any exception yields -1. The permit and bit 2 are released on every path.
   */
  private Integer computeTarget() {
    Integer result = 0;
    Context appContext = getApplicationContext();
    try {
      EffectSet gestureTransform = new EffectSet();
      this.displayTransform.copyFrom(gestureTransform);
      // Glow strength is forced to 1.0 whatever the copied transform held.
      gestureTransform.glow.strength = 1.0f;
      // When dirty, the layer is drawn into baseImage and bufferF at the grid scale. Otherwise it
      // is drawn into bufferB and bufferC at the minimum scale, and baseImage is then resized from
      // bufferB. That resize must follow the draw, or baseImage would show the old bufferB.
      if (this.dirty) {
        float minGridScale = this.settings2.scaleMinGrid;
        applyDrawingLayer(ToolTypes.getGradientId(this.imageInfo.secondValue), gestureTransform, this.baseImage, this.bufferF, minGridScale);
      } else {
        float minScale = this.settings2.scaleMin;
        applyDrawingLayer(ToolTypes.getGradientId(this.imageInfo.secondValue), gestureTransform, this.bufferB, this.bufferC, minScale);
        RenderScriptBlur.resizeBuffer(appContext, this.baseImage, this.bufferB);
      }
    } catch (Exception e) {
      result = -1;
    } finally {
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
    return result;
  }

  private void startUpdate() {
    // Same retry and permit rules as startRender.
    while (this.permitLock.availablePermits() == 0) {
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startUpdate();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      new CountTask(this).execute(new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
  }

  /**
   * Same body and release rules as computeTarget.
   */
  private Integer computeTargetAlt() {
    Integer result = 0;
    Context appContext = getApplicationContext();
    try {
      EffectSet gestureTransform = new EffectSet();
      this.displayTransform.copyFrom(gestureTransform);
      gestureTransform.glow.strength = 1.0f;
      if (this.dirty) {
        float minGridScale = this.settings2.scaleMinGrid;
        applyDrawingLayer(ToolTypes.getGradientId(this.imageInfo.secondValue), gestureTransform, this.baseImage, this.bufferF, minGridScale);
      } else {
        float minScale = this.settings2.scaleMin;
        applyDrawingLayer(ToolTypes.getGradientId(this.imageInfo.secondValue), gestureTransform, this.bufferB, this.bufferC, minScale);
        RenderScriptBlur.resizeBuffer(appContext, this.baseImage, this.bufferB);
      }
    } catch (Exception e) {
      result = -1;
    } finally {
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
    return result;
  }

  private void startApply() {
    // Same retry and permit rules as startRender.
    while (this.permitLock.availablePermits() == 0) {
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startApply();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      new CheckTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
  }

  /**
   * Only activeMode 0 does work. Other modes return 0 with nothing drawn. A null bufferA gives -1.
   */
  private Integer computeStage() {
    Integer result = 0;
    try {
      if (this.activeMode == 0) {
        if (this.bufferA != null) {
          if (dirty) {
            // Dirty state uses 0.5 for both factors, clean state 0.75. The result keeps bufferA's
            // scale.
            ImageBuffer processed = applyEffectToCurrent(this.currentParams.firstValue, this.bufferA, this.layers, resolveSlot(this.currentParams.firstValue, mode), this.settings2.scaleMin, 0.5f, 0.5f);
            processed.scale = bufferA.scale;
          } else {
            ImageBuffer processed = applyEffectToCurrent(this.currentParams.firstValue, this.bufferA, this.layers, resolveSlot(this.currentParams.firstValue, mode), this.settings2.scaleMin, 0.75f, 0.75f);
            processed.scale = bufferA.scale;
          }
        } else {
          result = -1;
        }
      }
    } catch (Exception e) {
      result = -1;
    } finally {
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
    return result;
  }

  static void refreshRendererForStage(MainActivity activity) {
    activity.renderer.refresh();
  }

  /**
   * Each task holds the activity only weakly. If it has been collected, doInBackground returns -1
   * and onPostExecute does nothing.
   */
  static final class ProcessTask extends AsyncTask {
    private WeakReference<MainActivity> activityRef = null;

    ProcessTask(MainActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          return activity.runFinalize();
        }
      }
      return -1;
    }

    @Override
    protected final void onPostExecute(Object result) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          MainActivity.onFinalizeDone(activity);
        }
      }
    }
  }

  private void startReset() {
    // Same retry and permit rules as startRender.
    while (this.permitLock.availablePermits() == 0) {
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startReset();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      new ResetTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
  }

  static final class PrepareTask extends AsyncTask {
    private WeakReference<MainActivity> activityRef = null;

    PrepareTask(MainActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          return activity.runBlur();
        }
      }
      return -1;
    }

    @Override
    protected final void onPostExecute(Object result) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          activity.onBlurDone();
        }
      }
    }
  }

  /**
   * bufferB is replaced by the effect result. In the clean path, baseImage is then resized from
   * that new buffer.
   */
  private Integer computeCurrent() {
    Integer result = 0;
    Context appContext = getApplicationContext();
    try {
      IntPair pair = this.imageInfo;
      if (this.dirty) {
        ImageBuffer processed = applyEffectWithBase(pair.firstValue, this.bufferA, this.bufferB, this.effectParams, resolveSlot(pair.firstValue, mode), this.settings2.scaleMin, 0.5f, 0.5f);
        processed.scale = bufferA.scale;
        this.bufferB = processed;
      } else {
        ImageBuffer processed = applyEffectWithBase(pair.firstValue, this.bufferA, this.bufferB, this.effectParams, resolveSlot(pair.firstValue, mode), this.settings2.scaleMin, 0.75f, 0.75f);
        processed.scale = bufferA.scale;
        this.bufferB = processed;
        RenderScriptBlur.resizeBuffer(appContext, this.baseImage, processed);
      }
    } catch (Exception e) {
      result = -1;
    } finally {
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
    return result;
  }

  static final class LoadTask extends AsyncTask {
    private WeakReference<MainActivity> activityRef = null;

    LoadTask(MainActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          return activity.runCrop();
        }
      }
      return -1;
    }

    @Override
    protected final void onPostExecute(Object result) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          MainActivity.onCropDone(activity);
        }
      }
    }
  }

  private void startFinal() {
    // Same retry and permit rules as startRender.
    while (this.permitLock.availablePermits() == 0) {
      if ((this.pendingFlags2 & 0x1) != 0) {
        return;
      }
      if (new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        @Override
        public final void run() {
          MainActivity.this.pendingFlags2 &= ~1;
          MainActivity.this.startFinal();
        }
      }, 100L)) {
        this.pendingFlags2 |= 1;
        return;
      }
      this.pendingFlags2 &= ~1;
      if (!ThreadUtils.pause()) {
        return;
      }
    }
    try {
      this.permitLock.acquire();
      this.pendingFlags2 |= 2;
      new RestoreTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null, null});
    } catch (InterruptedException interruptedException) {
      releaseReadPermit();
      this.pendingFlags2 &= ~2;
    }
  }

  static void refreshRendererForRestore(MainActivity activity) {
    activity.renderer.refresh();
  }

  static final class ApplyTask2 extends AsyncTask {
    private WeakReference<MainActivity> activityRef = null;

    ApplyTask2(MainActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          return activity.resizeInBackground();
        }
      }
      return -1;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Only this task passes its result code on to the completion handler.
      Integer resultCode = (Integer)result;
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          MainActivity.onResizeDone(activity, resultCode);
        }
      }
    }
  }

  static final class ApplyTask extends AsyncTask {
    private WeakReference<MainActivity> activityRef = null;

    ApplyTask(MainActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          return activity.runApply();
        }
      }
      return -1;
    }

    @Override
    protected final void onPostExecute(Object result) {
      if (this.activityRef != null) {
        MainActivity activity = (MainActivity)this.activityRef.get();
        if (activity != null) {
          activity.onApplyDone();
        }
      }
    }
  }
}
