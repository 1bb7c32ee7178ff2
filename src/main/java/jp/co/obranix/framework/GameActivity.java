/*
 * Hosts the native game engine on Android. It loads the "game" library, builds one RelativeLayout
 * holding a GLView and several overlay views, and forwards lifecycle, touch and key input to
 * native methods. Platform callbacks and the static helpers that native code calls do not touch
 * views directly; they post UIEvent objects to EventQueue. run() drains that queue on the main
 * thread through execUIRequest and reschedules itself on handler_ every intervalAtSleep or
 * intervalAtAlive_ milliseconds. Resume is held back until the device is unlocked and the
 * orientation matches. In-app billing is a small state machine in iabState_: purchases are sent to
 * a server on a worker thread and consumed only after the server accepts them.
 */
package jp.co.obranix.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.kamcord.android.Kamcord;

import it.partytrack.sdk.Track;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import jp.co.CAReward_Ack.CARAdIdManager;
import jp.co.CAReward_Media.CARMIntent;
import jp.co.cyberagent.adteck.SDK;
import jp.co.obranix.framework.crypto.AES;
import jp.co.obranix.framework.iab.IabHelper;
import jp.co.obranix.framework.iab.IabResult;
import jp.co.obranix.framework.iab.Inventory;
import jp.co.obranix.framework.iab.Purchase;
import jp.noahapps.sdk.Noah;

import net.adways.appdriver.sdk.ADAService;

import org.json.JSONObject;

/**
 * Implements Runnable so the activity itself is the UI timer task posted to handler_. The Noah
 * listener interfaces receive that SDK's callbacks, which adjust banner, review and reward views
 * directly or notify native code.
 */
public class GameActivity extends Activity implements Runnable, Noah.OnConnectedListener, Noah.On15minutesListener, Noah.OnCommittedListener, Noah.OnBannerListener, Noah.OnBannerViewListener, Noah.OnDeletedListener, Noah.OnReviewListener, Noah.OnRewardViewListener, Noah.OnGUIDListener
{
	// ライブラリロード
	static {
		// A load failure is swallowed here. The first native call in onCreate then throws
		// UnsatisfiedLinkError, and onCreate's catch turns that into finish().
		try {
			System.loadLibrary("game");
		}
		catch (final Throwable ignored) {}
	}

	// IME関連
    private static final int InputTextDisplayModeAny      = 0;
    /**
     * Only the password mode is tested: TypeInputTextLaunch passes displayMode ==
     * InputTextDisplayModePassword to InputTextView.start, so any other value gives plain display.
     */
    private static final int InputTextDisplayModePassword = 1;
	/**
	 * Only the number mode is tested: it becomes the numeric flag passed to InputTextView.start,
	 * and the alphabet and kana values both fall into the non-numeric case.
	 */
	private static final int InputTextInputModeNumber   = 0;
	private static final int InputTextInputModeAlphabet = 1;
	private static final int InputTextInputModeKana     = 2;
	private static final int maxInputNum_   = 20;

    // In-App Billingの結果
    static final int IABResultCodeSuccess      = 0;
    /**
     * Codes carried in UIEvent.code for TypeIABFinished and handed to onIABFinished. This class
     * sets Success, Error, Canceled, Purchasing, NetworkError and ServerError.
     */
    static final int IABResultCodeError        = 1;
    static final int IABResultCodeCanceled     = 2;
    static final int IABResultCodeNoPermission = 3;
    static final int IABResultCodePurchasing   = 4;
    static final int IABResultCodeProductError = 5;
    static final int IABResultCodeNetworkError = 6;
    static final int IABResultCodeServerError  = 7;

    // CAリワード関連
    private static String uid_;
    /**
     * Static copies of the CA reward launch arguments. launchCARewardOfferwall is static, and the
     * intent is built later inside the SDK's onSDKReady callback, so the values must outlive the
     * call.
     */
    private static String caUrl_;
    private static String caAppKey_;
    private static String caApiKey_;
    private static String caLoadingMsg_;
    private static String caMOwnerId_;
    private static String caMId_;
    /**
     * Kept so the onSDKReady callback can read getStatus() and the ad id from the same manager
     * that was started.
     */
    private static CARAdIdManager _carAdIdManager = null;

    // 起動パラメータ
    public static String linkParameter = "";

    // GPS結果
    private static final int GpsRcNone         = 0;
    /**
     * Reasons passed to notifyLocationErrorNDK. DebugMode is sent when mock locations are allowed,
     * NoPermission when neither the network nor the GPS provider is enabled, and Error on an
     * exception or an OUT_OF_SERVICE status.
     */
    private static final int GpsRcError        = 1;
    private static final int GpsRcNoPermission = 2;
    private static final int GpsRcDebugMode    = 3;

    // Noahパス結果
    private static final int NoahPassBannerError    = 3;
    /**
     * Values sent through notifyNoahPassBannerNDK and notifyNoahPassReviewNDK. The banner and
     * review sets share the value 2 but travel on separate native calls.
     */
    private static final int NoahPassBannerFinished = 2;
    private static final int NoahPassReviewIdle     = 0;
    private static final int NoahPassReviewRunning  = 1;
    private static final int NoahPassReviewFinished = 2;

	// 基本
	private static final int			intervalAtSleep       = 66;
    /**
     * Set in onCreate and cleared in onFinished. Static helpers launch activities through it, the
     * key handlers swallow input while it is null, and onFinished tears down only when it still
     * points at this instance.
     */
    private static GameActivity         activity_             = null;
	/**
	 * True only after a TypeResume event has fully restored the game, and false from onPause.
	 * run() uses it to choose between intervalAtAlive_ and intervalAtSleep.
	 */
	private        boolean              isRunning_;
	/**
	 * Starts true. It drops to false for good if orientation.png cannot be decoded, so the asset
	 * is not opened again and the hint view is never attached.
	 */
	private        boolean              isExistOrientationImage_;
	private        RelativeLayout       layout_;
    private        Bitmap               orientationImage_;
    private        ImageView            orientationView_;
	private        GLView               gl_;
	private        InputTextView        inputText_;
	private        BrowserView          browser_;
	private        OfferwallView        offerwall_;
	private        AccountDialog        chooseAccount_;
	private        ProfileView          profile_;
	private        UIDialog             dialog_;
	private        Indicator            indicator_;
	/**
	 * The reward view currently shown. It is replaced by onRewardView and removed once
	 * npRewardViewLimitTime_ has passed at the end of execUIRequest.
	 */
	private        View                 npRewardView_;
	private        AlertDialog          killDialog_;

	private RelativeLayout							npRewardLayout_;
	private RelativeLayout.LayoutParams				npRewardLayoutParam_;
	private RelativeLayout.LayoutParams				npRewardViewParam_;
	private RelativeLayout							bannerParentLayout_;
	private LinearLayout							bannerChildLayout_;
    /**
     * Remembers that a review dialog was requested, so onConnect shows it again after a reconnect.
     * Only onReview clears it, for the results it handles.
     */
    private boolean                                 isShownReview_;

    /**
     * Banner size chosen by getBannerTypeId when TypeNoahShowBanner runs. onConnect reuses it to
     * rebuild the banner after a reconnect.
     */
    private int bannerType_;
    /**
     * Whether the game wants the banner visible. onPause removes the banner views but keeps this
     * flag, so the onConnect that follows the next resume rebuilds the banner.
     */
    private boolean isShownBanner_;
	private long npRewardViewLimitTime_;
	/**
	 * An empty string means no GUID has been requested. A non-empty value is sent again on every
	 * successful connect.
	 */
	private String noahGUID_ = "";

	// ビュー関連
	private final RelativeLayout.LayoutParams       inputTextParam_ = new RelativeLayout.LayoutParams(0, 0);
	/**
	 * Holds x, y, width and height as requested through setInputTextLocation. The first resume
	 * sets it to the whole GL surface.
	 */
	private final int[]                             inputTextLoc_   = new int[4];
	private final RelativeLayout.LayoutParams       browserParam_   = new RelativeLayout.LayoutParams(0, 0);
	private final int[]                             browserLoc_     = new int[4];
	/**
	 * Although built as MATCH_PARENT, the first completed resume overwrites its margins and size
	 * with the GL surface size.
	 */
	private final RelativeLayout.LayoutParams       offerwallParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	private final RelativeLayout.LayoutParams       chooseAccountParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	/**
	 * The first resume sets it to the largest square centred in the GL surface.
	 */
	private final RelativeLayout.LayoutParams       profileParam_   = new RelativeLayout.LayoutParams(0, 0);
	private final RelativeLayout.LayoutParams       dialogParam_    = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	private final RelativeLayout.LayoutParams       indicatorParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    // プッシュ用
    private String                                  senderId_ = "";
    /**
     * Stays "" until a registration succeeds. A non-empty value is handed to registerIdNDK.
     */
    private String                                  regId_ = "";
    private GoogleCloudMessaging                    gcm_ = null;

	// タッチ
	private final float							    touch_[] = new float[40];

	// 汎用ハンドラ
	private final Handler handler_ = new Handler();

	// UI関連
	private int								intervalAtAlive_ = intervalAtSleep;
	private boolean							isInitedUI_;
	/**
	 * Local holding queue. An event is polled only after it has been handled, so a TypeResume that
	 * cannot finish yet stays at the head and blocks every later event until a following tick.
	 */
	private final Queue<UIEvent>			uiQ_ = new LinkedList<UIEvent>();
	/**
	 * A Configuration orientation value taken from this activity's manifest entry. It decides the
	 * accepted orientation, the Noah orientation argument and the banner type.
	 */
	private int enableOrientation_;
	private boolean							isInitedGL_;
	/**
	 * Number of ticks still to wait after the device is unlocked and oriented correctly before a
	 * pending resume goes ahead.
	 */
	private int								resumeWaitCnt_;
	private int								resumeWaitInterval_ = 500;
	/**
	 * These flags record which overlays are open. onPause detaches every overlay, and the resume
	 * path reattaches exactly those whose flag is still set.
	 */
	private boolean							nowInputingText_;
	private boolean							nowBrowsing_;
	private boolean							nowChoosingAccounting_;
	private boolean							nowProfileEditting_;
	private boolean							hasDialog_;
	private boolean							hasIndicator_;

	//////////////////////////////////
	// Activityのライフサイクル処理
	//////////////////////////////////

