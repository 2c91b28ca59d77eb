package jp.eltabex.android.bokashimaru;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.concurrent.Semaphore;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.AppSettings;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.EffectTables;
import jp.eltabex.android.settings.SaveStore;
import jp.eltabex.android.settings.ViewFactory;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.board.sheet.SheetPanel;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.CropState;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.FileHistory;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.drawing.ImageBuffer;
import jp.eltabex.android.drawing.RenderScriptBlur;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.jni.NativeCopy;
import jp.eltabex.android.view.PuzzleSurfaceView;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;

public class MainActivity extends Activity implements
// イベント系
		View.OnTouchListener,
		// カスタムイベント系
		AppSettingView.OnSettingChangeListener,
		PagerPanel.PagerListener, PieceTrayView.Listener,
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
		ListPanel.ListListener,
		ChoicePair.Listener,
		TransformView.TransformListener,
		PieceBoard.CellClickListener
{
	private static float DEFAULT_SCALE = 0.5f;

	PuzzleSurfaceView renderer;
	private AdView adView = null;
	private InterstitialAd interstitialAd = null;
	private boolean firstRun = true;
	private boolean isProcessing = false;
	private int level = 2;
	private CropState cropState = null;
	private boolean busy = false;
	private boolean locked = false;
	boolean finished = false;
	/**
	 * A single permit, so at most one holder at a time.
	 */
	private final Semaphore busyLock = new Semaphore(1);
	private int pendingFlags = 0;
	private final FileHistory commandQueue = new FileHistory();
	private Timer timer = null;
	int mode = 0;
	private int nextState = 0;
	private final PieceResult pieceResult = null;
	private Uri imageUri = null;
	private Uri outputUri = null;
	private int errorFlags = 0;
	private int pendingMode = 0;
	EditToolBar drawView = null;
	private PieceBoard bottomBar = null;
	private ListPanel dialogView = null;
	ActionPanel effectView = null;
	ColorSwatchBar confirmButton = null;
	private EditorPanel cropView = null;
	BlurEditorPanel backView = null;
	private ButtonPanel dialogOverlay = null;
	private ThumbnailPanel backPanel = null;
	private CropPanel canvasView = null;
	private SheetPanel sheetPanel = null;
	private ProgressDialog progressDialog = null;
	private final ImageBuffer canvasState = new ImageBuffer();
	private AppSettingView editorView = null;
	private BlurManagerView dialogHolder = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here. Overlays are checked from the topmost down, and the first
		// match handles the key.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				if (editorView != null) {
					boolean ret = false;
					// Back is consumed whenever the content layout is attached, even when it is
					// disabled. The overlay is hidden only when it is detached.
					if (editorView.contentLayout.getParent() != null) {
						if (editorView.contentLayout.isEnabled())
							editorView.setExpanded(true);
						ret = true;
					}

					if (ret)
						return true;

					hideBoardOverlay(true);

					return true;

				} else if (dialogOverlay != null) {
					if (dialogOverlay.isEnabled()) {
						dialogOverlay.setEnabled(false);
						dialogOverlay.animate(false);
					}

					return true;

				} else if (ViewUtils.isAttached(canvasView)) {
					if (canvasView.isEnabled())
						refreshPage();
					
					return true;
					
				} else if (ViewUtils.isAttached(backView)) {
					// While backView is disabled, back does nothing.
					if (!backView.isEnabled())
						return true;

					final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.XPAAlertDialogStyle)
					// タイトル
					.a( getString( R.string.title_close_app ) )
					// メッセージ
					.b( getString( R.string.msg_close_app ) )
					.b( getString( R.string.button_return_edit ),
						new DialogInterface.OnClickListener() {
							
							@Override
							public final void onClick(
									DialogInterface dialog, int which
									) {
							}
							
						} )
					.a( getString( R.string.button_close_app ),
						new DialogInterface.OnClickListener() {
							
							@Override
							public final void onClick(
									DialogInterface dialog, int which
									) {
								cleanupAndClose();
								finish();
							}
							
						} )
					.b();
					// Both dialog buttons play no click sound.
					alertDialog.a( DialogInterface.BUTTON_POSITIVE ).setSoundEffectsEnabled( false );
					alertDialog.a( DialogInterface.BUTTON_NEGATIVE ).setSoundEffectsEnabled( false );
					return true;
				}

				// A disabled drawView or bottomBar swallows back without action.
				if ( ViewUtils.isAttached( drawView ) && !drawView.isEnabled() )
					return true;

				if ( ViewUtils.isAttached( bottomBar ) && !bottomBar.isEnabled() )
					return true;

				if (dialogHolder != null) {
					setPreviewVisible(true);
					
					return true;
				}

				if (confirmButton != null && confirmButton.isEnabled()) {
					if (confirmButton.isEnabled()) {
						confirmButton.setEnabled(false);
						
						animateBannerOut(true);
					}

					return true;
				}

				if (effectView != null && effectView.isEnabled()) {
					if (effectView.isEnabled()) {
						effectView.setEnabled(false);
						
						refreshPreview();
					}

					return true;
				}

				// backPanel reacts only in modes 4 and 7. In other modes the check falls through.
				if (backPanel != null && backPanel.isEnabled()) {
					if (mode == 4) {
						toggleOverlay(true);
						
						return true;
						
					} else if (mode == 7) {
						animateMenu(true);
						
						return true;
					}
				}

				if ( ViewUtils.isAttached( dialogView ) && dialogView.isEnabled() ) {
					if (mode == 3) {
						waitThenDone();
						
						return true;
						
					} else if (mode == 7) {
						animatePanel(true);
						
						return true;
					}
				}

				// An attached bottomBar always consumes back, but resets only when it is enabled
				// in mode 7.
				if ( ViewUtils.isAttached( bottomBar ) ) {
					if ( bottomBar.isEnabled() && mode == 7 )
						waitThenReset();
					
					return true;
				}

				if ( cropView != null && ViewUtils.isAttached( cropView ) && cropView.isEnabled() ) {
					enterResizeMode();
					
					return true;
				}

				// Outside mode 0, back requests state 2. In mode 0 it asks before returning to the
				// top.
				if (mode != 0) {
					nextState = 2;

					dispatchState();

				} else
					showBackToTopDialog();

				return true;
			}
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		isProcessing = true;
		
		if (adView != null) {
			adView.pause();
		}

		if (renderer != null) {
			// レンダラー一時停止
			renderer.onPause();
			
			if (renderer.isPieceReady()) {
				if ( renderer.dragging ) {
					renderer.dragging = false;
					
					// Waits at most 10 × 100 ms = 1 s on the calling thread for the renderer to
					// leave its gesture. An interrupt only skips to the next try.
					for (int i = 0; i < 10; i++) {
						try {
							Thread.sleep(100);

							if (!renderer.inGesture)
								break;
							
						} catch (InterruptedException e) {}
					}
					
					// The drawing is committed only if the gesture really ended. Otherwise the
					// stroke is dropped with the cleared drag flag.
					if (!renderer.inGesture)
						commitDrawing();
				}

				// State is persisted only in modes 0, 1, 4 and 6, and only when piece 0 has image
				// data.
				if (renderer.getPiece(0).image.data != null) {
					if (mode == 0
							|| mode == 1
							|| mode == 4
							|| mode == 6)
						persistState();
				}

				// Saved files and blur resources are released only when bit 8 is clear and layout
				// bit 2 is set.
				if ((errorFlags & 8) == 0) {
					if ((errorFlags & 2) != 0) {
						deleteFile(EffectTables.getSaveLabel(1));
						deleteFile(EffectTables.getSaveLabel(3));
						deleteFile(EffectTables.getSaveLabel(4));

						RenderScriptBlur.release();
						
						canvasState.reset();
					}
				}

				// If the commit fails, the queue is reopened in the app storage directory so later
				// commits have a target.
				if (!commandQueue.commit(EffectTables.getSettingLabel(5))) {
					commandQueue.open(AppConfig.getStorageDir(this)
							.getAbsolutePath(),
							EffectTables.getSettingLabel(6),
							EffectTables.getSettingLabel(7));
				}
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1002: {
				// An empty result array, as after a cancelled request, does nothing. Only the
				// first permission's result is checked.
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pickImage(true);
					
					} else {
						showPermissionDialog();
					}
				}
				
				break;
			}
			case 1003: {
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						pickImage(false);
					
					} else {
						showPermissionDialog();
					}
					
				}
				
				break;
			}
			case 1004: {
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						launchCamera();
						
					} else {
						showPermissionDialog();
					}
				}

				break;
			}
			case 1005: {
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						finishPendingWork();
						
					} else {
						showPermissionDialog();
					}
				}
				
				break;
			}
			case 1006: {
				if (grantResults != null && grantResults.length > 0) {
					// OK ボタンタップ
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						consumePendingUri();
						
					} else {
						showPermissionDialog();
					}
				}
				
				break;
			}
		}
	}
	@Override
	public void onRestart() {
		super.onRestart();
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState );
		
		imageUri = (Uri) savedInstanceState.get( "ss01" );
		// The keys and types here must match onSaveInstanceState. A missing int would fail when it
		// is unboxed.
		errorFlags = (Integer) savedInstanceState.get( "ss02" );
		pendingMode = (Integer) savedInstanceState.get( "ss03" );
		// Only bit 8 survives a restore. Clearing bit 2 makes the next onWindowFocusChanged run
		// the full layout again instead of the short size check.
		errorFlags &= 8;
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		isProcessing = false;
		
		switch ( adLoadCount ) {
		default:
			requestConsent();
			break;
		case 1:
			if (adView != null && interstitialAd != null) {
				adView.resume();
				// The banner is loaded only when the view's tag is not Boolean true and ads were
				// not yet enabled.
				if ((adView.getTag() == null || !(adView
						.getTag() instanceof Boolean) || !(Boolean) adView
						.getTag()) && !adsEnabled) {
					adsEnabled = true;
					
					loadBannerAd();
				}

				// The interstitial is reloaded only while firstRun is false, and setting it true
				// stops further reloads from here.
				if ( !interstitialAd.isLoading() && !firstRun ) {
					firstRun = true;
					loadInterstitialAd();
				}
			} else {
				releaseAds();

				setUpAds();
			}
			break;
		case 2:
			releaseAds();
			break;
		}

		try {
			// レンダラー一時停止復帰
			renderer.onResume();
			
			NativeCopy.initialize( 0 );
			// Configuration applies only for buffer offsets 0 and 1.
			if ( bufferOffset == 0 || bufferOffset == 1 )
				NativeCopy.setState( 1, 1 );

			if (renderer.isPieceReady()) {
				if ((errorFlags & 8) == 0 && (errorFlags & 2) != 0) {
					AppSettings settings3 = new AppSettings();
					
					boolean restore = settings3.loadSettings(this, EffectTables.getSettingLabel(0));
					
					// 保存済み設定が読めない、または別の設定なら読み込み直す
					if (!restore || currentSettings.id.compareTo( settings3.id ) != 0) {
						switch (mode) {
							case 3: {
								clearPreviewBuffers();
								clearPreviewRefs();
								animateViewSwap(true, false);
								
								break;
							}
							case 4: {
								clearSelection();
								animateBottomBar(true, true);
								
								break;
							}
							case 5: {
								animateEditPanel(true, false, false);
								break;
							}
							case 7: {
								switch ( appMode ) {
								case 0:
									clearBuffers();
									clearTempLayers();
									animateSwitch(true, false, false);
									break;
								case 1:
									clearDrawBuffers();
									resetTempLayers();
									animateSwitch(true, false, false);
									break;
								}
								
								break;
							}
							default:
								break;
						}
						
						renderer.resetBoard();
						
						startLoadImage();
						
						// This early return skips the rest of onResume, including re-enabling
						// backView at the end.
						return;
					}

					canvasState.allocate(imageSettings.imageSize.x, imageSettings.imageSize.y, 4);
					
					startDecodeTask();
				}
				
				renderer.resetPieces();

				switch (mode) {
					case 3: {
						if (bufferA != null)
							refreshPieces(false, true);
						
						renderer.forceRedraw();
						
						break;
					}
					case 7: {
						ImageBuffer work = applyEffectToBuffer(
								effectParams.type, bufferA, bufferB,
								effectSettings, resolveSlot(effectParams.type, mode),
								imageSettings.ratio, 1.0f, 0.75f, 0.75f);
						// The new work buffer keeps bufferA's scale, so the texture below is drawn
						// at the same scale.
						work.scale = bufferA.scale;
						bufferB = work;
						float ratio = imageSettings.ratio;
						applyDrawingLayer(EffectTables.getEffectTable(effectParams.tableIndex), displayTransform, bufferB, bufferC, ratio);
						RenderScriptBlur.resizeBuffer(
								this.getApplicationContext(), baseImage,
								bufferB);
						
						renderer.setPieceTextureScaled(1, bufferB, bufferB.scale);
						
						break;
					}
					default: {
						renderer.setPieceStatus(0, 1);
						renderer.setPieceStatus(1, 1);
						renderer.forceRedraw();
						
						break;
					}
				}
				
				// These statuses are set for every mode after the mode-specific branch, so every
				// path ends with pieces 0, 2 and 1 at status 1 and a redraw.
				renderer.setPieceStatus(0, 1);
				renderer.setPieceStatus(2, 1);
				renderer.setPieceStatus(1, 1);
			
				renderer.forceRedraw();
				
			} else if (backView != null) {
				boolean enabled = loadSavedGame();

				backView.setItemSelected(appMode, enabled);
			}
		} catch (Exception e) {
			if (renderer.isPieceReady()) {
				showTimerState();	
			}
		}
		
		if (backView != null) {
			backView.setEnabled(true);
		}
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		
		// The keys must match those read in onRestoreInstanceState.
		outState.putParcelable( "ss01", imageUri );
		outState.putInt( "ss02", errorFlags );
		outState.putInt( "ss03", pendingMode );
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		deleteDataFiles();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				break;
			}
			case MotionEvent.ACTION_UP: {
				// performClick is called only for views without a click listener. The return below
				// consumes every event.
				if (!v.hasOnClickListeners())
					v.performClick();
				
				break;
			}
		}
		
		return true;
	}
	@Override
	public void onUserLeaveHint() {
	}
	/* (非 Javadoc)
	 * @see android.app.Activity#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		int flags = errorFlags;
		
		// Bit 2 means the full layout has already run. After that, only a delayed check 100 ms
		// later re-runs layoutViews, and only if the container size has changed.
		if ((flags & 2) != 0) {
			Handler handler = new Handler( Looper.getMainLooper() );
			
			// postDelayed returns false when the message could not be queued. In that case the
			// size check runs at once so a changed size is still laid out.
			if ( !handler.postDelayed( new Runnable() {
				@Override
				public final void run() {
					if (screenSize.x != container.getWidth()
							|| screenSize.y != container.getHeight()) {
						layoutViews();
					}
				}
			}, 100 )
					&& (screenSize.x != container.getWidth() || screenSize.y != container
							.getHeight())) {
				layoutViews();
			}
			
			return;
		}
		
		// Bit 2 is set before the layout work, so any later focus change takes the short path
		// above.
		errorFlags = flags | 2;
		
		isDirty = true;

		screenSize.x = container.getWidth(); // ルート要素の横幅
		screenSize.y = container.getHeight(); // ルート要素の高さ

		float ds = ViewUtils.nonZero(
				getResources().getDisplayMetrics().density);
		int toolBarHeight = AppConfig.getToolBarHeight();
		int barHeight = AppConfig.getBarHeight();
		AppConfig.getMarginSize();
		int buttonSize = AppConfig.getButtonSize();
		AppConfig.getSheetSize();
		int iconSize = AppConfig.getIconSize();

		imageSettings.setScreenSize((float) screenSize.x, (float) screenSize.y);

		ViewUtils.setWidth(adView, screenSize.x);

		new ViewFactory();
		// panelTop is half the icon size, e.g. icon 48 → 24.
		final int panelTop = (int) (iconSize * 0.5f);
		// paddingVal is 95% of the button size, truncated, e.g. 48 × 0.95 = 45.6 → 45.
		final int paddingVal = (int) (buttonSize * 0.95f);
		boolean done = false;

		bottomPanel.setLayoutParams( ViewUtils.frameParams( 0, panelTop, screenSize.x, toolBarHeight ) );
		bottomPanel.layoutButtons( screenSize.x, iconSize, iconSize, paddingVal );
		ViewUtils.setTopMargin(bottomPanel, getBottomOffset(bottomPanel));

		int boardTop = ViewUtils.getEffectiveHeight( drawView );
		int boardWidth = screenSize.x;
		toolBoard.setLayoutParams( ViewUtils.frameParams( 0, boardTop, boardWidth, paddingVal ) );
		toolBoard.layoutCells( boardWidth, boardWidth - paddingVal - iconSize, iconSize, paddingVal );
		ViewUtils.setTopMargin(toolBoard, getBottomOffset(toolBoard));

		drawView.setLayoutParams( ViewUtils.frameParams( 0, 0, screenSize.x, barHeight ) );
		drawView.layoutTools( screenSize.x, iconSize, iconSize, buttonSize );
		ViewUtils.setTopMargin(drawView, getBottomOffset(drawView));

		dialogView.setLayoutParams( ViewUtils.frameParams( 0, 0, screenSize.x, barHeight ) );
		dialogView.setItemWidth(screenSize.x);
		ViewUtils.setTopMargin(dialogView, getBottomOffset(dialogView));

		pieceTray.setLayoutParams( ViewUtils.frameParams( 0, 0, screenSize.x, ViewUtils.getEffectiveHeight( pieceTray ) ) );
		ViewUtils.setTopMargin(pieceTray, getBottomOffset(pieceTray));
		int trayWidth = screenSize.x;
		int trayHeight = screenSize.y;
		pieceTray.setTrayWidth(trayWidth);

		// The banner sits directly above both the bottom bar area and barHeight, e.g. 1920 − 150 −
		// 150 = 1620.
		int bannerTop = screenSize.y - barHeight - ViewUtils.getEffectiveHeight( bottomBar );
		int borderLength = screenSize.x;
		bannerView.setLayoutParams(
				ViewUtils.frameParams(
				0, bannerTop,
				borderLength, AppConfig.getBannerHeight() + AppConfig.getButtonSize()
				) );

		// The pager is centred only when the banner is wider than 9 units, e.g. width 1080 and
		// unit 100 → minWidth 900 → left margin (1080 − 900) × 0.5 = 90.
		int minWidth = AppConfig.getUnitWidth() * 9;
		
		// 幅に余裕があればページャーを中央に寄せる
		PieceBoard pagerBoard = bannerView.pager.pieceBoard;
		if (borderLength > minWidth)
			ViewUtils.setLeftMargin(pagerBoard,
					(int) (((float) borderLength - minWidth) * 0.5f));

		// 右端から順にボタンを並べる
		int cellSize = AppConfig.getButtonSize();
		// Buttons sit right to left, one cell apart, e.g. width 1080 and cell 120 → right 960,
		// middle 840, left 720.
		int rightLeft = borderLength - cellSize;
		ViewUtils.resetMargins(bannerView.rightView);
		ViewUtils.setLeftMargin(bannerView.rightView, rightLeft);
		int middleLeft = rightLeft - cellSize;
		ViewUtils.resetMargins(bannerView.middleView);
		ViewUtils.setLeftMargin(bannerView.middleView, middleLeft);
		ViewUtils.resetMargins(bannerView.leftView);
		ViewUtils.setLeftMargin(bannerView.leftView, middleLeft - cellSize);

		ViewUtils.setTopMargin(bannerView, getBottomOffset(bannerView));

		if (backPanel != null) {
			// The height is 100 density-independent pixels, e.g. density 3 → 300 px.
			ViewFactory.setViewBounds(backPanel, screenSize.x, (int) (ds * 100.0f));
			ViewUtils.setTopMargin(backPanel, getBottomOffset(backPanel));
		}

		// The bottom bar is pinned to the screen bottom, e.g. 1920 − 150 = 1770.
		int bottomTop = screenSize.y - barHeight;
		bottomBar.setLayoutParams(
				ViewUtils.frameParams(
				0, bottomTop,
				screenSize.x, barHeight ) );
		bottomBar.layoutCells( screenSize.x, iconSize, iconSize, buttonSize );
		ViewUtils.setTopMargin(bottomBar, getBottomOffset(bottomBar));

		choicePair.setLayoutParams( ViewUtils.frameParams( 0, panelTop, screenSize.x, buttonSize ) );
		choicePair.layoutChoices( screenSize.x, iconSize, iconSize, buttonSize );
		ViewUtils.setTopMargin(choicePair, getBottomOffset(choicePair));

		/*
		 * 移動用のボード（タッチイベント取得用）を設定する
		 */
		dragOverlay.setLayoutParams(ViewUtils.frameParams(0, 0, 0, 0));

		int previewSize = AppConfig.getPreviewSize();
		// The preview is centred, e.g. (1080 − 600) × 0.5 = 240.
		int previewLeft = (int) ((screenSize.x - previewSize) * 0.5f);
		int previewTop = (int) ((screenSize.y - previewSize) * 0.5f);
		AppConfig.getPreviewInset();
		previewLayout.setSize( previewSize, previewSize );
		previewLayout.setLayoutParams( ViewUtils.frameParams( previewLeft, previewTop, previewSize, previewSize ) );
		ViewUtils.setTopMargin(previewLayout, getBottomOffset(previewLayout));
		
		if (canvasView != null) {
			canvasView.setCanvasSize(container.getWidth(),
					container.getHeight());
		}
		
		ViewUtils.addViewSafely( container, drawView );
		ViewUtils.addViewSafely( (ViewGroup) container, (View) bottomPanel );
		setOverlayView(renderer);
		
		paletteModel.setType(3);
		
		if (!SaveStore.loadSummary(this, EffectTables.getSettingLabel(1),
				paletteModel)) {
			paletteModel.reset();
			paletteModel.setType(3);
			
			// With no stored summary, the base length is the shorter screen side.
			paletteModel.setBaseLength((float) Math.min(screenSize.x, screenSize.y));
		}
		
		switchTool(bufferOffset);
		
		// Whenever outputUri is set, done stays false, so the empty-image check below runs only
		// when there is no pending output URI. On M and later the URI is consumed from
		// onRequestPermissionsResult case 1006.
		if (outputUri != null) {
			boolean pending;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				handlePermissionResult(1006);
				pending = false;
			} else {
				consumePendingUri();
				pending = true;
			}

			if (pending)
				consumePendingUri();
			else
				done = true;
		} else {
			done = true;
		}

		if (done && (errorFlags & 8) == 0) {
			
			ImageBuffer imageBuffer = renderer.getPiece(1).image;
			
			// A zero width or height means piece 1 has no image yet.
			if ( imageBuffer.width == 0 || imageBuffer.height == 0 )
				showTimerState();
		}
	}

	/**
	 * The task holds the activity weakly, so a pending task does not keep it alive. If the
	 * activity is gone, the background step returns -1 and the result is dropped.
	 */
	static final class ProcessTask extends
