package jp.eltabex.android.bokashimaru;

import android.animation.Animator;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Semaphore;

import jp.eltabex.android.AppConfig;
import jp.eltabex.android.util.SlideAnimation;
import jp.eltabex.android.util.ThreadUtils;
import jp.eltabex.android.board2.ActionPanel;
import jp.eltabex.android.board2.ButtonPanel;
import jp.eltabex.android.board2.ChoicePair;
import jp.eltabex.android.board2.ColorSwatchBar;
import jp.eltabex.android.board2.ListPanel;
import jp.eltabex.android.board2.PieceBoard;
import jp.eltabex.android.board2.TransformView;
import jp.eltabex.android.board2.ViewUtils;
import jp.eltabex.android.crop.CropPanel;
import jp.eltabex.android.crop.EditorPanel;
import jp.eltabex.android.crop.ImageInfo;
import jp.eltabex.android.crop.OverlayMenu;
import jp.eltabex.android.model.shape.PieceResult;
import jp.eltabex.android.settings.AppSettingView;
import jp.eltabex.android.settings.BlurManagerView;
import jp.eltabex.android.settings.ButtonToolBar;
import jp.eltabex.android.settings.EditToolBar;
import jp.eltabex.android.settings.ToolTypes;
import jp.eltabex.android.settings.Transform;
import jp.eltabex.android.settings.ViewFactory;
import jp.eltabex.android.board.BlurEditorPanel;
import jp.eltabex.android.board.PagerPanel;
import jp.eltabex.android.board.PieceTrayView;
import jp.eltabex.android.board.ThumbnailPanel;
import jp.eltabex.android.view.PuzzleSurfaceView;