	@Override
    protected final void onCreate(final Bundle state)
    {
        // Every setup step sits in one try block. Any Throwable, including a missing native
        // library, ends in finish() and a return, so the later location and Kamcord setup never
        // runs against null views.
        super.onCreate(state);
        try {
	    	// 基本設定
	    	activity_ = this;

            Utils.onStart(this);
            // Window features must be requested before setContentView, which is why this comes
            // before the layout is installed.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // 方向判定
            enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
            // Scans the manifest activities for the entry whose name equals getLocalClassName().
            // Portrait is chosen only when that entry declares exactly
            // SCREEN_ORIENTATION_PORTRAIT; any other declaration, or a failed lookup, leaves
            // landscape.
            try {
                final PackageManager mgr = getPackageManager();
                final PackageInfo packageInfo = mgr.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                for (final ActivityInfo ai : packageInfo.activities) {
                    if (ai.name.equals(getLocalClassName())) {
                        if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == ai.screenOrientation) {
                            enableOrientation_ = Configuration.ORIENTATION_PORTRAIT;
                        }
                        else {
                            enableOrientation_ = Configuration.ORIENTATION_LANDSCAPE;
                        }
                        break;
                    }
                }
            }
            catch (final Throwable ignored) {
            }
            // Locks the window to the orientation chosen above. The resume gate later compares the
            // live configuration against enableOrientation_.
            setRequestedOrientation((Configuration.ORIENTATION_PORTRAIT == enableOrientation_) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

	        // ネイティブ依存処理1
	        String s = getFilesDir().toString();
	        if (!(s.isEmpty() || s.charAt(s.length() - 1) == '/')) {
                s = new StringBuilder().append(s).append('/').toString();
	        }
	        final String ver = Build.VERSION.RELEASE;
	        final String model = Build.MODEL;
	        onCreateNDK(s.getBytes(), ver.getBytes(), model.getBytes(), getAssets());

            // プッシュ
            try {
                boolean f = false;
                final PackageManager mgr = getPackageManager();
                final PackageInfo packageInfo = mgr.getPackageInfo(getPackageName(), PackageManager.GET_SERVICES);
                for (final ServiceInfo si : packageInfo.services) {
                    final int p = si.name.lastIndexOf('.');
                    final String n = (p >= 0) ? si.name.substring(p + 1) : "";
                    if (n.equals("GCMIntentService")) {
                        final Class<?> c = Class.forName(si.name);
                        if (c != null) {
                            final Field f2 = c.getField("SENDER_ID");
                            if (f2 != null) {
                                f = true;
                                senderId_ = (String)(f2.get(null));
                                break;
                            }
                            else {
                                throw new RuntimeException("Not Found `SENDER_ID` variable!!");
                            }
                        }
                    }
                }
                if (!f) {
                    throw new RuntimeException("Not Found `GCMIntentService` Class!!");
                }
            }
            catch (final Throwable ignored) {
            }
            // First tries to register synchronously. Any failure leaves regId_ as "", and the else
            // branch then retries on a background thread.
            try {
                gcm_ = GoogleCloudMessaging.getInstance(this);
                regId_ = gcm_.register(senderId_);
            }
            catch (final Throwable ignored) {
            }
            if (!regId_.equals("")) {
                registerIdNDK(regId_.getBytes());
            }
            else {
        		registerInBackground();
            }

	        // オーディオプレイヤー
	        boolean  isSyncBgm = false;
	        boolean  isSyncSe  = false;
	        try {
	            isSyncBgm = Utils.getSystemString("SYS:BGM").toLowerCase().equals("sync");
	            isSyncSe  = Utils.getSystemString("SYS:SE").toLowerCase().equals("sync");
	        }
	        catch (final Throwable ignored) {}
	        AudioPlayer.onLoad(isSyncBgm, isSyncSe);

	        // イベントキュー
            EventQueue.clear();

            // In-App Billing
            onCreateIAB();

	    	// レイアウト
            layout_ = new RelativeLayout(this);
            setContentView(layout_);

            // ノア
            npRewardLayout_ = new RelativeLayout(this);
            npRewardLayout_.setGravity(Gravity.LEFT | Gravity.TOP);
            npRewardLayoutParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
            npRewardViewParam_ = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            bannerParentLayout_ = new RelativeLayout(this);
            bannerChildLayout_ = new LinearLayout(this);

        	// UI依存処理
            orientationView_ = new ImageView(this);
            orientationImage_ = null;
            isExistOrientationImage_ = true;
            isRunning_ = false;

        	// Each view is created here but attached to layout_ only by execUIRequest, once a
        	// resume is allowed to proceed.
        	gl_ = new GLView(this);
        	gl_.onCreate();

        	inputText_ = new InputTextView(this);
       		inputText_.onCreate();

        	browser_ = new BrowserView(this);
        	browser_.onCreate();

        	offerwall_ = new OfferwallView(this);
       	 	offerwall_.onCreate();

        	chooseAccount_ = new AccountDialog(this);
       	 	chooseAccount_.onCreate();

       	 	profile_ = new ProfileView(this);
        	profile_.onCreate();

        	dialog_ = new UIDialog(this);
        	dialog_.onCreate();

			indicator_ = new Indicator(this);
			indicator_.onCreate();

        	// Noah
        	noahGUID_ = "";
        	// Noah debug mode comes from native code, so the native library must already be loaded
        	// at this point.
        	Noah.setDebugMode(isNoahPassDebugMode());
        }
	    catch (final Throwable ignored) {
	        finish();
	        return;
	    }
	    // Location setup has its own try block. If it fails, locationmanager_ stays null, and
	    // requestGPS, onPause and the GPS stop event all check for null first.
	    try {
            locationmanager_ = (LocationManager)getSystemService(LOCATION_SERVICE);
            locationListener_ = new LocationListener() {
                @Override
                public void onLocationChanged(final Location location) {
                    updateGlobalPositoinNDK((float)location.getLongitude(), (float)location.getLatitude());
                    requestGPS();
                }
                @Override
                public void onProviderEnabled(final String provider) {}
                @Override
                public void onProviderDisabled(final String provider) {}
                @Override
                public void onStatusChanged(final String provider, final int status, final Bundle extras) {
                    // Only OUT_OF_SERVICE is acted on. It is reported as GpsRcError, which also
                    // clears isHandlingLocation_ and removes updates.
                    switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        notifyLocationError(GpsRcError);
                        break;
                    }
                }
            };
            isHandlingLocation_ = false;
        }
        catch (final Throwable ignored) {}