//	Process in background
	AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		ProcessTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					return activity.runFinalize();
			}
			
			return -1;
		}
		@Override
		protected final void onPostExecute(Object result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					activity.finalizeProcess();
			}
		}
	}
	
	static final class LoadTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		LoadTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					return activity.runCrop();
			}
			
			return -1;
		}
		@Override
		protected final void onPostExecute(Object result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					activity.pieceReady();
			}
		}
	}
	
	static final class ResizeTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		ResizeTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					return activity.resizeInBackground();
			}
			
			return -1;
		}
		@Override
		protected final void onPostExecute(Object value) {
			// This cast requires resizeInBackground to return an Integer. The -1 fallback boxes to
			// Integer too.
			Integer result = (Integer) value;
			
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					activity.onResizeDone(result);
			}
		}
	}

	static final class ApplyTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		ApplyTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					return activity.runApply();
			}
			
			return -1;
		}
		@Override
		protected final void onPostExecute(Object result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					activity.onApplyDone();
			}
		}
	}

	static final class PrepareTask extends AsyncTask {
		private WeakReference<MainActivity> activityRef = null;

		PrepareTask(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					return activity.runBlur();
			}
			
			return -1;
		}
		@Override
		protected final void onPostExecute(Object result) {
			if (activityRef != null) {
				MainActivity activity = activityRef.get();
				
				if (activity != null)
					activity.onBlurDone();
			}
		}
	}
}