public class MainActivity
extends Activity
implements View.OnTouchListener, AppSettingView.OnSettingChangeListener, PagerPanel.PagerListener, PieceTrayView.Listener, BlurEditorPanel.OnTabSelectedListener, ThumbnailPanel.OnThumbnailClickListener, BlurManagerView.Listener, EditToolBar.ToolListener, ButtonToolBar.ButtonListener, PuzzleSurfaceView.TouchListener, OverlayMenu.ItemListener, CropPanel.Listener, EditorPanel.PanelListener, ButtonPanel.ButtonListener, ColorSwatchBar.SelectListener, ActionPanel.ActionListener, ListPanel.Listener, ChoicePair.Listener, TransformView.TransformListener, PieceBoard.CellClickListener {
    private AdView adView = null;
    private InterstitialAd interstitialAd = null;
    /**
     * Requests are personalized until this status changes. A status without a matching case in
     * buildAdRequest stops all ad loading.
     */
    private ConsentStatus consentStatus = ConsentStatus.PERSONALIZED;
    private boolean adsEnabled = true;
    private boolean firstRun = true;
    private boolean busy2 = false;
    PuzzleSurfaceView renderer;
    private int currentLayout = 2;
    private ImageInfo cacheSlotOne = null;
    private int adMobErrorCode = 0;
    private boolean blurring = false;
    /**
     * One permit shared by the ProcessTask started in scheduleRefresh and releaseReadPermit.
     */
    private final Semaphore permitLock = new Semaphore(1);
    private final Transform gameState = new Transform();
    private final PieceResult pieceResult = null;
    private LinearLayout bannerContainer = null;
    BlurEditorPanel backView = null;

    private void setUpAds() {
        MobileAds.initialize(this, this.getResources().getString(R.string.banner_ad_unit_id));
        MobileAds.setAppVolume(0.25f);
        AdView adView = new AdView(this);
        this.adView = adView;
        adView.setAdUnitId(this.getResources().getString(R.string.banner_ad_unit_id));
        this.adView.setAdSize(AdSize.SMART_BANNER);
        this.adView.setAdListener(new AdListener(){
            private int delayMs = 1000;
            private int maxDelayMs = 10000;
            private int retryCount = 0;
            private boolean reported = false;

            @Override
            public void onAdFailedToLoad(int n) {
                super.onAdFailedToLoad(n);
                MainActivity.this.adView.setTag(Boolean.FALSE);
                if (MainActivity.this.adsEnabled) {
                    // Up to four retries, spaced 1000, 1500, 2000 and 2500 ms, each adding 500 ms.
                    // After the fourth failure, or when busy2 is set, banners are switched off, so
                    // later failures do nothing until a load succeeds.
                    if (!MainActivity.this.busy2 && this.retryCount < 4) {
                        Runnable runnable = new Runnable(){
                            @Override
                            public void run() {
                                MainActivity.this.loadBannerAd();
                            }
                        };
                        // If the main looper will not accept the delayed post, the reload runs at
                        // once instead of being lost.
                        if (!new Handler(Looper.getMainLooper()).postDelayed(runnable, (long)this.delayMs)) {
                            MainActivity.this.loadBannerAd();
                        }
                        ++this.retryCount;
                        this.delayMs += 500;
                        if (this.delayMs >= this.maxDelayMs) {
                            this.delayMs = 1000;
                        }
                        return;
                    }
                    MainActivity.this.adsEnabled = false;
                    this.retryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                this.delayMs = 1000;
                this.retryCount = 0;
                MainActivity.this.adsEnabled = true;
                MainActivity.this.adView.setTag(Boolean.TRUE);
                // Only the first successful load adjusts the container. Later loads keep that
                // height even if the ad size changes.
                if (!this.reported) {
                    this.reported = true;
                    // The container was first sized from getPanelSize in updateBannerHeight; it is
                    // resized only when the loaded ad's height differs.
                    if (ToolTypes.getPanelSize(MainActivity.this) != MainActivity.this.adView.getAdSize().getHeight()) {
                        int n = MainActivity.this.adView.getAdSize().getHeight();
                        if (n > 0) {
                            // The container is set to the ad's height times the scale; a 50-unit
                            // banner at scale 2.0 gives 100 px.
                            ViewUtils.setHeight(MainActivity.this.bannerContainer, (int)((float)n * AppConfig.getDensity()));
                            Runnable runnable = new Runnable(){

                                @Override
                                public void run() {
                                    // While the blur editor is attached, only its children are
                                    // laid out again. Otherwise the whole screen is.
                                    if (ViewUtils.isAttached(MainActivity.this.backView)) {
                                        MainActivity.this.backView.layoutChildren(ViewUtils.getEffectiveWidth(MainActivity.this.backView), ViewUtils.getEffectiveHeight(MainActivity.this.backView));
                                        return;
                                    }
                                    MainActivity.this.layoutViews();
                                }
                            };
                            // Layout runs in a 10 ms post so it uses the new container height
                            // rather than the old one.
                            new Handler(Looper.getMainLooper()).postDelayed(runnable, 10L);
                        }
                    }
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }
        });
        ViewUtils.addViewSafely(this.bannerContainer, this.adView);
        // The container gets its estimated height before the first load, so the layout does not
        // jump when the banner arrives.
        this.updateBannerHeight();
        this.loadBannerAd();
        this.interstitialAd = new InterstitialAd(this);
        this.interstitialAd.setAdUnitId(this.getResources().getString(R.string.interstitial_ad_unit_id));
        this.interstitialAd.setAdListener(new AdListener(){
            private int delayMs = 5000;
            private int maxDelayMs = 10000;
            private int retryCount = 0;

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Each closed interstitial starts loading the next one, so one is ready for the
                // next showing.
                MainActivity.this.loadInterstitialAd();
            }

            @Override
            public void onAdFailedToLoad(int n) {
                super.onAdFailedToLoad(n);
                if (MainActivity.this.firstRun) {
                    // Interstitial retries use a fixed 5000 ms delay, at most four times, and only
                    // while firstRun is set. After that, retries stop until a load succeeds.
                    if (!MainActivity.this.busy2 && this.retryCount < 4) {
                        Runnable runnable = new Runnable(){

                            @Override
                            public void run() {
                                MainActivity.this.loadInterstitialAd();
                            }
                        };
                        if (!new Handler(Looper.getMainLooper()).postDelayed(runnable, (long)this.delayMs)) {
                            MainActivity.this.loadInterstitialAd();
                        }
                        ++this.retryCount;
                        return;
                    }
                    MainActivity.this.firstRun = false;
                    this.retryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                this.delayMs = 5000;
                this.retryCount = 0;
                // A successful load turns failure retries back on for the next failure.
                MainActivity.this.firstRun = true;
            }
        });
        this.loadInterstitialAd();
    }

    // Bit 1 of adMobErrorCode marks a pending delayed retry, bit 2 a running ProcessTask.
    private void scheduleRefresh(int n) {
        while (true) {
            // Layers 0 and 2 get mode 2 with the current rotation when it is positive. Otherwise
            // they get mode 0 with factor 1.0.
            if (ToolTypes.getLayoutIndex(n) == 5) {
                if (this.gameState.rotation > 0.0f) {
                    this.renderer.setPieceLayer(0, 2, this.gameState.rotation);
                    this.renderer.setPieceLayer(2, 2, this.gameState.rotation);
                } else {
                    this.renderer.setPieceLayer(0, 0, 1.0f);
                    this.renderer.setPieceLayer(2, 0, 1.0f);
                }
            }
            // The semaphore has one permit, so at most one ProcessTask runs at a time. A call that
            // finds it taken only schedules a retry 100 ms later.
            if (this.permitLock.availablePermits() == 0) {
                // Bit 1 keeps at most one delayed retry pending, so repeated calls while a
                // ProcessTask holds the permit do not stack up runnables.
                if ((this.adMobErrorCode & 1) == 0) {
                    Runnable runnable = new Runnable(){

                        @Override
                        public void run() {
                            MainActivity.this.adMobErrorCode = MainActivity.this.adMobErrorCode & ~1;
                            MainActivity.retryProcessing(MainActivity.this);
                        }
                    };
                    // postDelayed returns false when the main looper is exiting. The pending bit
                    // is then cleared, and if ThreadUtils.pause() returns true the loop runs again
                    // with n = -1 instead of giving up.
                    if (!new Handler(Looper.getMainLooper()).postDelayed(runnable, 100L)) {
                        this.adMobErrorCode &= ~1;
                        if (ThreadUtils.pause()) {
                            n = -1;
                            continue;
                        }
                    } else {
                        this.adMobErrorCode |= 1;
                    }
                }
                return;
            }
            try {
                this.permitLock.acquire();
                this.adMobErrorCode |= 2;
                new ProcessTask(this).execute(new Void[]{null, null, null});
                return;
            }
            catch (InterruptedException interruptedException) {
                this.releaseReadPermit();
                this.adMobErrorCode &= ~2;
                return;
            }
        }
    }

    /**
     * Every task holds the activity only weakly, so a running task does not keep a finished
     * activity alive. If the activity is gone, doInBackground returns -1 and onPostExecute skips
     * the callback.
     */
    static final class ProcessTask
    extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ProcessTask(MainActivity mainActivity) {
            this.activityRef = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        protected final Object doInBackground(Object ... objects) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.runFinalize();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object object) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                MainActivity.onProcessFinished(activity);
            }
        }
    }

    static final class LoadTask
    extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        LoadTask(MainActivity mainActivity) {
            this.activityRef = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        protected final Object doInBackground(Object ... objects) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.runCrop();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object object) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                MainActivity.onLoadFinished(activity);
            }
        }
    }

    static final class ApplyTask2
    extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask2(MainActivity mainActivity) {
            this.activityRef = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        protected final Object doInBackground(Object ... objects) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.resizeInBackground();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The cast needs resizeInBackground to return an Integer. The -1 fallback boxes to
            // Integer, so it also passes.
            Integer result = (Integer)object;
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                MainActivity.onResizeFinished(activity, result);
            }
        }
    }

    static final class ApplyTask
    extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        ApplyTask(MainActivity mainActivity) {
            this.activityRef = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        protected final Object doInBackground(Object ... objects) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.runApply();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object object) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                activity.onApplyFinished();
            }
        }
    }

    static final class PrepareTask
    extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        PrepareTask(MainActivity mainActivity) {
            this.activityRef = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        protected final Object doInBackground(Object ... objects) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.runBlur();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object object) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                activity.onBlurFinished();
            }
        }
    }

    static final class QueryTask
    extends AsyncTask {
        private WeakReference<MainActivity> activityRef = null;

        QueryTask(MainActivity mainActivity) {
            this.activityRef = new WeakReference<MainActivity>(mainActivity);
        }

        @Override
        protected final Object doInBackground(Object ... objects) {
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                return activity.checkReady();
            }
            return -1;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // As in ApplyTask2, checkReady must return an Integer for this cast to hold.
            Integer result = (Integer)object;
            MainActivity activity;
            if (this.activityRef != null && (activity = this.activityRef.get()) != null) {
                MainActivity.onQueryFinished(activity, result);
            }
        }
    }

    private void animateMenu(boolean bl) {
        if (this.backPanel == null) {
            return;
        }
        // Controls stay disabled from here on; nothing in this method turns them back on. If
        // backPanel is null, the method returns before this and leaves them untouched.
        this.setControlsEnabled(false);
        if (!bl) {
            this.setOverlayView(this.renderer);
            // The view that sits above the bottom bar depends on the layout: baseView in layout 1,
            // bannerView otherwise.
            LinearLayout viewGroup = this.currentLayout == 1 ? this.baseView : this.bannerView;
            View[] arrview = new View[]{this.backPanel};
            int[] arrn = new int[]{0};
            View[] arrview2 = new View[]{this.bottomBar2, viewGroup};
            int[] arrn2 = new int[]{2, 2};
            // The first view list slides in and the second slides out. The hide branch below makes
            // the same call with the lists swapped.
            SlideAnimation.animateTransition(this.container, null, this.screenSize, true, 200L, arrview, arrn, arrview2, arrn2, new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.onThumbnailPanelShown(MainActivity.this);
                }
            });
            this.refreshBottomBar();
            return;
        }
        LinearLayout viewGroup = this.currentLayout == 1 ? this.baseView : this.bannerView;
        View[] arrview = new View[]{this.bottomBar2, viewGroup};
        int[] arrn = new int[]{2, 2};
        View[] arrview3 = new View[]{this.backPanel};
        int[] arrn3 = new int[]{0};
        SlideAnimation.animateTransition(this.container, null, this.screenSize, true, 200L, arrview, arrn, arrview3, arrn3, new SlideAnimation(){

            @Override
            public final void onPrepare() {
                MainActivity.onThumbnailPanelHidden(MainActivity.this);
            }
        });
    }

    /**
     * Before any ad loads, the container is sized from getPanelSize times the scale. onAdLoaded
     * corrects it to the real ad height.
     */
    private void updateBannerHeight() {
        int n = ToolTypes.getPanelSize(this);
        ViewUtils.setHeight(this.bannerContainer, (int)((float)n * AppConfig.getDensity()));
    }

    private void setLayoutMode(int choiceIndex) {
        // Choosing the mode that is already active switches it off. Choice 1 gives 1 unless
        // currentMode is 1, choice 2 gives 2 unless currentMode is 2, and any other choice gives
        // -1.
        int n = choiceIndex != 1 ? (choiceIndex != 2 ? -1 : (this.currentMode != 2 ? 2 : -1)) : (this.currentMode != 1 ? 1 : -1);
        // currentLayout keeps its previous value when the result is -1.
        if (n == 1) {
            this.currentLayout = 1;
        } else if (n == 2) {
            this.currentLayout = 2;
        }
        // Both cells are reset to the text color first, so only the chosen one keeps the accent
        // color.
        this.bottomBar2.updateCell(1, this.colorScheme.textColor);
        this.bottomBar2.updateCell(2, this.colorScheme.textColor);
        if (n == 1) {
            this.bottomBar2.updateSecondCell(0, this.colorScheme.accentColor);
        } else {
            this.bottomBar2.updateSecondCell(2, this.colorScheme.textColor);
        }
        ViewUtils.removeFromParent(this.dialogView);
        ViewUtils.removeFromParent(this.baseView);
        if (n != -1) {
            this.bottomBar2.updateCell(n, this.colorScheme.accentColor);
            ViewUtils.insertViewAfter(this.container, this.menuPanel, this.adHelper);
            ViewUtils.insertViewAfter(this.container, this.bannerView, this.adHelper);
            // In layout 1, baseView takes bannerView's place. That is why the animation code picks
            // baseView when currentLayout is 1.
            if (this.currentLayout == 1) {
                ViewUtils.removeFromParent(this.bannerView);
                ViewUtils.addViewSafely(this.container, this.baseView);
            }
        } else {
            ViewUtils.removeFromParent(this.menuPanel);
            ViewUtils.removeFromParent(this.bannerView);
        }
        if (this.currentLayout != 1) {
            this.applyPreview();
        } else {
            this.refreshPreviewTransform(true);
        }
        // currentMode changes only after the preview is refreshed, so applyPreview and
        // refreshPreviewTransform still see the old mode.
        this.currentMode = n;
        this.applyLayoutMode(n, this.toolState.option);
        this.updateToolEnabled(this.currentMode, this.toolState.tool, this.toolState.option);
    }

    private void animatePanel(boolean bl) {
        this.setControlsEnabled(false);
        LinearLayout viewGroup = this.bannerView;
        if (!bl) {
            this.bannerView.selected = true;
            this.baseView.interacting = true;
            this.setOverlayView(this.renderer);
            // dialogView's top margin is set before it slides in, so it starts from the right
            // offset.
            ViewUtils.setTopMargin(this.dialogView, this.getBottomOffset(this.dialogView));
            LinearLayout viewGroup2 = this.currentLayout == 1 ? this.baseView : this.bannerView;
            View[] arrview = new View[]{this.dialogView};
            int[] arrn = new int[]{0};
            View[] arrview2 = new View[]{this.bottomBar2, viewGroup2};
            int[] arrn2 = new int[]{2, 2};
            SlideAnimation.animateTransition(this.container, null, this.screenSize, true, 200L, arrview, arrn, arrview2, arrn2, new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.onListPanelShown(MainActivity.this);
                }
            });
            return;
        }
        LinearLayout viewGroup3 = this.currentLayout == 1 ? this.baseView : viewGroup;
        View[] arrview = new View[]{this.bottomBar2, viewGroup3};
        int[] arrn = new int[]{2, 2};
        View[] arrview3 = new View[]{this.dialogView};
        int[] arrn3 = new int[]{0};
        SlideAnimation.animateTransition(this.container, null, this.screenSize, true, 200L, arrview, arrn, arrview3, arrn3, new SlideAnimation(){

            @Override
            public final void onPrepare() {
                MainActivity.onListPanelHidden(MainActivity.this);
            }
        });
    }

    private void releaseAds() {
        AdView adView = this.adView;
        if (adView != null) {
            ViewUtils.removeFromParent(adView);
            // The listener is cleared before destroy so no further callbacks reach this activity.
            // Retry runnables that are already posted still call loadBannerAd, which does nothing
            // once adView is null.
            this.adView.setAdListener(null);
            this.adView.destroy();
            this.adView = null;
        }
        InterstitialAd interstitialAd = this.interstitialAd;
        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            this.interstitialAd = null;
        }
    }

    private void createOverlay(int n) {
        // Any earlier panel is detached before its replacement is built, so only one is in the
        // container.
        if (this.backPanel != null) {
            ViewUtils.removeFromParent(this.backPanel);
        }
        // The values equal Android's Color.BLACK (0xFF000000), Color.DKGRAY (0xFF444444) and
        // Color.WHITE (-1). On a black background the panel colors are white, otherwise dark gray.
        int n2 = this.colorScheme.backgroundColor != -16777216 ? -12303292 : -1;
        new ViewFactory();
        this.backPanel = ViewFactory.createBitmapView(this, this.screenSize.x, this.screenSize.y, AppConfig.getBaseSize(), this.filterParams, n, n2, n2);
        this.backPanel.applyTheme(this.colorScheme);
        ViewUtils.setTopMargin(this.backPanel, this.getBottomOffset(this.backPanel));
        // n is reused as the panel height: scale 2.0 gives 200 px.
        n = (int)(AppConfig.getDensity() * 100.0f);
        int width = this.screenSize.x;
        AppConfig.getBaseSize();
        ViewFactory.setViewBounds(this.backPanel, width, n);
        // The top margin is set again because setViewBounds changes the size that getBottomOffset
        // works from.
        ViewUtils.setTopMargin(this.backPanel, this.getBottomOffset(this.backPanel));
    }

    private void animateBannerOut(boolean bl) {
        if (!bl) {
            View[] arrview = new View[]{this.confirmButton};
            int[] arrn = new int[]{2};
            // The button starts fully transparent so it does not show before the animation brings
            // it in.
            this.confirmButton.setAlpha(0.0f);
            SlideAnimation.animateTransition(this.container, this.effectView, this.screenSize, true, 200L, arrview, arrn, null, null, new SlideAnimation(){

                @Override
                public final void onPrepare() {
                }
            });
            return;
        }
        View[] arrview = new View[]{this.confirmButton};
        int[] arrn = new int[]{2};
        SlideAnimation.animateTransition(this.container, this.effectView, this.screenSize, true, 200L, null, null, arrview, arrn, new SlideAnimation(){

            @Override
            public final void onPrepare() {
                if (MainActivity.this.confirmButton != null) {
                    ViewUtils.removeFromParent(MainActivity.this.confirmButton);
                    MainActivity.this.confirmButton.listener = null;
                    MainActivity.onSwatchBarRemoved(MainActivity.this);
                }
            }
        });
    }

    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = null;
        Bundle bundle = new Bundle();
        bundle.putString("max_ad_content_rating", "T");
        // Any consent status other than PERSONALIZED or NON_PERSONALIZED builds no request. The
        // null result makes loadBannerAd and loadInterstitialAd skip the load.
        switch (this.consentStatus) {
            default: {
                break;
            }
            case PERSONALIZED: {
                builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                break;
            }
            case NON_PERSONALIZED: {
                Bundle bundle2 = new Bundle();
                // The AdMob "npa" = "1" extra asks for non-personalized ads. The content-rating
                // bundle is still added alongside it.
                bundle2.putString("npa", "1");
                builder = new AdRequest.Builder();
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle);
                builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle2);
            }
        }
        if (builder == null) return null;
        return builder.addTestDevice("YOUR_TEST_DEVICE_ID_1").addTestDevice("YOUR_TEST_DEVICE_ID_2").addTestDevice("YOUR_TEST_DEVICE_ID_3").addTestDevice("YOUR_TEST_DEVICE_ID_4").addTestDevice("YOUR_TEST_DEVICE_ID_5").addTestDevice("YOUR_TEST_DEVICE_ID_6").addTestDevice("YOUR_TEST_DEVICE_ID_7").addTestDevice("YOUR_TEST_DEVICE_ID_6").addTestDevice("YOUR_TEST_DEVICE_ID_8").addTestDevice("YOUR_TEST_DEVICE_ID_9").addTestDevice("YOUR_TEST_DEVICE_ID_10").addTestDevice("YOUR_TEST_DEVICE_ID_11").addTestDevice("YOUR_TEST_DEVICE_ID_12").build();
    }

    private void hideBoardOverlay(boolean bl) {
        FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.mainBackView);
        // If either view is missing, the pending view is cleared at once with no animation.
        if (this.backView != null && this.editorView != null) {
            if (!bl) {
                this.panelState = ScreenState.OVERLAY_PANEL;
                this.backedUp = ScreenState.OVERLAY_BACKUP;
                this.editMode = ScreenState.OVERLAY_EDIT;
                ViewUtils.addViewSafely(frameLayout, this.editorView);
                this.editorView.refresh();
                View[] arrview = new View[]{this.editorView};
                int[] arrn = new int[]{0};
                // The back view is disabled during the 300 ms slide so it ignores touches under
                // the editor.
                this.backView.setEnabled(false);
                SlideAnimation.animateTransition(frameLayout, null, this.screenSize, true, 300L, arrview, arrn, null, null, new SlideAnimation(){

                    @Override
                    public final void onPrepare() {
                        MainActivity.onSettingViewShown();
                    }
                });
                return;
            }
            View[] arrview = new View[]{this.editorView};
            int[] arrn = new int[]{0};
            this.backView.setEnabled(false);
            SlideAnimation.animateTransition(frameLayout, null, this.screenSize, true, 300L, null, null, arrview, arrn, new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.this.clearPendingView();
                }
            });
            return;
        }
        this.clearPendingView();
    }

    private void loadBannerAd() {
        // A null adView means the ads were released. This guard makes delayed retries harmless
        // after that.
        if (this.adView != null) {
            AdRequest adRequest = this.buildAdRequest();
            if (adRequest != null) {
                this.adView.loadAd(adRequest);
            }
        }
    }

    /**
     * Static entry point so the task and animation callbacks can re-enable the controls.
     */
    static void restoreControls(MainActivity mainActivity) {
        mainActivity.updateControlState(true, null);
    }

    private void slideBannerPanel(boolean bl) {
        FrameLayout frameLayout = (FrameLayout)this.findViewById(R.id.mainBackView);
        SlideAnimation animation;
        if (!bl) {
            this.panelState = ScreenState.OVERLAY_PANEL;
            this.backedUp = ScreenState.OVERLAY_BACKUP;
            this.editMode = ScreenState.OVERLAY_EDIT;
            ViewUtils.addViewSafely(frameLayout, this.dialogHolder);
            // Only the show path disables controls; the hide path leaves them as they are.
            this.setControlsEnabled(false);
            // The height is read once, when the method is called. The panel slides up from that
            // distance to 0 when shown, and back down by the same amount when hidden.
            final int n = ViewUtils.getEffectiveHeight(frameLayout);
            animation = new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.onSlideInFinished();
                    MainActivity.onDialogHolderShown(MainActivity.this);
                }

                @Override
                public final void collectAnimators(List<Animator> list) {
                    this.addFloatAnimator(list, MainActivity.this.dialogHolder, "translationY", n, 0.0f, 200);
                }
            };
        } else {
            final int n = ViewUtils.getEffectiveHeight(frameLayout);
            animation = new SlideAnimation(){

                @Override
                public final void onPrepare() {
                    MainActivity.onDialogHolderHidden(MainActivity.this);
                }

                @Override
                public final void collectAnimators(List<Animator> list) {
                    this.addFloatAnimator(list, MainActivity.this.dialogHolder, "translationY", 0.0f, n, 200);
                }
            };
        }
        SlideAnimation.playAnimations(200L, animation);
    }

    private void loadInterstitialAd() {
        if (this.interstitialAd != null) {
            AdRequest adRequest = this.buildAdRequest();
            if (adRequest != null) {
                this.interstitialAd.loadAd(adRequest);
            }
        }
    }

}