	    // Kamcord setup failures are swallowed, so recording features may simply stay off while
	    // the game still runs.
	    try {
            // Kamcord
            final String DevKey = Utils.getSystemString("SDK:KC:key");
            final String DevSecret = Utils.getSystemString("SDK:KC:secret");
            final String GameName = Utils.getSystemString("SDK:KC:title");
            final String NicoNicoKey = Utils.getSystemString("SDK:NicoNico:key");
            final String NicoNicoSecret = Utils.getSystemString("SDK:NicoNico:secret");
            final String TargetParam = Utils.getSystemString("SDK:KC:target");
            // Maps share-target names, in any letter case, to Kamcord ids and fills at most four
            // slots. For example, "Facebook,YouTube,foo" gives {0, 2, -1, -1}: unknown names are
            // skipped and unused slots are set to -1.
            String[] targetArray = strsplit(TargetParam, ',');
            int[] targets = new int[4];

            int j = 0;
            for(int i = 0; i < targetArray.length; i++) {
                if (targetArray[i].equalsIgnoreCase("Facebook")) {
                    targets[j++] = 0;
                }
                else if(targetArray[i].equalsIgnoreCase("Twitter")) {
                    targets[j++] = 1;
                }
                else if(targetArray[i].equalsIgnoreCase("YouTube")) {
                    targets[j++] = 2;
                }
                else if(targetArray[i].equalsIgnoreCase("LINE")) {
                    targets[j++] = 5;
                }
                else if(targetArray[i].equalsIgnoreCase("EMail")) {
                    targets[j++] = 3;
                }
                else if(targetArray[i].equalsIgnoreCase("NicoNico")) {
                    targets[j++] = 6;
                }

                if (j >= targets.length) {
                    break;
                }
            }
            // 残りは未使用
            for(int i = j; i < targets.length; i++) {
                targets[j++] = -1;
            }
            Kamcord.setShareTargets(targets);
            Kamcord.initKeyAndSecret(DevKey, DevSecret, GameName);
            Kamcord.initActivity(this);
            Kamcord.setVoiceOverlayEnabled(true);
            Kamcord.setAutomaticAudioRecording(true);
            // NicoNico credentials are set only when both key and secret are non-empty.
            if (!(NicoNicoKey.isEmpty() || NicoNicoSecret.isEmpty())) {
                Kamcord.setNicoNicoDeveloperCredentials(NicoNicoKey, NicoNicoSecret);
            }
        }
        catch (final Throwable ignored) {}
    }

    @Override
    protected final void onDestroy()
    {
    	// onFinished releases native state, views and billing first. The process is then killed,
    	// so static state such as activity_ and the native globals never carries over into a later
    	// instance.
    	onFinished();
        super.onDestroy();
        // プロセスを完全に終了
        try {
        	android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (final Throwable ignored) {}
    }

	/**
	 * Called from onDestroy and from TypeTerminate. The activity_ == this check runs it only once,
	 * because it ends by clearing activity_. onEndNDK runs while the views still exist, and
	 * onDestroyNDK runs after views and billing are released.
	 */
	private final void onFinished()
	{
		try {
			if (activity_ == this) {
				onEndNDK();

				// オーディオプレイヤー
				AudioPlayer.onUnload();

				// 画像解放
				if (orientationView_ != null) {
					// The bitmap is detached from the view before it is recycled, so the view
					// never draws a recycled bitmap.
					orientationView_.setImageBitmap(null);
					orientationView_ = null;
				}
				if (orientationImage_ != null) {
					orientationImage_.recycle();
					orientationImage_ = null;
				}

				// UI系
				if (gl_ != null) {
					gl_.onDestroy();
					gl_ = null;
				}
				if (inputText_ != null) {
					inputText_.onDestroy();
					inputText_ = null;
				}
				if (browser_ != null) {
					browser_.onDestroy();
					browser_ = null;
				}
				if (offerwall_ != null) {
					offerwall_.onDestroy();
					offerwall_ = null;
				}
				if (chooseAccount_ != null) {
					chooseAccount_.onDestroy();
					chooseAccount_ = null;
				}
				if (profile_ != null) {
					profile_.onDestroy();
					profile_ = null;
				}
				if (dialog_ != null) {
					dialog_.onDestroy();
					dialog_ = null;
				}
				if(indicator_!=null){
					indicator_.onDestroy();
					indicator_= null;
				}

	        	// Noah
	        	if (npRewardView_!=null && npRewardLayout_!=null && npRewardView_.getParent()==npRewardLayout_) {
	        		npRewardLayout_.removeView(npRewardView_);
	        	}
	        	npRewardView_ = null;
	        	npRewardLayoutParam_ = null;
	        	if (npRewardLayout_!=null && layout_!=null && npRewardLayout_.getParent()==layout_) {
	        		layout_.removeView(npRewardLayout_);
	        	}
	        	npRewardLayout_ = null;
	        	npRewardViewParam_ = null;

	    		isShownBanner_ = false;
	    		if (bannerChildLayout_ != null) {
	    			bannerChildLayout_.removeAllViews();
	    		}
	    		if (bannerParentLayout_ != null) {
	    			bannerParentLayout_.removeAllViews();
	    		}
	    		if (layout_ != null) {
	    			layout_.removeAllViews();
	    		}
	    		bannerChildLayout_ = null;
	    		bannerParentLayout_ = null;
	    		layout_ = null;
                isShownReview_ = false;

                // その他
                noahRetry_ = 0;

				// In-App Billing
	        	onDestroyIAB();

				// 各種開放
				onDestroyNDK();
				Utils.onEnd();

                // 参照情報をクリア
				activity_ = null;

                // フラグクリア
            	RootActivity.isRunning = false;
			}
		}
		catch (final Throwable ignored) {}
	}

	@Override
	protected final void onResume()
	{
		super.onResume();

		try {
            // Only starts the timer and queues TypeResume. Restoring the game happens in
            // execUIRequest, which can wait for unlock and the correct orientation.
            startUITimer();
            EventQueue.postUIEvent(new UIEvent(UIEvent.TypeResume));
        }
        catch (final Throwable ignored) {
        	finish();
        }
	}

	@Override
	protected final void onPause()
	{
		try {
			// Noah停止
			notifyNoahState(false, false, false, false);
			Noah.onPause();

			// 位置情報停止
			if (locationmanager_ != null) {
				locationmanager_.removeUpdates(locationListener_);
			}

			// UI処理停止
			isRunning_ = false;
			stopUITimer();

			linkParameter = ""; // 終了時に設定値をクリア

			// 溜まっているイベントを処理
			execUIRequest(-1L);

			// ネイティブ側へ中断を通知
			onSuspendNDK();

			// 通知中に発生したイベントを処理
			execUIRequest(-1L);

			// バイブ
			try {
				final Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
				vib.cancel();
			}
			catch (final Throwable ignored) {}

			// 向き
			if (orientationView_.getParent() != null) {
				layout_.removeView(orientationView_);
			}

			// 各UI要素
			gl_.onSuspend();
			if (gl_.getParent() != null) {
				layout_.removeView(gl_);
			}

			inputText_.onSuspend();
			if (inputText_.getParent() != null) {
				layout_.removeView(inputText_);
			}

			browser_.onSuspend();
			if (browser_.getParent() != null) {
				layout_.removeView(browser_);
			}

			offerwall_.onSuspend();
			if (offerwall_.getParent() != null) {
				layout_.removeView(offerwall_);
			}

			chooseAccount_.onSuspend();
			if (chooseAccount_.getParent() != null) {
				layout_.removeView(chooseAccount_);
			}

			profile_.onSuspend();
			if (profile_.getParent() != null) {
				layout_.removeView(profile_);
			}

			dialog_.onSuspend();
			if (dialog_.getParent() != null) {
				layout_.removeView(dialog_);
			}
			
			indicator_.onSuspend();
			if (indicator_.getParent() != null) {
				layout_.removeView(indicator_);
			}

        	// Noah
        	if (npRewardView_!=null && npRewardLayout_!=null && npRewardView_.getParent()==npRewardLayout_) {
        		npRewardLayout_.removeView(npRewardView_);
        	}
        	npRewardView_ = null;
        	if (npRewardLayout_!=null && layout_!=null && npRewardLayout_.getParent()==layout_) {
        		layout_.removeView(npRewardLayout_);
        	}

    		// The banner is closed and detached, but isShownBanner_ stays true so the banner is
    		// rebuilt when Noah reconnects.
    		if (isShownBanner_) {
                Noah.closeBanner();
                bannerChildLayout_.removeAllViews();
                bannerParentLayout_.removeAllViews();
    			if (bannerParentLayout_!=null && layout_==bannerParentLayout_.getParent()) {
    				layout_.removeView(bannerParentLayout_);
    			}
            }

			// オーディオプレイヤー停止
			AudioPlayer.onSuspend();
		}
        catch (final Throwable ignored) {
        	finish();
        }

        // super.onPause runs even after a failure above, as the platform requires.
        super.onPause();
	}

	@Override
	protected final void onStop()
	{
		super.onStop();
	}

	/////////////////////////////
	// その他リスナー関連
	/////////////////////////////

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// IabHelper gets the first look at every result. Only results it does not handle go to the
		// platform implementation.
		if(!onActivityResultIAB(requestCode, resultCode, data)){
	        super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/////////////////////////////
	// UIイベント処理
	/////////////////////////////

    @Override
    public final boolean onTouchEvent(final MotionEvent event)
    {
        // Touch events are only recorded and queued here. Native code receives them later on the
        // timer tick, in the order they were posted.
        try {
            final int  action = event.getAction();
            final int  mask   = event.getAction() & MotionEvent.ACTION_MASK;

            int        tid;
            float      x;
            float      y;

            if (MotionEvent.ACTION_POINTER_DOWN == mask || MotionEvent.ACTION_DOWN == mask) {
                // Takes the index of the pointer that changed from the action bits. For example,
                // action 0x0105 gives mask 5 (POINTER_DOWN) and index (0x0105 & 0xFF00) >> 8 = 1.
                final int ctIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                tid = event.getPointerId(ctIndex);

                x = event.getX(ctIndex);
                y = event.getY(ctIndex);
                // Negative coordinates from pointers dragged past the edge are clamped to 0.
                if (x < 0.0f) {
                    x = 0.0f;
                }
                if (y < 0.0f) {
                    y = 0.0f;
                }

                // Storing the position here means the next MOVE for this id is posted only if the
                // pointer has actually moved since the down.
                touch_[tid * 2 + 0] = x;
                touch_[tid * 2 + 1] = y;

                final UIEvent evt = new UIEvent(UIEvent.TypeTouchDown);
                evt.tid = tid;
                evt.tx  = x;
                evt.ty  = y;
                EventQueue.postUIEvent(evt);
            } else if (MotionEvent.ACTION_POINTER_UP == mask || MotionEvent.ACTION_UP == mask) {
                final int ctIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                tid = event.getPointerId(ctIndex);

                x = event.getX(ctIndex);
                y = event.getY(ctIndex);
                if (x < 0.0f) {
                    x = 0.0f;
                }
                if (y < 0.0f) {
                    y = 0.0f;
                }

                touch_[tid * 2 + 0] = x;
                touch_[tid * 2 + 1] = y;

                final UIEvent evt = new UIEvent(UIEvent.TypeTouchUp);
                evt.tid = tid;
                evt.tx  = x;
                evt.ty  = y;
                EventQueue.postUIEvent(evt);
            } else if (MotionEvent.ACTION_MOVE == mask) {
                // A MOVE carries every active pointer. Only ids below 20, which fit in touch_, are
                // considered, and an event is posted only when a pointer's position differs from
                // its stored value.
                final int count = event.getPointerCount();
                for (int i = 0; i < count; i++) {
                    tid = event.getPointerId(i);
                    if (tid < 20) {
		                x = event.getX(i);
		                y = event.getY(i);
		                if (x < 0.0f) {
		                    x = 0.0f;
		                }
		                if (y < 0.0f) {
		                    y = 0.0f;
		                }

                        if (!(touch_[tid * 2 + 0] == x && touch_[tid * 2 + 1] == y)) {
			                touch_[tid * 2 + 0] = x;
			                touch_[tid * 2 + 1] = y;

			                final UIEvent evt = new UIEvent(UIEvent.TypeTouchMove);
			                evt.tid = tid;
			                evt.tx  = x;
			                evt.ty  = y;
			                EventQueue.postUIEvent(evt);
                        }
                    }
                }
            }
        }
        catch (final Throwable ignored) {
        	finish();
        }
        // The event is always passed to the platform as well, since the game's handling happens
        // asynchronously through the queue.
        return super.onTouchEvent(event);
    }

	@Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
    	// After onFinished has cleared activity_, keys are reported as handled and never queued.
    	if (activity_ == null) {
    		return true;
    	}
        try {
        	final UIEvent evt = new UIEvent(UIEvent.TypeKeyDown);
        	evt.key = keyCode;
    		EventQueue.postUIEvent(evt);
        }
        catch (final Throwable ignored) {
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
    public final boolean onKeyUp(final int keyCode, final KeyEvent event)
    {
    	if (activity_ == null) {
    		return true;
    	}
        try {
        	final UIEvent evt = new UIEvent(UIEvent.TypeKeyUp);
        	evt.key = keyCode;
            EventQueue.postUIEvent(evt);
        }
        catch (final Throwable ignored) {
        	finish();
        }
        // For BACK the platform handling is skipped and false is returned, so the activity is not
        // closed by the default back behaviour; native code gets the key instead.
        return (KeyEvent.KEYCODE_BACK == keyCode) ? false : super.onKeyUp(keyCode, event);
    }

	/////////////////////////////
	// 各種内部処理
	/////////////////////////////

	private void registerInBackground() {
        // Retries push registration on an AsyncTask worker. On success registerIdNDK is called
        // from that worker thread; failures are dropped, and msg is always "".
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(final Void... params) {
                String msg = "";
                try {
                    if (gcm_ == null) {
                        gcm_ = GoogleCloudMessaging.getInstance(GameActivity.this);
                    }
                    regId_ = gcm_.register(senderId_);
                    registerIdNDK(regId_.getBytes());
                }
                catch (final Throwable ignored) {
                }
                return msg;
            }

            @Override
            protected void onPostExecute(final String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Splits on a literal character and keeps empty fields, unlike String.split. For example,
     * "a,,b" gives ["a", "", "b"], "a," gives ["a", ""], and "" gives [""]. Each pass takes the
     * text from b up to the next delimiter, or to the end once indexOf returns -1.
     */
    private static String[] strsplit(final String s, final char delim) {
		final ArrayList<String>  strs = new ArrayList<String>();
		int                      len = 0;

		for (int e = 0, b = 0; e != -1;) {
			e = s.indexOf(delim, b);
			if (e != -1) {
				len = e - b;
			}
			else {
				len = s.length() - b;
			}

			strs.add(s.substring(b, b + len));
			b = e + 1;
		}

        final String r[] = new String[strs.size()];
        for (int i = 0; i < strs.size(); i++) {
            r[i] = strs.get(i);
        }

        return r;
	}

	/**
	 * Screen diagonal in inches from pixel size and dpi. For example, 1080 x 1920 at 480 dpi gives
	 * 2.25 by 4.0 inches, about 4.59.
	 */
	private float getInch()
	{
		// 画面サイズを取得
	    final DisplayMetrics displaymetrics = new DisplayMetrics();
	    this.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    final int widthPx = displaymetrics.widthPixels;
	    final int heightPx = displaymetrics.heightPixels;
	    final float xdpi = displaymetrics.xdpi;
	    final float ydpi = displaymetrics.ydpi;

	    // インチを取得
	    final float widthIn = widthPx / xdpi;
	    final float heightIn = heightPx / ydpi;

	    return (float)Math.sqrt(widthIn * widthIn + heightIn * heightIn);
	}

	/**
	 * Chooses one of four banner ids from the manifest orientation and whether the diagonal is
	 * over 6.5 inches. For example, a 4.59-inch portrait screen gets 100.
	 */
	private int getBannerTypeId()
	{
		final float inch = getInch();
		// 向きと画面サイズでバナー種別を決定
		if(enableOrientation_ == Configuration.ORIENTATION_LANDSCAPE) {
			return (inch > 6.5f) ? 103 : 102;
		}
		return (inch > 6.5f) ? 101 : 100;
	}

	@Override
	public void on15minutes() {}
	@Override
	public void onBanner(int result) {
    	// 800 and 901 report a banner error to native code, and 900 resets noahRetry_. For 903 the
    	// SDK banner is closed in every case, but views and flags are touched only while
    	// RootActivity.isRunning is set.
    	switch(result){
        case 800:
        	notifyNoahPassBannerNDK(NoahPassBannerError);
        	break;

        case 900:
        	noahRetry_ = 0; // リセット
            break;

        case 901:
        	notifyNoahPassBannerNDK(NoahPassBannerError);
        	break;

        case 903:
            // バナーを閉じる
        	Noah.closeBanner();
        	if (RootActivity.isRunning) {
        		if (bannerChildLayout_!=null) {
        			bannerChildLayout_.removeAllViews();
        		}
        		if (bannerParentLayout_!=null) {
        			bannerParentLayout_.removeAllViews();
        			if (bannerParentLayout_!=null && layout_!=null && layout_==bannerParentLayout_.getParent()) {
                			layout_.removeView(bannerParentLayout_);
        			}
        		}
        		isShownBanner_ = false;
				notifyNoahPassBannerNDK(NoahPassBannerFinished);
        	}
        	break;

        default:
            break;
    	}
	}

	@Override
	public void onBannerView(int arg0, View arg1) {}
	@Override
	public void onCommit(int result, String keyword) {
        switch (result)
        {
        case 900:
        	noahRetry_ = 0;
          break;
        // 失敗時は3回までリトライ
        case 901:
        	if (noahRetry_ < 3) {
        		noahRetry_++;
        		Noah.commit(keyword);
        	}
        	break;
        default:
        	break;
        }
	}
	@Override
	public void onConnect(int result) {
		switch (result) {
		// 接続成功
		case 900:
			try {
				final String offerId = Utils.getSystemString("SDK:NP:offerId");
				Noah.commit(offerId);
			}
			catch (final Throwable ignored) {}

			// Same rebuild as TypeNoahShowBanner, except that it reuses the stored bannerType_. If
			// the SDK no longer offers a banner, a banner error goes to native code.
			if (isShownBanner_) {
				bannerChildLayout_.removeAllViews();
				bannerParentLayout_.removeAllViews();
				if (bannerParentLayout_!=null && layout_==bannerParentLayout_.getParent()) {
					layout_.removeView(bannerParentLayout_);
				}
				if (Noah.getBannerFlag()) {
					Noah.setBannerEffect(401);
					final View banner = Noah.getBanner(bannerType_);
					bannerChildLayout_.addView(banner);
					final RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					pr.addRule(RelativeLayout.CENTER_HORIZONTAL);
					pr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					bannerParentLayout_.setLayoutParams(pr);
					bannerParentLayout_.addView(bannerChildLayout_);
	        		layout_.addView(bannerParentLayout_);
				}
				else{
					notifyNoahPassBannerNDK(NoahPassBannerError);
				}
			}

			if (isShownReview_) {
				Noah.showReviewDialog();
			}

			if (!noahGUID_.equals("")) {
				Noah.setGUID(noahGUID_);
			}

	       	final String id = Noah.getNoahID();
	       	// A null or empty id is sent as empty bytes, so native code always gets a value after
	       	// each connect.
	       	if (id!=null && !id.equals("")) {
	       		setNoahPassId(id.getBytes());
	       	}
	       	else {
	       		setNoahPassId("".getBytes());
	       	}
            // getRewardView's result is delivered through onRewardView. Native code gets the count
            // whether or not a reward view is requested.
            final int rewardNum = Noah.getRewardNum();
            if(rewardNum > 0) {
                Noah.setRewardEffect(400);
                Noah.getRewardView();
            }
	       	notifyNoahRewardNum(rewardNum);
			notifyNewNoahOffer(Noah.hasNewOffer());
            notifyNoahState(true, Noah.getBannerFlag(), Noah.getBannerWallFlag(), Noah.getOfferFlag());
			break;
		default:
			break;
		}
	}
	@Override
	public void onDelete(int result) {}
	@Override
	public void onGUID(int result) {
		switch (result) {
		default:
			break;
		}
	}
    @Override
	public void onReview(int result) {
    	// レビュー（noah review）
		switch (result) {
    	case 800:
    		notifyNoahPassReviewNDK(NoahPassReviewFinished);
    		isShownReview_ = false;
    		break;
    	case 901:
    		notifyNoahPassReviewNDK(NoahPassReviewFinished);
    		isShownReview_ = false;
    		break;
    	case 902:
		case 903:
    		notifyNoahPassReviewNDK(NoahPassReviewFinished);
    		isShownReview_ = false;
    		break;

		default:
			break;
		}

	}

       @Override
       public void onRewardView(int result, View v){
       	switch(result){
       case 900:
    		if (npRewardView_!=null && npRewardView_.getParent()==npRewardLayout_) {
        		npRewardLayout_.removeView(npRewardView_);
        	}
			npRewardView_ = v;
			// 3秒間表示
        	npRewardViewLimitTime_ = System.currentTimeMillis() + 3000L;
    		npRewardLayout_.addView(npRewardView_, npRewardViewParam_);
			if (npRewardLayout_.getParent()==null) {
				layout_.addView(npRewardLayout_, npRewardLayoutParam_);
			}
           break;
       default:
           break;
       }
   }

    //////////////////////////////////
    // 更新処理
    //////////////////////////////////

	@Override
	public void run()
	{
		// Each tick drains events with an audio timeout of 1000 and schedules the next tick. A
		// Throwable finishes the activity, and because nothing is rescheduled the timer then
		// stops.
		try {
			// UIイベント処理
            execUIRequest(1000L);

			// 次回実行
			handler_.postDelayed(this, isRunning_ ? intervalAtAlive_ : intervalAtSleep);
		}
        catch (final Throwable e) {
        	finish();
        }
	}

    /**
     * Paired with stopUITimer in onPause. removeCallbacks clears the pending tick, so no run()
     * fires while the activity is paused.
     */
    private void startUITimer()
    {
        handler_.postDelayed(this, intervalAtSleep);
    }

    private void stopUITimer()
    {
    	handler_.removeCallbacks(this);
    }
	/**
	 * Moves everything posted to the shared EventQueue into uiQ_, then handles events from the
	 * head. A break leaves the current event in place for the next tick. Events posted while
	 * handling go to EventQueue and are seen on the next call, so re-posting an event cannot loop
	 * within one pass.
	 */
	private void execUIRequest(final long timeout)
	{
		{
    		final Queue<UIEvent> q = EventQueue.receiveUIEvent();
	    	uiQ_.addAll(q);
	    	q.clear();
		}
		while (!uiQ_.isEmpty()) {
			final UIEvent evt = uiQ_.element();

            // Resume gate: it needs an unlocked device, a matching orientation, a finished
            // countdown and an enabled GL view. Failing any of these leaves the event queued.
            if (evt.type == UIEvent.TypeResume) {
                // 準備
            	boolean  act = false;
            	if (!isDeviceLocked()) {
        			final Configuration config = getResources().getConfiguration();
        			// 方向判定
        			act = (enableOrientation_ == 0 || enableOrientation_ == config.orientation);
    				if (!act) {
            			// 向き画像の更新
                		if (isExistOrientationImage_ && orientationImage_ == null) {
                			isExistOrientationImage_ = false;
                			InputStream fis = null;
                        	try {
                                final AssetManager am = this.getAssets();
                                fis = am.open("orientation.png");
                                orientationImage_ = BitmapFactory.decodeStream(fis);
                                isExistOrientationImage_ = true;
                            }
	                        catch (final Throwable ignored) {}
	                        finally {
	                            if (fis != null) {
	                                try {
	                                    fis.close();
	                                }
	                                catch (final Throwable ignored) {}
	                            }
	                        }
                        	if (isExistOrientationImage_) {
                        		orientationView_.setImageBitmap(orientationImage_);
		    				}
    					}

						// 表示
						if (isExistOrientationImage_ && orientationView_.getParent() == null) {
		    				layout_.addView(orientationView_, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		    			}
					}
            	}
            	// 復帰できるまでイベントを保留
            	if (!act) {
            		// Not ready yet, so the countdown restarts at 500 / 66 = 7. The resume then
            		// goes ahead on the eighth tick in a row on which the gate holds, about 7 × 66
            		// = 462 ms later. The counter starts at 0, so a first resume that is already
            		// ready goes ahead at once.
            		resumeWaitCnt_ = resumeWaitInterval_ / intervalAtSleep;
					break;
				}
            	if(resumeWaitCnt_ > 0) {
            		resumeWaitCnt_--;
					break;
				}

            	// 画像消去
            	if (layout_ == orientationView_.getParent()) {
					orientationView_.setImageBitmap(null);
    				layout_.removeView(orientationView_);
    				if (orientationImage_ != null) {
    					orientationImage_.recycle();
    					orientationImage_ = null;
    				}
    			}

                // 準備ができているので復元
                if (layout_ != gl_.getParent()) {
                	layout_.addView(gl_);
                }
                // If GL is not ready yet, the else branch leaves TypeResume queued and it is
                // retried on the next tick.
                if (gl_.isEnable()) {
	                gl_.onResume();

	                // ネイティブ依存処理開始前の準備
	                if (!isInitedGL_) {
            			isInitedGL_ = true;

            			// ネイティブ依存処理2
	            		final int w = gl_.getGLWidth();
	            		final int h = gl_.getGLHeight();
	    	            onStartNDK(w, h);

            			// 各View
            			inputTextLoc_[0] = 0;
	        			inputTextLoc_[1] = 0;
	        			inputTextLoc_[2] = w;
	        			inputTextLoc_[3] = h;

            			browserLoc_[0] = 0;
            			browserLoc_[1] = 0;
            			browserLoc_[2] = w;
	        			browserLoc_[3] = h;

	        			offerwallParam_.leftMargin = 0;
	        			offerwallParam_.topMargin = 0;
	        			offerwallParam_.width  = w;
	            		offerwallParam_.height = h;
	        			offerwall_.onUpdateLayout(offerwallParam_.leftMargin, offerwallParam_.topMargin, offerwallParam_.width, offerwallParam_.height);

	        			// Profile area is the largest centred square. For example, w = 1280 and h
	        			// = 720 give length 720, left margin 280 and top margin 0.
	        			final int length = (w < h) ? w : h; // 正方形に丸める
	        			profileParam_.leftMargin = (w - length) / 2;
	        			profileParam_.topMargin = (h - length) / 2;
	        			profileParam_.width  = length;
	            		profileParam_.height = length;
	        			profile_.onUpdateLayout(profileParam_.leftMargin, profileParam_.topMargin, profileParam_.width, profileParam_.height);

	        			indicator_.onUpdateLayout(0, 0, w, h);
	        		}

	                AudioPlayer.onResume();

	                // サブUIを復元
	        		if (nowInputingText_) {
	        			if (inputText_.getParent() == null) {
	        				layout_.addView(inputText_, inputTextParam_);
	        			}
	        			inputText_.onResume();
	        		}
	        		if (nowBrowsing_) {
	        			if (browser_.getParent() == null) {
	        				layout_.addView(browser_, browserParam_);
	        			}
	        			browser_.onResume();
	        		}
	        		if (hasOfferwall) {
	    				if (offerwall_.getParent() == null) {
	        				layout_.addView(offerwall_, offerwallParam_);
	        			}
	        			offerwall_.onResume();
	        		}
	        		if (nowChoosingAccounting_) {
	        			if (chooseAccount_.getParent() == null) {
	        				layout_.addView(chooseAccount_, chooseAccountParam_);
	        			}
	        			chooseAccount_.onResume();
	        		}
	        		if (nowProfileEditting_) {
	        			if (profile_.getParent() == null) {
		        			layout_.addView(profile_, profileParam_);
	        			}
	    				profile_.onResume();
	        		}
                    if (hasDialog_) {
	        			if (dialog_.getParent() == null) {
		        			layout_.addView(dialog_, dialogParam_);
	        			}
	    				dialog_.onResume();
	        		}
                    if (hasIndicator_) {
	        			if (indicator_.getParent() == null) {
		        			layout_.addView(indicator_, indicatorParam_);
	        			}
	    				indicator_.onResume();
	        		}

                    // 外部画面からの復帰
                    if (wentToOfferwall_) {
                        wentToOfferwall_ = false;
                        EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallEnd));
                    }
                    if (wentToVideo_) {
                    	wentToVideo_ = false;
                    	onFinishVideo();
                    }

            		// 位置情報再開
            		if (isHandlingLocation_) {
            			requestGPS();
            		}

                    // Every resume passes the native user id to Noah as GUID when it is non-empty,
                    // then reconnects with a fresh retry count.
                    final String uid = Utils.getUIDNDK();
	                if (!uid.equals("")) {
	                	Noah.setGUID(uid);
	                }
					try{
						final String npID = Utils.getSystemString("SDK:NP:appId");
						final String npSE = Utils.getSystemString("SDK:NP:key");
						noahRetry_ = 0;
						Noah.connect(this,npID, npSE, 0);
					}
			        catch (final Throwable ignored) {}

	                // チート検知
	        		new Thread(new CheatKiller()).start();

	        		// Native code resumes with the current link parameter. Setting isRunning_
	        		// afterwards switches the timer to intervalAtAlive_.
	        		onResumeNDK(linkParameter.getBytes());
	        		layout_.clearFocus();
		            isRunning_ = true;
                }
                else {
                	break;
                }
            }
            // 一時停止
            else if (evt.type == UIEvent.TypeSuspend) {

            }
            // タッチ系
            else if (evt.type == UIEvent.TypeTouchDown) {
                // Float coordinates are truncated to int for native code, e.g. 12.9 becomes 12.
                onTouchDownNDK(evt.tid, (int)evt.tx, (int)evt.ty);
            }
            else if (evt.type == UIEvent.TypeTouchMove) {
                onTouchMoveNDK(evt.tid, (int)evt.tx, (int)evt.ty);
            }
            else if (evt.type == UIEvent.TypeTouchUp) {
                onTouchUpNDK(evt.tid, (int)evt.tx, (int)evt.ty);
            }
            // キー系
            else if (evt.type == UIEvent.TypeKeyUp) {
            	onKeyUpNDK(evt.key);
            }
            else if (evt.type == UIEvent.TypeKeyDown) {
            	onKeyDownNDK(evt.key);
            }
            // 終了
            else if (evt.type == UIEvent.TypeTerminate) {
            	// onFinished releases everything, and finish() then triggers onDestroy, where
            	// onFinished does nothing more because activity_ is already null.
            	onFinished();
            	finish();
            }
            // テキスト入力
            else if (evt.type == UIEvent.TypeInputTextSetLocation) {
            	// The requested location is always stored, but it is applied only while the input
            	// view is attached; otherwise it is used at the next launch. For example, {10, 20,
            	// 0, 100} gives left 0 with the full GL width, top 20 and height 100.
            	inputTextLoc_[0] = evt.location[0];
            	inputTextLoc_[1] = evt.location[1];
            	inputTextLoc_[2] = evt.location[2];
            	inputTextLoc_[3] = evt.location[3];

            	if (inputText_.getParent() != null) {
                	inputTextParam_.leftMargin = inputTextLoc_[0];
                	inputTextParam_.topMargin = inputTextLoc_[1];
                	inputTextParam_.width = inputTextLoc_[2];
                	inputTextParam_.height = inputTextLoc_[3];
        			if (inputTextParam_.width <= 0) {
        				inputTextParam_.leftMargin = 0;
        				inputTextParam_.width = gl_.getWidth();
        			}
        			if (inputTextParam_.height <= 0) {
        				inputTextParam_.topMargin = 0;
        				inputTextParam_.height = gl_.getHeight();
        			}
        			inputText_.onUpdateLayout(inputTextParam_.leftMargin, inputTextParam_.topMargin, inputTextParam_.width, inputTextParam_.height);
        			layout_.updateViewLayout(inputText_, inputTextParam_);
            	}
            }
            else if (evt.type == UIEvent.TypeInputTextLaunch) {
        		// A launch while input is already open is ignored, so duplicate requests do not
        		// add the view twice.
        		if (!nowInputingText_) {
        		    nowInputingText_ = true;

                	inputTextParam_.leftMargin = inputTextLoc_[0];
                	inputTextParam_.topMargin = inputTextLoc_[1];
                	inputTextParam_.width = inputTextLoc_[2];
                	inputTextParam_.height = inputTextLoc_[3];
        			if (inputTextParam_.width <= 0) {
        				inputTextParam_.leftMargin = 0;
        				inputTextParam_.width = gl_.getWidth();
        			}
        			if (inputTextParam_.height <= 0) {
        				inputTextParam_.topMargin = 0;
        				inputTextParam_.height = gl_.getHeight();
        			}
        			inputText_.onUpdateLayout(inputTextParam_.leftMargin, inputTextParam_.topMargin, inputTextParam_.width, inputTextParam_.height);

        			inputText_.start(evt.text, evt.hint, evt.displayMode == InputTextDisplayModePassword, evt.inputMode == InputTextInputModeNumber, evt.limitChars);
                	layout_.addView(inputText_, inputTextParam_);
                	inputText_.onResume();
        		}
            }
            else if (evt.type == UIEvent.TypeInputTextFinished) {
        		// Finished and Canceled act only while input is open, so native code gets one
        		// result per input session.
        		if (nowInputingText_) {
            		nowInputingText_ = false;

            		inputText_.onSuspend();
                	if (inputText_.getParent() != null) {
        				layout_.removeView(inputText_);
            		}
                	inputText_.end();

                	onImeFinishedNDK(evt.text.getBytes());
            	}
            }
            else if (evt.type == UIEvent.TypeInputTextCanceled) {
        		if (nowInputingText_) {
            		nowInputingText_ = false;

            		inputText_.onSuspend();
                	if (inputText_.getParent() != null) {
        				layout_.removeView(inputText_);
            		}
                	inputText_.end();

                	onImeCanceledNDK();
            	}
            }
            // ブラウザ
            else if (evt.type == UIEvent.TypeBrowserSetLocation) {
            	// Same storage rule as for input text, but only the layout params are updated
            	// here; browser_.onUpdateLayout is called when the browser opens.
            	browserLoc_[0] = evt.location[0];
            	browserLoc_[1] = evt.location[1];
            	browserLoc_[2] = evt.location[2];
            	browserLoc_[3] = evt.location[3];

            	if (browser_.getParent() != null) {
                	browserParam_.leftMargin = browserLoc_[0];
                	browserParam_.topMargin = browserLoc_[1];
        			browserParam_.width = browserLoc_[2];
        			browserParam_.height = browserLoc_[3];
        			if (browserParam_.width <= 0) {
        				browserParam_.leftMargin = 0;
        				browserParam_.width = gl_.getWidth();
        			}
        			if (browserParam_.height <= 0) {
        				browserParam_.topMargin = 0;
        				browserParam_.height = gl_.getHeight();
        			}
        			layout_.updateViewLayout(browser_, browserParam_);
            	}
            }
            else if (evt.type == UIEvent.TypeBrowserOpen) {
        		// Opening attaches the browser and then posts a TypeLoad WEBEvent with the URL and
        		// recreate flag, so the page load goes through the web event queue rather than
        		// happening here.
        		if (!nowBrowsing_) {
        		    nowBrowsing_ = true;

                	browserParam_.leftMargin = browserLoc_[0];
                	browserParam_.topMargin = browserLoc_[1];
        			browserParam_.width = browserLoc_[2];
        			browserParam_.height = browserLoc_[3];
        			if (browserParam_.width <= 0) {
        				browserParam_.leftMargin = 0;
        				browserParam_.width = gl_.getWidth();
        			}
        			if (browserParam_.height <= 0) {
        				browserParam_.topMargin = 0;
        				browserParam_.height = gl_.getHeight();
        			}

                    browser_.onUpdateLayout(browserParam_.leftMargin, browserParam_.topMargin, browserParam_.width, browserParam_.height);
        			browser_.start();
                	layout_.addView(browser_, browserParam_);
                	browser_.onResume();

                    // ブラウズ開始があったのでロード
                    final WEBEvent evtB = new WEBEvent(WEBEvent.TypeLoad);
                    evtB.url = evt.url;
                    evtB.recreate = evt.recreate;
                    EventQueue.postWEBEvent(evtB);
            	}
            }
            else if (evt.type == UIEvent.TypeBrowserClose) {
        		if (nowBrowsing_) {
            		nowBrowsing_ = false;

                    // Reads the cookies for the browser's last URL before it is torn down. A null
                    // result or an exception becomes "", so native code always gets three byte
                    // arrays.
                    final String curl = browser_.getLastUrl();
                    String cookie = null;
                    try {
                    	cookie = CookieManager.getInstance().getCookie(curl);
                    }
                    catch (final Throwable ignored) {}
                    if (cookie == null) {
                    	cookie = "";
                    }
                	browser_.onSuspend();
                	if (browser_.getParent() != null) {
        				layout_.removeView(browser_);
            		}
                	browser_.end();

                	onBrowserClosedNDK(evt.resultWeb.getBytes(), evt.inAppParam.getBytes(), cookie.getBytes());
            	}
            }
            // Offerwall
            else if (evt.type == UIEvent.TypeOfferwallStart) {
            	// Start and End are guarded by hasOfferwall, so repeated requests neither attach
            	// the view twice nor report the end twice.
            	if (!hasOfferwall) {
                	hasOfferwall = true;

                	offerwall_.start();
                	layout_.addView(offerwall_, offerwallParam_); // ここでのフォーカス奪取も許容する
                	offerwall_.onResume();
				}
            }
            else if (evt.type == UIEvent.TypeOfferwallEnd) {
                if (hasOfferwall) {
                	hasOfferwall = false;

                	offerwall_.onSuspend();
                	if (offerwall_.getParent() != null) {
        				layout_.removeView(offerwall_);
            		}
                	offerwall_.end();

                	onOfferwallEndNDK();
				}
            }
            else if (evt.type == UIEvent.TypeAppDriverOfferwall) {
                // The flag is set before launching, so the next completed resume posts
                // TypeOfferwallEnd. The first native parameter is parsed as the media id; a parse
                // or launch failure is swallowed and the flag stays set.
                wentToOfferwall_ = true;
                try {
                    final String[] param           = getAppDriverParamNDK();
                    int      i               = 0;
                    final String uid             = Utils.getUIDNDK();
                    final int    mediaId         = Integer.parseInt(param[i++]);
                    launchAppDriverOfferwall(uid, mediaId);
                }
                catch (final Throwable ignored) {}
            }
            else if (evt.type == UIEvent.TypeCARewardOfferwall) {
                wentToOfferwall_ = true;
                try {
                    // Native code supplies six values in this fixed order: m_id, owner id, url,
                    // api key, app key and loading message. The user id comes separately from
                    // getUIDNDK.
                    final String[] param        = getCARewardParamNDK();
                    int      i            = 0;
                    final String m_id          = param[i++];
                    final String m_owner_id    = param[i++];
                    final String uid           = Utils.getUIDNDK();
                    final String url           = param[i++];
                    final String api_key       = param[i++];
                    final String app_key       = param[i++];
                    final String loading_msg   = param[i++];
                    launchCARewardOfferwall(m_id, m_owner_id, uid, url, api_key, app_key, loading_msg);
                }
                catch (final Throwable ignored) {}
            }
            // アカウント選択
            else if (evt.type == UIEvent.TypeAccountStartChoosing) {
            	// Choosing opens only once, and Choosen and Canceled act only while it is open, so
            	// native code gets one result per session.
            	if (!nowChoosingAccounting_) {
            	    nowChoosingAccounting_ = true;

                	chooseAccount_.start();
                	layout_.addView(chooseAccount_, chooseAccountParam_); // ここでのフォーカス奪取も許容する
                	chooseAccount_.onResume();
            	}
            }
            else if (evt.type == UIEvent.TypeAccountChoosen) {
            	if (nowChoosingAccounting_) {
            		nowChoosingAccounting_ = false;

                	chooseAccount_.onSuspend();
                	if (chooseAccount_.getParent() != null) {
        				layout_.removeView(chooseAccount_);
            		}
                	chooseAccount_.end();

                	onAccountChoosenNDK(evt.uid.getBytes());
            	}
            }
            else if (evt.type == UIEvent.TypeAccountCanceled) {
            	if (nowChoosingAccounting_) {
            		nowChoosingAccounting_ = false;

                	chooseAccount_.onSuspend();
                	if (chooseAccount_.getParent() != null) {
        				layout_.removeView(chooseAccount_);
            		}
                	chooseAccount_.end();

                	onAccountCanceledNDK();
            	}
            }
            // プロフィール編集
            else if (evt.type == UIEvent.TypeProfileStart) {
            	if (!nowProfileEditting_) {
            	    nowProfileEditting_ = true;

            	    profile_.start(evt.name, evt.gender, evt.profileMode);
                	layout_.addView(profile_, profileParam_); // ここでのフォーカス奪取も許容する
                	profile_.onResume();
            	}
            }
            else if (evt.type == UIEvent.TypeProfileFinished) {
            	if (nowProfileEditting_) {
            		nowProfileEditting_ = false;

                	profile_.onSuspend();
                	if (profile_.getParent() != null) {
        				layout_.removeView(profile_);
            		}
                	profile_.end();

                	onProfileFinishedNDK(evt.name.getBytes(), evt.gender);
            	}
            }
            else if (evt.type == UIEvent.TypeProfileIgnored) {
            	if (nowProfileEditting_) {
            	    nowProfileEditting_ = false;

                	profile_.onSuspend();
                	if (profile_.getParent() != null) {
        				layout_.removeView(profile_);
            		}
                	profile_.end();

                	onProfileIgnoredNDK(evt.name.getBytes(), evt.gender);
            	}
            }
            else if (evt.type == UIEvent.TypeProfileCanceled) {
                // Unlike Finished and Ignored, this runs even when no edit is open, so
                // onProfileCanceledNDK is always sent.
                if (profile_.getParent() != null) {
    				layout_.removeView(profile_);
        		}
                profile_.end();

                profile_.onSuspend();
            	nowProfileEditting_ = false;

            	onProfileCanceledNDK();
            	
            }
            // ダイアログ
            else if (evt.type == UIEvent.TypeDialogStart) {
        		// Start does not attach dialog_ to layout_ here. The resume path attaches it when
        		// hasDialog_ is set.
        		if (!hasDialog_) {
        		    hasDialog_ = true;

        		    dialog_.start(evt.title, evt.msg, evt.dlgMode);
                	dialog_.onResume();
        		}
            }
            else if (evt.type == UIEvent.TypeDialogYes) {
                // Yes and No are not guarded by hasDialog_, so each of these events reaches native
                // code.
                dialog_.onSuspend();
            	hasDialog_ = false;

            	onDialogYesNDK();
            }
            else if (evt.type == UIEvent.TypeDialogNo) {
                dialog_.onSuspend();
            	hasDialog_ = false;

            	onDialogNoNDK();
            }
            // インジケータ
            else if (evt.type == UIEvent.TypeIndicatorStart) {
            	// The indicator is attached only on its first start. Stop acts only while it is
            	// shown.
            	if (!hasIndicator_) {
            	    
            		hasIndicator_ = true;
            	    indicator_.start(evt.msg,evt.x,evt.y);
                	layout_.addView(indicator_, indicatorParam_); // ここでのフォーカス奪取も許容する
                	indicator_.onResume();
            	}
            }           
            else if (evt.type == UIEvent.TypeIndicatorStop) {
            	if (hasIndicator_) {
					
            		hasIndicator_ = false;
                    indicator_.onSuspend();
                	if (indicator_.getParent() != null) {
						layout_.removeView(indicator_);
	        		}
                	indicator_.end();            	
                }
            }
            // In-App
            else if (evt.type == UIEvent.TypeIABPrepare) {
                // Prepare starts setup only from IABStateNone. The setup callback posts Enabled
                // followed by GetPendingProduct on success, or Disabled on failure, so unconsumed
                // purchases are recovered through the queue as soon as billing works.
                if (iabState_ == IABStateNone) {
                    iabState_ = IABStateInitializing;
                    iabHelper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(final IabResult result)
                        {
                            if (result.isSuccess()) {
                                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
                                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABGetPendingProduct)); // 未処理分の回収はキュー経由で実施
                            }
                            else {
                                EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABDisabled));
                            }
                        }
                   });
                }
            }
            else if (evt.type == UIEvent.TypeIABEnabled) {
                // Enabled is accepted from Initializing or Running, which includes the end of a
                // recovery or exchange, and returns to Enable. In other states it is ignored.
                if (iabState_ == IABStateInitializing || iabState_ == IABStateRunning) {
                    iabState_ = IABStateEnable;
                }
            }
            else if (evt.type == UIEvent.TypeIABDisabled) {
                if (iabState_ == IABStateInitializing) {
                    iabState_ = IABStateDisable;
                }
            }
            else if (evt.type == UIEvent.TypeIABGetPendingProduct) {
                // From Enable this starts an inventory query and moves to Running. While billing
                // is busy or not yet set up, the event re-posts itself and is retried on the next
                // tick. In Disable it is dropped.
                if (iabState_ == IABStateEnable) {
                    iabState_ = IABStateRunning;

                    // 以前の未処理分があれば回収を実施
                    iabHelper_.queryInventoryAsync(gotInventoryListener_);
                }
                else if (iabState_ == IABStateRunning || iabState_ == IABStateNone || iabState_ == IABStateInitializing) {
                    // 再取得
                    EventQueue.postUIEvent(evt);
                }
            }
            else if (evt.type == UIEvent.TypeIABPurchase) {
                // A purchase starts only from Enable. lastMoney_ is reset so a failed flow reports
                // -1 unless a server exchange sets it.
                if (iabState_ == IABStateEnable) {
                    iabState_ = IABStateRunning;

                    lastMoney_ = -1;

                    // ペイロード生成
                    final StringBuffer sb = new StringBuffer();
                    long v = genRandomValue();
                    do {
                        final int n = (int)(v % (10 + 26 + 26));
                        char c;
                        if (n < 10) {
                            c = (char)('0' + n);
                        }
                        else if (n < (10 + 26)) {
                            c = (char)('a' + (n - 10));
                        }
                        else {
                            c = (char)('A' + (n - (10 + 26)));
                        }
                        sb.append(c);
                        v /= 36;
                    } while (v > 0);
                    final String payload = sb.toString();

                    // iabRequestId_ is the request code. The result comes back through
                    // onActivityResult to purchaseFinishedListener_.
                    iabHelper_.launchPurchaseFlow(this, evt.productId, iabRequestId_, purchaseFinishedListener_, payload);
                }
                else if (iabState_ == IABStateRunning || iabState_ == IABStateNone || iabState_ == IABStateInitializing) {
                    // 再送
                    EventQueue.postUIEvent(evt);
                }
                else if (iabState_ == IABStateDisable) {
                    onIABFinished(IABResultCodeError, -1);
                }
            }
            else if (evt.type == UIEvent.TypeIABFinished) {
                // Every finished flow returns the state to Enable and reports lastMoney_, which an
                // exchange sets only when the server accepted every purchase.
                iabState_ = IABStateEnable;
                onIABFinished(evt.code, lastMoney_);
            }
            // バイブ
            else if (evt.type == UIEvent.TypeStartVib) {
            	try {
					final Vibrator vb = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					// Vibrates for 86,400,000 ms, which is 24 hours, so the vibration lasts until
					// TypeStopVib or onPause cancels it.
					vb.vibrate(86400000L);
                }
            	catch (final Throwable ignored) {}
            }
            else if (evt.type == UIEvent.TypeStopVib) {
            	try {
					final Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					vib.cancel();
                }
            	catch (final Throwable ignored) {}
            }
			// ビデオ
			else if (evt.type == UIEvent.TypePlayVideo) {
				// Only one video launch at a time. The resume path clears wentToVideo_ and calls
				// onFinishVideo.
				if (!wentToVideo_) {
					wentToVideo_ = true;
					launchVideoActivity(evt.path, evt.isStoppable);
				}
			}
			// GPS
			else if (evt.type == UIEvent.TypeStartGPS) {
				// isHandlingLocation_ makes the resume path call requestGPS again after a pause.
				isHandlingLocation_ = true;
				requestGPS();
			}
			else if (evt.type == UIEvent.TypeStopGPS) {
				isHandlingLocation_ = false;
				if (locationmanager_ != null) {
					locationmanager_.removeUpdates(locationListener_);
				}
			}
			// Noah
            else if (evt.type == UIEvent.TypeNoahShowBanner) {
                // Shows the banner only when connected and when the SDK reports one. Any earlier
                // banner is removed first, and the new one is placed at the bottom centre.
                if (Noah.isConnect() && Noah.getBannerFlag()){
                    bannerChildLayout_.removeAllViews();
                    bannerParentLayout_.removeAllViews();
        			if (bannerParentLayout_!=null && layout_==bannerParentLayout_.getParent()) {
        				layout_.removeView(bannerParentLayout_);
        			}

        			bannerType_ = getBannerTypeId();
        			isShownBanner_ = true;
                    Noah.setBannerEffect(401);

                    final View banner = Noah.getBanner(bannerType_);
                    bannerChildLayout_.addView(banner);
                    final RelativeLayout.LayoutParams pr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    pr.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    pr.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    bannerParentLayout_.setLayoutParams(pr);
                    bannerParentLayout_.addView(bannerChildLayout_);
            		layout_.addView(bannerParentLayout_);
                }
                else{
                	notifyNoahPassBannerNDK(NoahPassBannerError);
                }
            }
            else if (evt.type == UIEvent.TypeNoahHideBanner) {
                Noah.closeBanner();

                bannerChildLayout_.removeAllViews();
                bannerParentLayout_.removeAllViews();
    			if (bannerParentLayout_!=null && layout_==bannerParentLayout_.getParent()) {
    				layout_.removeView(bannerParentLayout_);
    			}

                isShownBanner_ = false;
            }
            else if (evt.type == UIEvent.TypeNoahOffer) {
    			if(Noah.getOfferFlag()){
            		// Noah is given 0 for a portrait manifest orientation and 1 for anything else.
            		final boolean  isPortrait = (Configuration.ORIENTATION_PORTRAIT == enableOrientation_);
            		final int      orientation = isPortrait ? 0 : 1;
    				final Intent intent = Noah.getOfferIntent(Utils.getUIDNDK(),orientation);// ユーザIDでオファーウォールインテントを取得
                    if(intent != null){
                    	startActivity(intent);
                    }
    			}
            }
            else if (evt.type == UIEvent.TypeNoahReview) {
                // The flag keeps the request alive across a reconnect until onReview reports an
                // outcome.
                isShownReview_ = true;
            	Noah.showReviewDialog();
            }
            else if (evt.type == UIEvent.TypeNoahBannerWall) {
                if(Noah.getBannerWallFlag()){
                    final boolean isPortrait = (Configuration.ORIENTATION_PORTRAIT == enableOrientation_);
                    final int or = isPortrait ? 0 : 1;
                    final Intent bannerWallIntent = Noah.getBannerWallIntent(or);
            		if(bannerWallIntent != null){
                 		startActivity(bannerWallIntent);
            		}
            	}

            }
            else if (evt.type == UIEvent.TypeNoahSetGUID) {
        		// Stored so that onConnect can apply it again after each reconnect.
        		noahGUID_ = evt.uid;
            	Noah.setGUID(noahGUID_);
            }
            else if (evt.type == UIEvent.TypeKillDialog) {
            	// The cheat dialog is shown at most once per instance, because shownKillDialog_ is
            	// never cleared here. It cannot be cancelled, and its single button finishes the
            	// activity.
            	if (!shownKillDialog_) {
            		shownKillDialog_ = true;
            		final String strTitle = Utils.getSystemString("S:CheatDialog/title");
                    final String strMessage = Utils.getSystemString("S:CheatDialog/message");
                    final String strOk = Utils.getSystemString("S:ok");

            		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            		builder.setTitle(strTitle);
            		builder.setMessage(strMessage);
            		builder.setNeutralButton(strOk, new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(final DialogInterface dialog, final int which) {
            				finish();
            			}
            		});
            		builder.setCancelable(false);
            		killDialog_ = builder.create();
            		killDialog_.show();
            	}
            }
		    // 処理済みイベントを除去
			uiQ_.poll();
		}

        // ノアパス（表示期限切れのリワードを消す）
		if (npRewardView_!=null) {
        	if (npRewardViewLimitTime_ < System.currentTimeMillis()) {
        		if (npRewardLayout_!=null) {
        			npRewardLayout_.removeView(npRewardView_);
        		}
        		npRewardView_ = null;
        		if (npRewardLayout_!=null && layout_!=null && npRewardLayout_.getParent()==layout_) {
            		layout_.removeView(npRewardLayout_);
        		}
        	}
		}

		// オーディオ更新
        AudioPlayer.update(timeout);

        // ネイティブ信号送信
		onUITimerNDK();
	}

	private boolean isDeviceLocked() {
		final KeyguardManager keyMgr = (KeyguardManager)this.getSystemService(KEYGUARD_SERVICE);
		// True while the keyguard is restricting input. The resume gate waits for this to become
		// false.
		return keyMgr.inKeyguardRestrictedInputMode();
	}

    /**
     * Returns the response body only for HTTP 200, and null on any exception or other status. For
     * error statuses getInputStream throws, so data stays null and responseCode is left unset.
     * When a status is read and the array has a slot, responseCode[0] receives it.
     */
    private static byte[] httpPost(final String urlStr, final String contentType, final byte[] send, final int[] responseCode,
			final int connectTimeout, final int readTimeout) {
		byte[] 					data = null;
		HttpURLConnection 		http = null;
		InputStream 			in = null;
		ByteArrayOutputStream 	buf = null;

		try {
			final byte 		temp[] = new byte[102400];
			final URL 		url = new URL(urlStr);

			http = (HttpURLConnection)url.openConnection();
			http.setRequestMethod("POST");
			http.setRequestProperty("Content-Type", contentType);
			// The body length is known in advance, so it is sent explicitly as Content-Length.
			http.setRequestProperty("Content-Length", "" + send.length);
			http.setConnectTimeout(connectTimeout);
			http.setReadTimeout(readTimeout);
			http.setDoOutput(true);
			http.setDoInput(true);
			http.setUseCaches(false);

			final OutputStream out = http.getOutputStream();
			out.write(send, 0, send.length);
			out.close();

			http.connect();

	        in = http.getInputStream();
	        buf = new ByteArrayOutputStream();
	        for (;;) {
	            final int size = in.read(temp);
	            // read returns -1 at end of stream, which ends the loop. The body is gathered in
	            // chunks of up to 102,400 bytes.
	            if (size <= 0) {
	                break;
	            }
	            buf.write(temp, 0, size);
	        }

	        data = buf.toByteArray();
	        buf.close();
	        in.close();
	        buf = null;
	        in = null;

            final int response = http.getResponseCode();
            if (200 != response) {
                data = null;
            }
            if (null != responseCode && responseCode.length > 0) {
                responseCode[0] = response;
            }
	        http.disconnect();

	        http = null;
        }
        catch (final Exception ignored) {}
        finally {
        	if (null != http) {
        		try {
                	http.disconnect();
                }
        		catch (final Exception ignored) {}
        	}
        	if (null != in) {
        		try {
                	in.close();
                }
        		catch (final Exception ignored) {}
			}
        	if (null != buf) {
	            try {
	                buf.close();
                }
        		catch (final Exception ignored) {}
			}
        }

        return data;
	}

	private static long genRandomValue()
	{
        final SecureRandom random = new SecureRandom();
        // Clearing the sign bit gives a value from 0 to Long.MAX_VALUE, so the payload digit loop
        // always sees a non-negative number.
        return random.nextLong() & Long.MAX_VALUE;
	}

    /**
     * The server exchange runs on a new thread because it does network I/O. Consumption is handed
     * back to handler_, and every outcome returns to the main thread as a posted UIEvent.
     */
    private void exchangeMoney(final List<Purchase> purchase, final IabHelper.OnConsumeMultiFinishedListener listener, final boolean notifyNdk)
    {
        // Sends each purchase in turn. The result is Success only if every purchase was accepted;
        // otherwise it is the code of the last failure.
        class Exchanger implements Runnable
        {
            private List<Purchase>                          purchase_;
            private IabHelper.OnConsumeMultiFinishedListener listener_;
            private boolean                                 notifyNdk_;

            Exchanger(final List<Purchase> purchase, final IabHelper.OnConsumeMultiFinishedListener listener, final boolean notifyNdk)
            {
                purchase_  = purchase;
                listener_  = listener;
                notifyNdk_ = notifyNdk;
            }
            public void run()
            {
                int   result = IABResultCodeError;
                int   money = -1;

                Utils.traceInAppBilling("<Before Exchange>");

                try {
                    boolean  hasError = false;

                    for (final Purchase purch : purchase_) {
                        // 引き渡し
                        final String key     = Utils.getSystemString("IAP:key");
                        final String uid     = Utils.getUIDNDK();
                        final String dir     = Utils.getSystemString("U:apiSrv");
                    	// Each request body is encrypted with AES-256, using the bytes of the
                    	// "IAP:key" system string as the key.
                    	final AES    aes     = new AES(key.getBytes(), AES.KeyBitSize.KEY_256_BIT);
		                final StringBuffer sb = new StringBuffer();
	                    // Plain body before encryption: uid=<id>&purch=<URL-encoded purchase
	                    // JSON>&sig=<signature>.
	                    sb.append("uid=" + uid);
	                    sb.append("&purch=" + URLEncoder.encode(purch.getOriginalJson()));
		                sb.append("&sig=" + purch.getSignature());
                        final byte[] raw = sb.toString().getBytes();

						Utils.traceInAppBilling("<Exchange>" + sb.toString());

        				final byte[] enc = aes.encrypt(raw);

        				final int[] responseCode = new int[1];
		                final int connectTimeout = Integer.parseInt(Utils.getSystemString("LIB:SYS:connectTimeOut"));
		                final int readTimeout = Integer.parseInt(Utils.getSystemString("LIB:SYS:readTimeOut"));
        				// The URL is the "U:apiSrv" string followed by the native system URL with
        				// index 6. The timeouts are parsed from system strings, so a non-numeric
        				// value throws into the outer catch.
        				final byte[] resp = httpPost(dir + Utils.getSystemUrlNDK(6),
        						"application/octet-stream", enc, responseCode,
        						connectTimeout, readTimeout);
        				// A null reply marks a network error and moves on to the next purchase, so
        				// the remaining purchases are still tried.
        				if (resp == null) {
        					// 通信エラー
			                result   = IABResultCodeNetworkError;
			                hasError = true;
			                continue;
        				}

						// リプライ判定
						final String s = new String(resp);
						final JSONObject  json = new JSONObject(s);

						// 0:成功 1:変更あり それ以外はサーバーエラー
						final int ret  = json.getInt("result");
						// worth is read before the result check. A reply missing result, worth or
						// money throws JSONException, which the outer catch absorbs, leaving
						// result at its last value (IABResultCodeError if nothing set it earlier).
						final int worth  = json.getInt("worth");
						if (ret != 0 && ret != 1) {
		        			// サーバーエラー
			                result   = IABResultCodeServerError;
			                hasError = true;
			                continue;
			            }
						// money is overwritten for each purchase, so the last accepted reply
						// decides what is reported.
						money = json.getInt("money");
						// トラッキング
						if (ret == 0) {
							Track.payment(purch.getSku(), worth, "JPY", 1);
						}
	                }

	                // Success requires that no purchase failed. A purchase the server rejected is
	                // therefore not consumed and shows up again in the next inventory query.
	                if (!hasError) {
	                    result = IABResultCodeSuccess;
	                }
                }
	            catch (final Throwable ignored) {}


				Utils.traceInAppBilling("<After Exchange> result = " + result);

                // トークン消費
	            if (result == IABResultCodeSuccess) {
	                // Consumption happens only after the server has accepted every purchase, and
	                // it is posted to handler_ so consumeAsync starts on the main thread.
	                final GameActivity thiz = GameActivity.this;

                    thiz.lastMoney_ = money;

                    class ConsumeRequest implements Runnable
                    {
                        private List<Purchase>                          purchase_;
                        private IabHelper.OnConsumeMultiFinishedListener listener_;

                        ConsumeRequest(final List<Purchase> purchase, final IabHelper.OnConsumeMultiFinishedListener listener)
                        {
                            purchase_  = purchase;
                            listener_  = listener;
                        }
                        public void run()
                        {
                            thiz.iabHelper_.consumeAsync(purchase_, listener_);
                        }
                    }

                    thiz.handler_.post(new ConsumeRequest(purchase_, listener_));
				}
	            else {
	                // 終了
	                if (notifyNdk_) {
	                    final UIEvent evt = new UIEvent(UIEvent.TypeIABFinished);
	                    evt.code = result;
	                    EventQueue.postUIEvent(evt);
	                }
	                else {
	                    EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
	                }
	            }
            }
        }

        new Thread(new Exchanger(purchase, listener, notifyNdk)).start();
    }
    /**
     * Derives the purchase request code from a 31-multiplier hash of the package name. For
     * example, "ab" gives 97 × 31 + 98 = 3105. Masking keeps the low 16 bits, a value from 0 to
     * 65535, as startActivityForResult request codes require.
     */
    private void onCreateIAB()
    {
        // リクエストIDを生成
        final byte[] pkg = getPackageName().getBytes();
        iabRequestId_ = 0;
        for (int i = 0; i < pkg.length; i++) {
            iabRequestId_ = iabRequestId_ * 31 + (pkg[i] & 0xFF);
        }
        iabRequestId_ &= 0xFFFF; // 上位を消す

        iabState_ = IABStateNone;
        iabHelper_ = new IabHelper(this);
    }

    /**
     * The helper is disposed during onFinished before onDestroyNDK runs. After that, iabHelper_ is
     * null.
     */
    private void onDestroyIAB()
    {
        if (iabHelper_ != null) {
        	iabHelper_.dispose();
    	}
    	iabHelper_ = null;
    }

    /**
     * The static entry points only post events, so any thread can call them; the work happens on
     * the main thread in execUIRequest.
     */
    static void preparePurchase()
    {
        EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABPrepare));
    }

    static void purchase(final String productId)
    {
        final UIEvent evt = new UIEvent(UIEvent.TypeIABPurchase);
        evt.productId = productId;
        EventQueue.postUIEvent(evt);
    }

    static void flushPurchaseProcess()
    {
        final UIEvent evt = new UIEvent(UIEvent.TypeIABGetPendingProduct);
    	EventQueue.postUIEvent(evt);
    }

    private boolean onActivityResultIAB(final int requestCode, final int resultCode, final Intent data)
    {
		return iabHelper_.handleActivityResult(requestCode, resultCode, data);
	}

    // 未処理トークン探索
    private final IabHelper.QueryInventoryFinishedListener gotInventoryListener_ = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
        {

            if (result.isSuccess()) {
                final List<Purchase>  purchase = inventory.getAllPurchases();
                if (!purchase.isEmpty()) {
                    // 処理
                    exchangeMoney(purchase, pendingProductConsumeFinishedListener_, false);
                }
                else {
            		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
                }
            } else {
                // 失敗
        		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
            }

        }
    };

    // 未処理トークン探索消費完了
    private final IabHelper.OnConsumeMultiFinishedListener pendingProductConsumeFinishedListener_ = new IabHelper.OnConsumeMultiFinishedListener() {

		@Override
		public void onConsumeMultiFinished(final List<Purchase> purchases, final List<IabResult> results) {
       		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
		}
	};

    // Purchase完了
    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener_ = new IabHelper.OnIabPurchaseFinishedListener() {
        // A successful purchase is exchanged on its own with native notification. Code 7 leads to
        // an inventory query handled by gotInventoryListenerAtPurchasing_. Codes 1 and -1005
        // report Canceled; anything else reports Error.
        public void onIabPurchaseFinished(final IabResult result, final Purchase purchase)
        {
            final int code = result.getResponse();
            if (result.isSuccess()) {
                final List<Purchase> purch = new LinkedList<Purchase>();
                purch.add(purchase);
                exchangeMoney(purch, purchasedConsumeFinishedListener_, true);
            }
            else if (code == 7) { // 既に購入済み
            	iabHelper_.queryInventoryAsync(gotInventoryListenerAtPurchasing_);
            }
            else {
                // 失敗
                final UIEvent evt = new UIEvent(UIEvent.TypeIABFinished);
                // キャンセル
                if (code == 1 || code == -1005) {
                    evt.code     = IABResultCodeCanceled;
                }
                else {
                    evt.code     = IABResultCodeError;
                }
                EventQueue.postUIEvent(evt);
            }
        }
    };

    // Purchase後のトークン消費完了
    private final IabHelper.OnConsumeMultiFinishedListener purchasedConsumeFinishedListener_ = new IabHelper.OnConsumeMultiFinishedListener() {

		@Override
		public void onConsumeMultiFinished(final List<Purchase> purchases,
				final List<IabResult> results) {
			boolean  success = true;
			for (int i = 0; i < results.size(); i++) {
                final IabResult result = results.get(i);
                if (result.isFailure()) {
                	success = false;
                }
			}
			if (success) {
		        final UIEvent evt = new UIEvent(UIEvent.TypeIABFinished);
                evt.code     = IABResultCodeSuccess;
                EventQueue.postUIEvent(evt);
			}
			else {
                final UIEvent evt = new UIEvent(UIEvent.TypeIABFinished);
                evt.code     = IABResultCodeError;
                EventQueue.postUIEvent(evt);
			}
		}
	};

	// Purchase進行中の探索
    private final IabHelper.QueryInventoryFinishedListener gotInventoryListenerAtPurchasing_ = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(final IabResult result, final Inventory inventory) {
            if (result.isSuccess()) {
                final List<Purchase>  purchase = inventory.getAllPurchases();
                if (!purchase.isEmpty()) {
                    // 処理
                    exchangeMoney(purchase, pendingProductConsumeFinishedListenerAtPurchasing_, true);
                }
                else {
            		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
                }
            } else {
                // 失敗
        		EventQueue.postUIEvent(new UIEvent(UIEvent.TypeIABEnabled));
            }
        }
    };

    // Purchase進行中の未処理トークン消費完了
    private final IabHelper.OnConsumeMultiFinishedListener pendingProductConsumeFinishedListenerAtPurchasing_ = new IabHelper.OnConsumeMultiFinishedListener() {

		// Once the older purchases are consumed, native code gets IABResultCodePurchasing
		// regardless of the consume results, along with lastMoney_ from that exchange.
		@Override
		public void onConsumeMultiFinished(final List<Purchase> purchases, final List<IabResult> results) {
	        final UIEvent evt = new UIEvent(UIEvent.TypeIABFinished);
            evt.code     = IABResultCodePurchasing;
            EventQueue.postUIEvent(evt);
		}
	};

	//////////////////////////////////
	// ネイティブ呼び出し
	//////////////////////////////////

	// Java -> Native

	public static native void onCreateNDK(byte file_dir[], byte os_ver[], byte model[], AssetManager assetManager);
	public static native void onStartNDK(int width, int height);
	public static native void onDestroyNDK();
	public static native void onEndNDK();
	public static native void onUITimerNDK();
	public static native void onSuspendNDK(); // 中断状態通知
	public static native void onResumeNDK(byte[] link);

	//ＵＩ
	public static native void onTouchDownNDK(int tid, int x, int y);
	public static native void onTouchMoveNDK(int tid, int x, int y);
	public static native void onTouchUpNDK(int tid, int x, int y);

	public static native void onKeyDownNDK(int key);
	public static native void onKeyUpNDK(int key);

    /**
     * Read in onCreate to set Noah's debug mode, so it must work before onStartNDK has been
     * called.
     */
    static native boolean isNoahPassDebugMode();
    public static native void registerIdNDK(byte[] regId);

	public static native void onImeFinishedNDK(byte[] text);
	public static native void onImeCanceledNDK();

	public static native void onBrowserClosedNDK(byte[] resultWeb, byte[] inAppParam, byte[] cookie);
	static native void onFinishVideo();
    static native void onOfferwallEndNDK();
    /**
     * money is -1 whenever no server exchange succeeded in the current flow.
     */
    static native void onIABFinished(final int code, final int money);

    public static native void onAccountChoosenNDK(byte[] name);
    public static native void onAccountCanceledNDK();

    public static native void onProfileFinishedNDK(byte[] name, int gender);
    public static native void onProfileIgnoredNDK(byte[] name, int gender);
    public static native void onProfileCanceledNDK();

    public static native void onDialogYesNDK();
    public static native void onDialogNoNDK();

	static native void notifyNoahPassBannerNDK(int result);
	static native void notifyNoahPassReviewNDK(int result);

	static native void setNoahPassId(byte[] id);
    static native String[] getAppDriverParamNDK();
    static native String[] getCARewardParamNDK();
	static native void notifyNoahRewardNum(int rewardNum);
	static native void notifyNewNoahOffer(boolean hasNewOffer);
    static native void notifyNoahState(final boolean isConnected, final boolean hasBanner, final boolean hasBannerWall, final boolean hasOffer);
    static native void notifyLocationErrorNDK(int reason);
    static native void updateGlobalPositoinNDK(float longitude, float latitude);
    public native static void sendCheatDeviceReport(boolean isCheating);

    public native static String inputFilterNDK(byte[] src);
    public native static String inputableFilterNDK(byte[] src);
    public native static String nameLengthFilterNDK(byte[] name);

    //////////////////////////////////
    // UIヘルパー
    //////////////////////////////////

    static void setUIInterval(final int milliSec)
    {
    	// Values below 1 are raised to 1, so 0 or a negative value gives a 1 ms period. The change
    	// takes effect when run() next reschedules while the game is running.
    	int sec = milliSec;
    	if (sec < 1) {
    		sec = 1;
    	}
    	try {
	        if (activity_ != null) {
	        	activity_.intervalAtAlive_ = sec;
	        }
    	}
    	catch (final Throwable ignored) {}
    }

    /**
     * Zero or negative w or h means full GL width or height from the left or top edge. The values
     * are applied by the next timer tick.
     */
    static void setInputTextLocation(final int x, final int y, final int w, final int h)
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeInputTextSetLocation);
    	evt.location = new int[4];
    	evt.location[0] = x;
    	evt.location[1] = y;
    	evt.location[2] = w;
    	evt.location[3] = h;
    	EventQueue.postUIEvent(evt);
    }

    static void startInputText(final String text, final String hint, final int displayMode, final int inputMode, final int limitChars)
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeInputTextLaunch);
    	evt.text        = text;
    	evt.hint        = hint;
    	evt.displayMode = displayMode;
    	evt.inputMode   = inputMode;
    	evt.limitChars  = limitChars;
    	EventQueue.postUIEvent(evt);
    }

    /**
     * Native code gets onImeCanceledNDK only if input was open when the event is handled.
     */
    static void cancelInputText()
    {
    	EventQueue.postUIEvent(new UIEvent(UIEvent.TypeInputTextCanceled));
    }

    static void setBrowserLocation(final int x, final int y, final int w, final int h)
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeBrowserSetLocation);
    	evt.location = new int[4];
    	evt.location[0] = x;
    	evt.location[1] = y;
    	evt.location[2] = w;
    	evt.location[3] = h;
    	EventQueue.postUIEvent(evt);
    }

    static void openBrowser(final String url, final boolean recreate)
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeBrowserOpen);
    	evt.url        = url;
    	evt.recreate = recreate;
    	EventQueue.postUIEvent(evt);
    }

    /**
     * Empty strings are set because the close handler calls getBytes on both fields.
     */
    static void closeBrowser()
    {
        final UIEvent evt = new UIEvent(UIEvent.TypeBrowserClose);
        evt.resultWeb = "";
        evt.inAppParam = "";
    	EventQueue.postUIEvent(evt);
    }

    static void startOfferwall()
    {
    	EventQueue.postUIEvent(new UIEvent(UIEvent.TypeOfferwallStart));
    }

    /**
     * Uses the current activity_. Any failure, including a call before onCreate has set it, is
     * swallowed.
     */
    static void initPartyTrack(final int appId, final String appKey)
    {
        try {
            Track.start(activity_, appId, appKey);
        }
        catch (final Throwable ignored) {}
    }
    static void sendPartyTrackEvent(final int evtId)
    {
        try {
            Track.event(evtId);
        }
        catch (final Throwable ignored) {}
    }

    static void initAppDriver(final boolean isTestMode, final String launchOrder, final int siteId, final String siteKey)
    {
        try {
            // Only siteId and siteKey are passed to setup; failures are swallowed.
            ADAService.setup(activity_, siteId, siteKey);
        }
        catch (final Throwable ignored) {}
    }

    private static void launchAppDriverOfferwall(final String uid, final int mediaId)
    {
        try {
            ADAService.openOfferWall(activity_, mediaId, uid);
        }
        catch (final Throwable ignored) {}
    }

    private static void launchCARewardOfferwall(
            final String m_id,
            final String m_owner_id,
            final String uid,
            final String url,
            final String api_key,
            final String app_key,
            final String loading_msg)
    {
        // The arguments are copied into static fields because the SDK's ready callback, which
        // builds the intent, runs after this method has returned.
        try {
            caMId_       = m_id;
            caMOwnerId_  = m_owner_id;
            uid_         = uid;
            caUrl_       = url;
            caApiKey_    = api_key;
            caAppKey_    = app_key;
            caLoadingMsg_ = loading_msg;

            _carAdIdManager = CARAdIdManager.getInstance(activity_.getApplicationContext(), new SDK.Listener() {
                @Override
                public void onSDKReady()
                {
                    // The intent carries the fixed extras plus "dpid" and "deviceout" only when
                    // the manager's status shows the ad id was obtained.
                    final Intent intent = new Intent(activity_,CARMIntent.class);
                    intent.putExtra("m_id", caMId_);
                    intent.putExtra("m_owner_id", caMOwnerId_);
                    intent.putExtra("user_id", uid_);
                    intent.putExtra("url", caUrl_);
                    intent.putExtra("api_key", caApiKey_);
                    intent.putExtra("app_key", caAppKey_);
                    intent.putExtra("loading_msg", caLoadingMsg_);

                    // 広告ID取得に成功していれば付与
                    if (_carAdIdManager.getStatus() == 1) {
                        intent.putExtra("dpid", _carAdIdManager.getAdId());
                        intent.putExtra("deviceout", _carAdIdManager.getLimitAdTrackingEnabled());
                    }

                    intent.putExtra("from_id", "FROM_ID");

                    activity_.startActivity(intent);
                }
            });

            // The offerwall is launched from onSDKReady once start has finished, not here.
            _carAdIdManager.start();
        }
        catch (final Throwable ignored) {}
    }

    /**
     * Like the other static helpers, this only queues an event; the Vibrator is used on the main
     * thread during the next tick.
     */
    static void startVib()
    {
        EventQueue.postUIEvent(new UIEvent(UIEvent.TypeStartVib));
    }

    static void stopVib()
    {
    	EventQueue.postUIEvent(new UIEvent(UIEvent.TypeStopVib));
    }

	private void launchVideoActivity(final String path, final boolean isStoppable)
	{
		// Started through activity_. If the launch throws, wentToVideo_ stays set, so the next
		// resume still calls onFinishVideo.
		try {
			final Intent intent = new Intent(this, VideoActivity.class);
			intent.putExtra("path", path);
			intent.putExtra("isStoppable", isStoppable);
            activity_.startActivity(intent);
		}
		catch (final Throwable e) {}
	}

	static void playVideo(final String path, final boolean isStoppable)
	{
		// Ignored while a video is already in progress, until a resume clears wentToVideo_.
		final UIEvent evt = new UIEvent(UIEvent.TypePlayVideo);
		evt.path = path;
		evt.isStoppable = isStoppable;
		EventQueue.postUIEvent(evt);
	}

    static void chooseAccount()
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeAccountStartChoosing);
    	EventQueue.postUIEvent(evt);
    }

    /**
     * mode is passed to ProfileView.start as its profile mode; name and gender are the starting
     * values.
     */
    static void startProfileEdit(final String name, final int gender, final int mode)
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeProfileStart);
    	evt.name        = name;
    	evt.gender      = gender;
    	evt.profileMode = mode;
    	EventQueue.postUIEvent(evt);
    }

    static void startDialog(final String title, final String msg, final int mode)
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeDialogStart);
    	evt.title     = title;
    	evt.msg       = msg;
    	evt.dlgMode   = mode;
    	EventQueue.postUIEvent(evt);
    }
    
    static void startIndicator(final String msg, final int x,final  int y)
    {
    	// x and y are passed unchanged to Indicator.start along with the message.
    	final UIEvent evt = new UIEvent(UIEvent.TypeIndicatorStart);
    	evt.msg        	= msg;
    	evt.x        	= x;
    	evt.y       	= y;
    	EventQueue.postUIEvent(evt);
    }
    static void stopIndicator()
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeIndicatorStop);  	
    	EventQueue.postUIEvent(evt);
    }

    // 位置情報・GPS
    static void startGPS()
    {
    	// Starting GPS also makes later resumes call requestGPS again, until TypeStopGPS or a
    	// location error clears isHandlingLocation_.
    	final UIEvent evt = new UIEvent(UIEvent.TypeStartGPS);
    	EventQueue.postUIEvent(evt);
    }

    static void stopGPS()
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeStopGPS);
    	EventQueue.postUIEvent(evt);
    }

    static void showNoahBanner()
    {
    	// The banner is shown only if Noah is connected and offers one; otherwise native code gets
    	// NoahPassBannerError.
    	final UIEvent evt = new UIEvent(UIEvent.TypeNoahShowBanner);
    	EventQueue.postUIEvent(evt);
    }

    static void hideNoahBanner()
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeNoahHideBanner);
    	EventQueue.postUIEvent(evt);
    }

    static void showNoahOffer()
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeNoahOffer);
    	EventQueue.postUIEvent(evt);
    }

    static void showNoahReview()
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeNoahReview);
    	EventQueue.postUIEvent(evt);
    }

    static void showNoahBannerWall()
    {
    	final UIEvent evt = new UIEvent(UIEvent.TypeNoahBannerWall);
    	EventQueue.postUIEvent(evt);
    }

    static void setNoahGUID(final String uid)
    {
    	// The GUID is stored and sent at once, then sent again on each reconnect.
    	final UIEvent evt = new UIEvent(UIEvent.TypeNoahSetGUID);
    	evt.uid = uid;
    	EventQueue.postUIEvent(evt);
    }

    // Kamcord
    static void kamcordStartRecording()
    {
        // Each Kamcord wrapper swallows every Throwable, so a missing or failed SDK never stops
        // the game. The boolean queries then return false.
        try {
            Kamcord.startRecording();
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordStopRecording()
    {
        try {
            Kamcord.stopRecording();
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordPauseRecording()
    {
        try {
            Kamcord.pauseRecording();
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordResumeRecording()
    {
        try {
            Kamcord.resumeRecording();
        }
        catch (final Throwable ignored) {}
    }

    static boolean kamcordIsRecording()
    {
        boolean f = false;
        try {
            f = Kamcord.isRecording();
        }
        catch (final Throwable ignored) {}
        return f;
    }

    static boolean kamcordIsPaused()
    {
        boolean f = false;
        try {
            f = Kamcord.isPaused();
        }
        catch (final Throwable ignored) {}
        return f;
    }

    static void kamcordShowView()
    {
        try {
            Kamcord.showView();
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordShowWatchView()
    {
        try {
            Kamcord.showWatchView();
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordSetDefaultVideoTitle(final String title)
    {
        try {
            Kamcord.setDefaultVideoTitle(title);
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordSetDefaultYoutubeDescription(final String description)
    {
        try {
            Kamcord.setDefaultYoutubeDescription(description);
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordSetDefaultYoutubeKeywords(final String keywords)
    {
        try {
            Kamcord.setDefaultYoutubeKeywords(keywords);
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordSetDefaultFacebookDescription(final String description)
    {
        try {
            Kamcord.setDefaultFacebookDescription(description);
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordSetDefaultNicoNicoDescription(final String description)
    {
        try {
            Kamcord.setDefaultNicoNicoDescription(description);
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordSetDefaultTweet(final String tweet)
    {
        try {
            Kamcord.setDefaultTweet(tweet);
        }
        catch (final Throwable ignored) {}
    }

    static void kamcordSetDefaultTwitterDescription(final String description)
    {
        try {
            Kamcord.setDefaultTwitterDescription(description);
        }
        catch (final Throwable ignored) {}
    }

    static boolean kamcordIsEnabled()
    {
        boolean f = false;
        try {
            f = Kamcord.isEnabled();
        }
        catch (final Throwable ignored) {}
        return f;
    }

    static boolean kamcordIsWhitelisted()
    {
        boolean f = false;
        try {
            f = Kamcord.isWhitelisted();
        }
        catch (final Throwable ignored) {}
        return f;
    }

    private void requestGPS()
    {
		// Mock locations allowed causes a DebugMode error and no updates. Otherwise the network
		// provider is preferred, then GPS, and NoPermission is reported when both are off. minTime
		// 0 and minDistance 0 ask for every update, and each fix calls this method again.
		if (locationmanager_ != null) {
			boolean  f = false;
			try {
				f = (android.provider.Settings.Secure.getInt(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION) == 1);
			}
			catch (final Throwable ignored) {}
			if (f) {
				notifyLocationError(GpsRcDebugMode);
			}
			else {
			    try {
                    f = locationmanager_.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
					if (f) {
						locationmanager_.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, locationListener_);
					}
					else {
						f = locationmanager_.isProviderEnabled(LocationManager.GPS_PROVIDER);
						if (f) {
							locationmanager_.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, locationListener_);
						}
						else {
							notifyLocationError(GpsRcNoPermission);
						}
					}
			    }
			    catch (final Throwable ignored) {
			    	notifyLocationError(GpsRcError);
			    }
			}
		}
    }

    private void notifyLocationError(final int reason)
    {
        // Clears isHandlingLocation_ so resumes stop restarting GPS. Native code must call
        // startGPS again to retry.
        isHandlingLocation_ = false;
        if (locationmanager_ != null) {
            locationmanager_.removeUpdates(locationListener_);
        }
        notifyLocationErrorNDK(reason);
    }

	/**
	 * Commit retry count, reset on a successful connect or commit and before each Noah.connect.
	 */
	private int            noahRetry_;
    // In-App Billing
    private              IabHelper               iabHelper_;
    /**
     * 16-bit request code derived from the package name in onCreateIAB.
     */
    private              int                     iabRequestId_;
    /**
     * Money value from the last accepted server exchange; -1 means none in the current flow.
     */
    private              int                     lastMoney_ = -1;
    /**
     * None → Initializing → Enable or Disable; Enable → Running during a query or purchase, back
     * to Enable on TypeIABEnabled or TypeIABFinished.
     */
    private              int                     iabState_;
    private        final int                     IABStateNone         = 0;
    private        final int                     IABStateInitializing = 1;
    private        final int                     IABStateEnable       = 2;
    private        final int                     IABStateRunning      = 3;
    private        final int                     IABStateDisable      = 4;

	// 外部画面遷移
	private boolean wentToOfferwall_;
	private boolean wentToVideo_;

	/**
	 * True while the in-layout offerwall view is open. The resume path reattaches the view while
	 * it is set.
	 */
	private boolean hasOfferwall;
	private boolean isHandlingLocation_;
	/**
	 * Keeps the cheat dialog to a single showing.
	 */
	private boolean shownKillDialog_;
	/**
	 * Null if location setup failed in onCreate; every use checks for null first.
	 */
	private LocationManager locationmanager_;
	private LocationListener locationListener_;
}
