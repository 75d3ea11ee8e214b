/*
 * Shows a full-screen splash overlay at launch and hands the launch intent to
 * IFSNativeActivityImpl, or only forwards the intent when that activity exists and no splash is
 * needed. Before the splash it may run a self-recovery check. That check reads SmartUIConfig.ini,
 * loads a JSON maintenance file and compares boot start counts with boot end counts. When failures
 * reach a threshold, dialogs offer to reset application data or the whole device. Static flags and
 * m_actvity are shared across instances and with hideSplashScreen, which removes the overlay on
 * request or after a 10000 ms fallback. The dialogs chain activateSelfRecovery,
 * askToStartSelfRecovery, askConfirmationToReset and finalizeSelfRecovery; refusals and the
 * application-data path end in startSplashActivity.
 */
package com.raltario.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnKeyListener so the inflated splash view can route key events to onKey.
 */
public class IFSNativeActivity extends Activity implements View.OnKeyListener {

	private static String TAG = "IFSNativeActivity";
	/**
	 * Shared-preferences file and key that hold the splash image file path; setSplashScreen writes
	 * it and startSplashActivity reads it on the next launch.
	 */
	private static final String PREFS_NAME = "SmartUiPrefName";
	private static final String SPLASH_SCREEN_PREF_NAME = "SplashScreenPrefName";

	/**
	 * Overlay view added straight to the WindowManager, not to this activity's content;
	 * hideSplashScreen2 removes it and sets it back to null.
	 */
	private View mSplashView;
	private ImageView mImageView;
	private WindowManager mWindowManager;
	/**
	 * The self-recovery dialog currently on screen; each button handler sets it to null before
	 * moving to the next step.
	 */
	private AlertDialog m_selfRecoveryDialog = null;
	/**
	 * Static, so it spans instances: true from startSplashActivity until onStop, onDestroy or
	 * hideSplashScreen2 clears it; while true, shouldShowSplashScreen returns false.
	 */
	private static boolean m_bNativeActivitySplashScreenSDisplayed = false;
	/**
	 * Set by hideSplashScreen(true); once true, onCreate and onNewIntent forward intents to the
	 * implementation instead of showing the splash.
	 */
	private static boolean m_bNativeActivityImplRequestHide = false;
	/**
	 * Filled by loadConfigurationProperties; getMaintenanceDataPath and the self-recovery methods
	 * read it, so it must be loaded first.
	 */
	private Properties m_configurationProperties;
	/**
	 * Parsed maintenance file, or null when the file is missing or unreadable; the getters below
	 * add missing nested objects to it in place, and saveMaintenanceData writes the whole tree
	 * back.
	 */
	private JSONObject m_jsonMaintenceData;
	/**
	 * Chosen by askToStartSelfRecovery and read later by askConfirmationToReset and
	 * finalizeSelfRecovery, so all three steps agree on factory versus application reset.
	 */
	private boolean m_bFactoryDataReset = false;
	/**
	 * Static; true while the first question is pending, so onNewIntent can show it again; a
	 * refusal or finalizeSelfRecovery sets it back to false.
	 */
	private static boolean m_selfRecoveryDialogShow = false;

	// Default configuration values :
	public final String BOOT_FAILURE_THRESHOLD = "3";
	/**
	 * Defaults are strings because they feed Properties.getProperty and are then parsed with
	 * Integer.parseInt; a limit of 0 or below, as with this default, means the question is asked
	 * at every qualifying launch.
	 */
	public final String QUESTION_REPETITION_LIMIT = "-1";
	/**
	 * Boot failure count at or above which refused answers are forgotten and the question comes
	 * back, even inside the timeout.
	 */
	public final String QUESTION_REPETITION_RESET = "20";
	/**
	 * Seconds since the last refusal after which the question may be asked again.
	 */
	public final String QUESTION_REPETITION_TIMEOUT_IN_SECONDS = "604800";
    /**
     * Extra failures on top of BOOT_FAILURE_THRESHOLD needed to offer a factory reset; with both
     * defaults, 3 + 1 = 4 failures.
     */
    public final String RESET_FACTORY_THRESHOLD = "1";


	// Current uptime cached, kept once the splash is gone
	private static long m_iUptime = 0;

	/**
	 * Instance currently owning the splash; set in startSplashActivity and cleared in
	 * hideSplashScreen2, it lets the static hideSplashScreen reach the overlay.
	 */
	static IFSNativeActivity m_actvity;

	static IFSNativeActivity getInstance(){
		return m_actvity;
	}
	/**
	 * Fallback: startSplashActivity posts the runnable below this many milliseconds after adding
	 * the overlay, and it hides the splash as if the implementation had asked.
	 */
	private static final int mSplashScreenHidderTimeMs = 10000;
	private static Handler mSplashScreenHidderHandler = new Handler();
	Runnable mSplashScreenHidderChecker = new Runnable(){

		@Override
		public void run() {
			hideSplashScreen(true);
			
		}
		
	};

	/**
	 * The splash is wanted only when no hide request has arrived and no instance is currently
	 * displaying it.
	 */
	public static boolean shouldShowSplashScreen(){
		IFSLog.d(TAG, "lifecycle : " + m_bNativeActivityImplRequestHide);
		return !m_bNativeActivityImplRequestHide && !m_bNativeActivitySplashScreenSDisplayed;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Taken at every onCreate, so getBootUptime reports the time of the latest launch, not the
		// first.
		m_iUptime = SystemClock.elapsedRealtime();

		IFSLog.d(TAG, "onCreate uptime is " + m_iUptime);
		IFSNativeActivityImpl activity = null;
		// The cast throws when the application object is not an IFSApplication; activity then
		// stays null, which forces the splash path below.
		try {
			IFSApplication application = (IFSApplication) getApplicationContext();
			activity = application.getActivity();
		} catch (Exception e){
			IFSLog.w(TAG, "cannot get Application");
		}
		// Fast path: super.onCreate still runs before finish, and the intent goes to the
		// implementation without any window or dialog.
		if (activity != null && !shouldShowSplashScreen()){
			IFSLog.d(TAG, "Starting implementation activity");
			super.onCreate(savedInstanceState);
			forwardIntent(getIntent());
			finish();
			return;
		}
		
		
		if (mImageView != null && mImageView.getDrawable() != null && ((BitmapDrawable)mImageView.getDrawable()).getBitmap().isRecycled()) {
			super.onCreate(savedInstanceState);
			finish();
		} else {
			// Window features must be requested before super.onCreate adds any content.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			// The self-recovery question, when asked, starts the splash once it is answered.
			if (!activateSelfRecovery()) {
				startSplashActivity();
			}
		}


	}

	@TargetApi(Build.VERSION_CODES.M)
	public boolean isSystemAlertPermissionGranted() {
		// Handle permission checking for Android M
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		} else if (Settings.canDrawOverlays(this)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onStart() {
		IFSLog.d(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		IFSLog.d(TAG, "onStop");
		// Dismissing here keeps the dialog from outliving the activity; clearing the show flag
		// stops a later onNewIntent from asking the question again.
		if (m_selfRecoveryDialog != null){
			m_selfRecoveryDialog.dismiss();
			m_selfRecoveryDialog = null;
			m_selfRecoveryDialogShow = false;
		}
		// Cleared so the next launch may show the splash again; finish keeps this activity from
		// staying in the back stack.
		m_bNativeActivitySplashScreenSDisplayed = false;
		super.onStop();
		finish();
	}

	@Override
	protected void onResume() {
		IFSLog.d(TAG, "onResume");
		super.onResume();
	}
	
	@Override
	public void onAttachedToWindow() {
		IFSLog.d(TAG, "onAttachedToWindow");
		super.onAttachedToWindow();
	}

	
	@Override
	protected void onPause() {
		IFSLog.d(TAG, "onPause");
		super.onPause();
	}

	 @Override
	  protected void onNewIntent(Intent intent) {
		IFSLog.d(TAG, "onNewIntent");
		super.onNewIntent(intent);

		// Three cases: a pending question is shown again, a live splash is left as it is, and
		// after a hide request the new intent is forwarded and this activity finishes.
		if (m_selfRecoveryDialogShow) {
			askToStartSelfRecovery();			
		} else if (!m_bNativeActivityImplRequestHide) {
			IFSLog.d(TAG, "Re-start splash activity");
		} else {
			forwardIntent(intent);
			finish();
		}
	}
 	 @Override
	protected void onDestroy(){
		IFSLog.d(TAG, "onDestroy");
		super.onDestroy();
		// Passing false means no hide request is recorded and the bitmap is not recycled, so a
		// later launch can still show the splash.
		m_bNativeActivitySplashScreenSDisplayed = false;
		hideSplashScreen(false);
	}
	
	 @Override
	 public void onBackPressed(){
		 IFSLog.d(TAG, "onBackPressed");
		 super.onBackPressed();
	 }

	private void startSplashActivity(){
		// Marked first, so shouldShowSplashScreen turns false even when the overlay below cannot
		// be added.
		m_bNativeActivitySplashScreenSDisplayed = true;
		IFSApplication _application = null;

		try {
			_application = (IFSApplication) getApplicationContext();
			_application.getActivity();
		} catch (Exception e){
			IFSLog.w(TAG, "cannot get Application");
		}

		// The application keeps a reference to this splash activity; hideSplashScreen2 clears it
		// again.
		if (_application != null)
			_application.setSplashActivity(this);
		m_actvity = this;
		boolean showSplashView = true;
		// SDK above 22 is the same boundary as the API 23 check in isSystemAlertPermissionGranted;
		// without the permission, both the overlay and the fallback timer are skipped, but the
		// intent is still forwarded.
		if (Build.VERSION.SDK_INT > 22){
			showSplashView = isSystemAlertPermissionGranted();
		}
		if (showSplashView){
			// Initialize layout :
			mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with a null parent because the view is handed to WindowManager.addView
			// rather than placed in the activity's layout.
			mSplashView = layoutInflater.inflate(R.layout.activity_splash, null);
			mSplashView.setOnKeyListener(this);
			SharedPreferences _share = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// Empty string is the default when no path was stored; the layout's own image is then
			// kept.
			String url = _share.getString(SPLASH_SCREEN_PREF_NAME, "");
			if (mImageView != null && mImageView.getDrawable() != null && ((BitmapDrawable)mImageView.getDrawable()).getBitmap().isRecycled()) {
				mImageView = (ImageView) layoutInflater.inflate(R.id.image_view, null);
			} else {
				mImageView = (ImageView) mSplashView.findViewById(R.id.image_view);
			}
			IFSLog.d(TAG, "splash url is : " + url);
			if (!url.equals("")){
				// createFromPath returns null when the file cannot be read or decoded; the layout
				// image stays in that case.
				Drawable image = Drawable.createFromPath(url);
				if (image != null){
					mImageView.setBackground(image);
				} else {
					IFSLog.d(TAG, "splash cannot read " + url);
				}
			}

			try {
				/* LayoutParams.TYPE_SYSTEM_ALERT : shown above application
				* windows.
				* LayoutParams.FLAG_NOT_FOCUSABLE : This enables the activity
				* in background
				* LayoutParams.FLAG_NOT_TOUCH_MODAL and
				* LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH : touches outside of
				* the view go to the windows behind it */
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
						WindowManager.LayoutParams.MATCH_PARENT, 
						WindowManager.LayoutParams.MATCH_PARENT,
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
						  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
						| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
						  PixelFormat.TRANSLUCENT);
				
				 // TYPE_SYSTEM_ALERT windows need the overlay permission; any failure here is
				 // caught and only logged, so the launch still forwards the intent.
				 mWindowManager.addView(mSplashView, lp);
			} catch (Exception e){
				IFSLog.d(TAG, "fail to add splash screen view");
			}
			// Posted even when addView threw, so the fallback hide still runs after the timeout.
			mSplashScreenHidderHandler.postDelayed(mSplashScreenHidderChecker, mSplashScreenHidderTimeMs);
		}
		IFSLog.d(TAG, "Show splash screen");
		// Runs in every branch, so the implementation starts whether or not an overlay is shown.
		forwardIntent(getIntent());
	}

	private void forwardIntent (final Intent original){
		// Works on a clone, so the caller's intent keeps its target and flags; setFlags(0) drops
		// every launch flag copied from the original.
		Intent intent = (Intent) original.clone();
		intent.setClass(getApplicationContext(), IFSNativeActivityImpl.class);
		intent.setFlags(0);

		IFSNativeActivityImpl impl = null;
		try {
			IFSApplication application = (IFSApplication) getApplicationContext();
			impl = application.getActivity();
		} catch (Exception e){
			IFSLog.w(TAG, "cannot get Application");
		}
		final Context context = this;
		final IFSNativeActivityImpl _impl = impl;
		// Posted to the main looper, so forwarding runs after the current lifecycle callback
		// returns; this holds even on the onCreate path that has already called finish.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){

			@Override
			public void run() {
				// Prefers the activity held by the application and falls back to the static
				// instance; a live instance with its UI enabled gets the intent through
				// JNIOnNewIntent instead of being started again.
				IFSNativeActivityImpl activity = _impl != null ? _impl:IFSNativeActivityImpl.getInstance();
				if (activity != null && activity.isUIEnable()){
					if (activity != null) {
						IFSLog.d(TAG, "lifecycle: forward");
						activity.JNIOnNewIntent(intent);
					}
				} else {
					IFSLog.d(TAG, "lifecycle: start Activity " + activity + (activity != null ? " " + activity.isUIEnable() : ""));
					// Otherwise the intent starts IFSNativeActivityImpl from this activity's
					// context.
					context.startActivity(intent);
				}
			}
			
		});
		
	}

	public static void hideSplashScreen (boolean bNativeActivityImplRequest){
		// Only true is stored, so a false call never cancels an earlier hide request.
		if(bNativeActivityImplRequest) {
			IFSLog.d(TAG, "hide :" + bNativeActivityImplRequest);
			m_bNativeActivityImplRequestHide = bNativeActivityImplRequest;
		}
		// With no registered splash instance there is no overlay to remove and the call only logs.
		if (IFSNativeActivity.getInstance() != null){
			try {
				IFSNativeActivity.getInstance().hideSplashScreen2(bNativeActivityImplRequest);
			} catch ( Exception e){
				IFSLog.w(TAG,"Fail to hide splash screen");
			}

		} else {
			IFSLog.d(TAG,"nothing to hide");
		}
	}

	/**
	 * Runs on the implementation's UI thread when it exists, otherwise on this activity's. The
	 * overlay is removed, the bitmap is recycled only for a hide request, every splash reference
	 * is cleared and this activity finishes. Any exception goes to the catch, and the steps after
	 * it do not run.
	 */
	public void hideSplashScreen2(final boolean _bNativeActivityImplRequest){
		IFSNativeActivityImpl main = IFSNativeActivityImpl.getInstance();
		Activity activity = main != null ? main : this;
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try {
					// remove view
					IFSLog.d(TAG, "hide splash screen");
					IFSApplication _application = (IFSApplication) getApplicationContext();
					// When the permission check kept the overlay from being added, mWindowManager
					// is null and this line throws before m_actvity and the flags are cleared.
					mWindowManager.removeView(mSplashView);
					if(_bNativeActivityImplRequest) {
						((BitmapDrawable) mImageView.getDrawable()).getBitmap().recycle();
					}
					mSplashView = null;
					mImageView = null;
					mWindowManager = null;
					m_actvity = null;
					_application.setSplashActivity(null);
					m_bNativeActivitySplashScreenSDisplayed = false;
					finish();
				}catch  (Exception e){
					IFSLog.w(TAG,"hideSplashScreen2 failed");
				}
			}
			
		});
		
	}
	/**
	 * The stored path takes effect on the next startSplashActivity; apply writes asynchronously.
	 */
	public void setSplashScreen(String url) {
		IFSLog.d(TAG, "splash url is : " + url);
		SharedPreferences.Editor _edit = getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		_edit.putString(SPLASH_SCREEN_PREF_NAME, url);
		_edit.apply();
	}
    
    /**
     * Elapsed realtime in milliseconds at the latest onCreate, or 0 before any.
     */
    public static long getBootUptime() {
    	return m_iUptime;
    }

    /**
	 * getBootStartCount
	 *
	 * Returns boot start count
	 */
	protected int getBootStartCount() {
		// Missing "boot" and "started" objects are created in place, so a later save persists
		// them. A missing count gives 0. Any exception, including a null maintenance object, also
		// returns 0.
		int iBootStartCount = 0;
		try {
			if(!m_jsonMaintenceData.has("boot")) {
				m_jsonMaintenceData.put("boot", new JSONObject());
			}
			JSONObject jsonBoot = m_jsonMaintenceData.optJSONObject("boot");
			if(!jsonBoot.has("started")) {
				jsonBoot.put("started", new JSONObject());
			}
			JSONObject jsonBootStarted = jsonBoot.optJSONObject("started");
			iBootStartCount = jsonBootStarted.optInt("count", 0);
		} catch(Exception e) {
			IFSLog.e(TAG, "Cannot get self recovery boot start count. " + e.getMessage());
			iBootStartCount = 0;
		}
		return iBootStartCount;
	}

	/**
	 * getBootFailureCount
	 *
	 * Checks for boot failure
	 */
	protected int getBootFailureCount() {
		// Failures are boots started minus the start count recorded at the last boot end: with
		// started.count 7 and ended.last.started_count 4, three boots began without ending. Any
		// exception yields 0.
		int iBootStartedCount = 0;
		int iBootEndedCount = 0;

		try {
			if(!m_jsonMaintenceData.has("boot")) {
				m_jsonMaintenceData.put("boot", new JSONObject());
			}
			JSONObject jsonBoot = m_jsonMaintenceData.optJSONObject("boot");
			if(!jsonBoot.has("started")) {
				jsonBoot.put("started", new JSONObject());
			}
			JSONObject jsonBootStarted = jsonBoot.optJSONObject("started");
			if(!jsonBoot.has("ended")) {
				jsonBoot.put("ended", new JSONObject());
			}
			JSONObject jsonBootEnded = jsonBoot.optJSONObject("ended");
			if(!jsonBootEnded.has("last")) {
				jsonBootEnded.put("last", new JSONObject());
			}
			JSONObject jsonBootEndedLast = jsonBootEnded.optJSONObject("last");

			iBootStartedCount = jsonBootStarted.optInt("count", 0);
			iBootEndedCount = jsonBootEndedLast.optInt("started_count", 0);
		} catch(Exception e) {
			IFSLog.e(TAG, "Cannot get self recovery boot failure count. " + e.getMessage());
			return 0;
		}
		return (iBootStartedCount-iBootEndedCount);
	}

	/**
	 * appendSelfRecoveryRefusal
	 * Increment self recover refused count
	 */
	protected void appendSelfRecoveryRefusal() {
		// Bumps refused.count, stamps the date with Date.toString() (the format
		// activateSelfRecovery parses back) and records the current start count. Only
		// JSONException is caught, so the maintenance data must already be loaded.
		try {
			IFSLog.d(TAG, "Update self recovery data");
			if(!m_jsonMaintenceData.has("self_recovery")) {
				m_jsonMaintenceData.put("self_recovery", new JSONObject());
			}
			JSONObject jsonSelfRecover = m_jsonMaintenceData.getJSONObject("self_recovery");
			if(!jsonSelfRecover.has("refused")) {
				jsonSelfRecover.put("refused", new JSONObject());
			}
			JSONObject jsonRefused = jsonSelfRecover.getJSONObject("refused");
			jsonRefused.put("count", (jsonRefused.optInt("count", 0)+1));
			jsonRefused.put("date", new Date().toString());
			jsonRefused.put("started_count", getBootStartCount());
		} catch(JSONException e) {
			IFSLog.e(TAG, "Cannot update self recovery data. " + e.getMessage());
		}
	}

	/**
	 * activateSelfRecovery
	 *
	 * Activates self recovery process, if enabled
	 */
	protected boolean activateSelfRecovery() {
		// Returns true only when the question dialog has been shown; onCreate then skips
		// startSplashActivity, because each dialog path starts the splash itself. Missing config,
		// a disabled flag, a missing maintenance file, too few failures, a suppressed repeat or
		// any exception all return false.
		boolean bSelfRecoveryActivation = false;
		try {
			IFSLog.d(TAG, "Activating self recovery...");
			loadConfigurationProperties();

			// check if self recovery enabled :
			String activation = m_configurationProperties.getProperty("selfRecoveryBootEnable", "false");
			boolean activationEnabled = Boolean.parseBoolean(activation);
			if(activationEnabled == false) {
				return false;
			}

			// Load maintenance data :
			JSONObject maintenanceData = loadMaintenanceData();
			if(maintenanceData == null) {
				return false;
			}

			// Threshold
			String sBootFailureThreshold = m_configurationProperties.getProperty("selfRecoveryBootFailureThreshold", BOOT_FAILURE_THRESHOLD);
			int iBootFailureThreshold = Integer.parseInt(sBootFailureThreshold);
			int iBootFailureCount = getBootFailureCount();
			// Example with the default threshold 3: started.count 10 and ended.last.started_count
			// 8 give 2 failures, so no question is asked.
			if(iBootFailureCount < iBootFailureThreshold) {
				return false;
			}

			// Checks for question repetition :
			if(!m_jsonMaintenceData.has("self_recovery")) {
				m_jsonMaintenceData.put("self_recovery", new JSONObject());
			}
			JSONObject jsonSelfRecover = m_jsonMaintenceData.optJSONObject("self_recovery");
			if(!jsonSelfRecover.has("refused")) {
				jsonSelfRecover.put("refused", new JSONObject());
			}
			JSONObject jsonSelfRecoverRefused = jsonSelfRecover.optJSONObject("refused");
			int iSelfRecoverRefusedCount = jsonSelfRecoverRefused.optInt("count", 0);

			boolean bQuestion = true;
			String sQuestionRepetitionLimit = m_configurationProperties.getProperty("selfRecoveryQuestionRepetitionLimit", QUESTION_REPETITION_LIMIT);
			int iQuestionRepetitionLimit = Integer.parseInt(sQuestionRepetitionLimit);
			// Example with a limit of 2 and two refusals: the question returns only if failures
			// reach the reset value (default 20) or the last refusal is older than the timeout;
			// otherwise bQuestion becomes false.
			if(iQuestionRepetitionLimit > 0) {
				if(iSelfRecoverRefusedCount >= iQuestionRepetitionLimit) {
					// Get configured threshold to allow question repetition
					boolean bQuestionRepetitionReset = false;
					String sQuestionRepetitionReset = m_configurationProperties.getProperty("selfRecoveryQuestionRepetitionReset", QUESTION_REPETITION_RESET);
					int iQuestionRepetitionReset = Integer.parseInt(sQuestionRepetitionReset);
					if(iBootFailureCount >= iQuestionRepetitionReset) {
						bQuestionRepetitionReset = true;
					}
					if(bQuestionRepetitionReset == false) {
						// Check the configured times out
						// The refusal date is written by appendSelfRecoveryRefusal with Date.toString().
						String sOldDate = jsonSelfRecoverRefused.optString("date", "");
						DateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
						// A missing or empty date makes parse throw a ParseException, which the
						// outer catch turns into a false result.
						Date oldDate = df.parse(sOldDate);
						Date currentDate = new Date();
						long diffInSeconds = ((currentDate.getTime() - oldDate.getTime()) / 1000);
						// Timeout in seconds
						String sQuestionRepetitionTimeout = m_configurationProperties.getProperty("selfRecoveryQuestionRepetitionTimeoutInSeconds", QUESTION_REPETITION_TIMEOUT_IN_SECONDS);
						int iQuestionRepetitionTimeout = Integer.parseInt(sQuestionRepetitionTimeout);
						if(diffInSeconds > iQuestionRepetitionTimeout) {
							bQuestionRepetitionReset = true;
						}
					}
					if(bQuestionRepetitionReset) {
						// A reset zeroes the refusal count and records the reset point under
						// refused.last; this stays in memory until a later save.
						jsonSelfRecoverRefused.put("count", 0);

						if(!jsonSelfRecoverRefused.has("last")) {
							jsonSelfRecoverRefused.put("last", new JSONObject());
						}
						JSONObject jsonRefusedLast = jsonSelfRecoverRefused.optJSONObject("last");
						jsonRefusedLast.put("started_count", getBootStartCount());
						jsonRefusedLast.put("date", "");
					}
					else {
						bQuestion = false;
					}
				}
			}

			// Ask to start self recovery
			if(bQuestion) {
				askToStartSelfRecovery();
				bSelfRecoveryActivation = true;
			}
		}
		catch(Exception e) {
			IFSLog.e(TAG, "Cannot start self recovery. " + e.getMessage());
			bSelfRecoveryActivation = false;
		}
		return bSelfRecoveryActivation;
	}

	/**
	 * askToStartSelfRecovery
	 *
	 * Asks the question to start self recovery process.
	 * Explains reason why self recover could be needed.
	 */
	protected void askToStartSelfRecovery() {
		// Picks factory or application reset and builds a non-cancelable first dialog, so only its
		// two buttons move the flow on. Both buttons call askConfirmationToReset, with true
		// meaning refusal. Only JSONException is caught here, so a bad number in the config
		// propagates to the caller.
		try {
			IFSLog.d(TAG, "Asking question to start self-recovery...");
			String message = "";

			// Get full message
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Dialog title :
			builder.setMessage(getString(R.string.self_recovery_dialog_title));

			// Get reset information
			if(!m_jsonMaintenceData.has("self_recovery")) {
				m_jsonMaintenceData.put("self_recovery", new JSONObject());
			}
			JSONObject jsonSelfRecover = m_jsonMaintenceData.optJSONObject("self_recovery");
			if(!jsonSelfRecover.has("performed")) {
				jsonSelfRecover.put("performed", new JSONObject());
			}
			JSONObject jsonPerformed = jsonSelfRecover.optJSONObject("performed");
			if(!jsonPerformed.has("last")) {
				jsonPerformed.put("last", new JSONObject());
			}
			JSONObject jsonPerformedLast = jsonPerformed.optJSONObject("last");
			// Start count recorded by the last completed self-recovery in finalizeSelfRecovery; 0
			// when none has happened.
			int iReportedBootStartedCount = jsonPerformedLast.optInt("started_count", 0);

			if(!m_jsonMaintenceData.has("boot")) {
				m_jsonMaintenceData.put("boot", new JSONObject());
			}
			JSONObject jsonBoot = m_jsonMaintenceData.optJSONObject("boot");
			if(!jsonBoot.has("ended")) {
				jsonBoot.put("ended", new JSONObject());
			}
			JSONObject jsonBootEnded = jsonBoot.optJSONObject("ended");
			if(!jsonBootEnded.has("last")) {
				jsonBootEnded.put("last", new JSONObject());
			}
			JSONObject jsonBootEndedLast = jsonBootEnded.optJSONObject("last");
			int iCurrentReportedBootStartedCount = jsonBootEndedLast.optInt("started_count", 0);

			// Get configured factory data reset threshold :
			String sBootFactoryDataResetThreshold = m_configurationProperties.getProperty("selfRecoveryBootFactoryDataResetThreshold", RESET_FACTORY_THRESHOLD);
			String sBootFailureThreshold = m_configurationProperties.getProperty("selfRecoveryBootFailureThreshold", BOOT_FAILURE_THRESHOLD);
			int iBootFailureThreshold = Integer.parseInt(sBootFailureThreshold);
			int iBootFactoryDataResetThreshold = Integer.parseInt(sBootFactoryDataResetThreshold);
			int iBootFailureCount = getBootFailureCount();

			// Factory data reset when boot failures go on after a previous self recovery
			if((iReportedBootStartedCount > 0)&&(iReportedBootStartedCount > iCurrentReportedBootStartedCount)&&(iBootFailureCount >= (iBootFailureThreshold+iBootFactoryDataResetThreshold))) {
				m_bFactoryDataReset = true;

				// Dialog message :
				message = getResources().getQuantityString(R.plurals.self_recovery_dialog_failure_message, iBootFailureCount, iBootFailureCount);
				message += " " + getString(R.string.self_recovery_dialog_factory_data_reset_acceptation_message);
				builder.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.self_recovery_dialog_factory_data_reset_ok), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								IFSLog.d(TAG, "End-user accepted to reset factory data");
								dialog.dismiss();
								m_selfRecoveryDialog = null;
								askConfirmationToReset(false);
							}
						})
						.setNegativeButton(getString(R.string.self_recovery_dialog_ignore), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								IFSLog.d(TAG, "End-user refused to reset factory data");
								dialog.dismiss();
								m_selfRecoveryDialog = null;
								askConfirmationToReset(true);
							}
						});
			}
			else {
				m_bFactoryDataReset = false;

				// Dialog message :
				message = getResources().getQuantityString(R.plurals.self_recovery_dialog_failure_message, iBootFailureCount, iBootFailureCount);
				message += " " + getString(R.string.self_recovery_dialog_application_data_reset_acceptation_message);
				builder.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.self_recovery_dialog_application_data_reset_ok), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								IFSLog.d(TAG, "End-user accepted to reset application data");
								dialog.dismiss();
								m_selfRecoveryDialog = null;
								askConfirmationToReset(false);
							}
						})
						.setNegativeButton(getString(R.string.self_recovery_dialog_ignore), new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int id) {
								IFSLog.d(TAG, "End-user refused to reset application data");
								dialog.dismiss();
								m_selfRecoveryDialog = null;
								askConfirmationToReset(true);
							}
						});
			}
			m_selfRecoveryDialog = builder.create();
			// Set before show, so onNewIntent can show the question again while it is pending.
			m_selfRecoveryDialogShow = true;
			m_selfRecoveryDialog.show();
		} catch(JSONException e) {
			IFSLog.e(TAG, "Cannot create self recovery dialog. " + e.getMessage());
		}
	}

	/**
	 * askConfirmationToReset
	 *
	 * Asks last confirmation question to reset data.
	 */
	protected void askConfirmationToReset(boolean bRefuse) {
		IFSLog.d(TAG, "Asking confirmation to reset data...");
		String message = "";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Decline reset directly
		if(bRefuse == true) {
			m_selfRecoveryDialogShow = false;
			appendSelfRecoveryRefusal(); // Increase count
			saveMaintenanceData();
			startSplashActivity();
			return;
		} else {
			// Dialog title
			builder.setMessage(getString(R.string.self_recovery_dialog_title));
		}

		// The confirmation dialog follows m_bFactoryDataReset as chosen in askToStartSelfRecovery.
		// Confirm calls finalizeSelfRecovery(false) and cancel calls finalizeSelfRecovery(true).
		// m_selfRecoveryDialogShow stays true meanwhile, so onNewIntent would show the first
		// question.
		if(m_bFactoryDataReset == true) {
			// Dialog message :
			message = getString(R.string.self_recovery_dialog_factory_data_reset_confirmation_message);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.self_recovery_dialog_factory_data_reset_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							IFSLog.d(TAG, "End-user confirmed factory data reset");
							dialog.dismiss();
							m_selfRecoveryDialog = null;
							finalizeSelfRecovery(false);
						}
					})
					.setNegativeButton(getString(R.string.self_recovery_dialog_cancel), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							IFSLog.d(TAG, "End-user cancelled factory data reset");
							dialog.dismiss();
							m_selfRecoveryDialog = null;
							finalizeSelfRecovery(true);
						}
					});
		}
		else {
			// Dialog message :
			message = getString(R.string.self_recovery_dialog_application_data_reset_confirmation_message);
			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.self_recovery_dialog_application_data_reset_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							IFSLog.d(TAG, "End-user confirmed application data reset");
							dialog.dismiss();
							m_selfRecoveryDialog = null;
							finalizeSelfRecovery(false);
						}
					})
					.setNegativeButton(getString(R.string.self_recovery_dialog_cancel), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							IFSLog.d(TAG, "End-user cancelled application data reset");
							dialog.dismiss();
							m_selfRecoveryDialog = null;
							finalizeSelfRecovery(true);
						}
					});
		}

		m_selfRecoveryDialog = builder.create();
		m_selfRecoveryDialog.show();
	}

	/**
	 * finalizeSelfRecovery
	 *
	 * Continues reset process depending the end-user decision expressed by the given boolean
	 * and using our last confirmation question.
	 * Forces assets clean,
	 * sets the reset topics,
	 * saves maintenance data in file, then does a factory reset
	 * or starts the splash screen again.
	 */
	protected void finalizeSelfRecovery(boolean bRefuse) {
		IFSLog.d(TAG, "Finalizing self recovery...");

		try {
			m_selfRecoveryDialogShow = false;
			// Decline reset directly
			if(bRefuse == true) {
				appendSelfRecoveryRefusal(); // Increase count
				saveMaintenanceData();
				startSplashActivity();
				return;
			}
			// Force assets clean
			IFSLog.d(TAG, "Force clean of assets");
			if(!m_jsonMaintenceData.has("assets")) {
				m_jsonMaintenceData.put("assets", new JSONObject());
			}
			JSONObject jsonAssets = m_jsonMaintenceData.getJSONObject("assets");
			// Flags assets for cleaning and writes an empty reset.topics array; both are only
			// written to the saved maintenance data here.
			jsonAssets.put("to_clean", true);

			// Reset topics
			IFSLog.d(TAG, "Force data reset");
			JSONArray jsonResetTopics = new JSONArray();
			if(!m_jsonMaintenceData.has("reset")) {
				m_jsonMaintenceData.put("reset", new JSONObject());
			}
			JSONObject jsonReset = m_jsonMaintenceData.getJSONObject("reset");
			jsonReset.put("topics", jsonResetTopics);

			// Update self recovery data
			IFSLog.d(TAG, "Update self recovery data");
			if(!m_jsonMaintenceData.has("self_recovery")) {
				m_jsonMaintenceData.put("self_recovery", new JSONObject());
			}
			JSONObject jsonSelfRecover = m_jsonMaintenceData.getJSONObject("self_recovery");
			if(!jsonSelfRecover.has("performed")) {
				jsonSelfRecover.put("performed", new JSONObject());
			}
			JSONObject jsonPerformed = jsonSelfRecover.getJSONObject("performed");
			// performed.count is incremented, and performed.last gets this start count.
			// askToStartSelfRecovery compares that count with the last boot end to decide on a
			// factory reset next time.
			jsonPerformed.put("count", (jsonPerformed.optInt("count", 0)+1));
			if(!jsonSelfRecover.has("last")) {
				jsonPerformed.put("last", new JSONObject());
			}
			JSONObject jsonPerformedLast = jsonPerformed.getJSONObject("last");
			jsonPerformedLast.put("date", new Date().toString());
			jsonPerformedLast.put("started_count", getBootStartCount());

			// Save maintenance data
			saveMaintenanceData();


			// This function is called after the maintenance file has been
			// saved
			if(m_bFactoryDataReset == true) {
			   // Do factory reset through the master clear process
			   doMasterClear();
			}
			// Reset only application data
			else {

				// do it the standard way = restart the splash screen
				startSplashActivity();
			}
		} catch(JSONException e) {
			IFSLog.e(TAG, "Cannot finalize self recovery. " + e.getMessage());
		}
	}


	/**
     * getMaintenanceDataPath
     *
     * Returns the maintenance data file path
     */
    String getMaintenanceDataPath() {
        // Needs m_configurationProperties loaded first; the file name comes from
        // "maintenanceDataFileName", with a default, under files/resources/db.
        String path = getFilesDir().getPath() +
                "/resources/db/" +
                m_configurationProperties.getProperty("maintenanceDataFileName", "maintenanceData.json");
		return path;
    }

	/**
	 * loadMaintenanceData
	 *
	 * load in the maintenance data file
	 */
	protected JSONObject loadMaintenanceData() {
		try {
			// Reset to null first, so a missing file or a read or parse error leaves null, and
			// activateSelfRecovery then stops.
			m_jsonMaintenceData = null;

			File path = new File(getMaintenanceDataPath());
			if (!path.exists()) {
				return m_jsonMaintenceData;
			}

			InputStream stream = new FileInputStream(getMaintenanceDataPath());
			// Reads the whole file in one read into a buffer sized from available(), then decodes
			// it as UTF-8 before parsing.
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			String jsonContent = new String(buffer, "UTF-8");
			m_jsonMaintenceData = new JSONObject(jsonContent);

			IFSLog.e(TAG, "Loaded maintenance data =  " + m_jsonMaintenceData.toString());
		} catch(Exception e) {
			IFSLog.d(TAG, "Cannot load maintenance data. " + e.getMessage());
		}
		return m_jsonMaintenceData;
	}
	
	/**
	 * Saves maintenance data
	 */
	protected void saveMaintenanceData() {
		IFSLog.d(TAG, "Saving maintenance data...");
		FileOutputStream stream = null;

		try{
			// Overwrites the whole file. flush and getFD().sync() push the bytes to storage before
			// returning, which matters because doMasterClear may follow. A null maintenance object
			// throws inside the try and is only logged.
			stream = new FileOutputStream(getMaintenanceDataPath());
			stream.write(m_jsonMaintenceData.toString().getBytes("utf-8"));
			stream.flush();
			stream.getFD().sync();
			IFSLog.e(TAG, "Saved maintenance data =  " + m_jsonMaintenceData.toString());
		} catch(Exception e) {
			IFSLog.d(TAG, "Cannot save maintenance data. " + e.getMessage());
		}

		// Last instruction
		if(stream != null)
		{
			// Closed in its own try, after the write block, so the stream is closed whether or not
			// the write failed.
			try {
				stream.close();
			} catch(Exception e) {
				IFSLog.d(TAG, "Cannot close fd" + e.getMessage());
			}
		}
	}

	/**
	 * loadConfigurationProperties
	 *
	 * Loads configurations properties from SmartUIConfig.ini file.
	 */
	protected Properties loadConfigurationProperties() {
		// A fresh Properties object on every call drops earlier values; with no file it stays
		// empty, so every getProperty falls back to its default and selfRecoveryBootEnable reads
		// "false".
		m_configurationProperties = new Properties();
		try {
			// get the configuration file :
			File file;
			FileInputStream inputStream;
			String path = getFilesDir().getPath() + "/SmartUIConfig.ini";
			file = new File(path);
			if (!file.exists()) {
				return m_configurationProperties;
			}
			inputStream = new FileInputStream(path);

			try {
				// The finally block closes the stream even when load throws; the outer catch then
				// only logs.
				m_configurationProperties.load(inputStream);
			} finally {
				// Last instructions
				inputStream.close();
			}
		}
		catch (Exception e)  {
			IFSLog.d(TAG, "Cannot load configuration properties. " + e.getMessage());
		}
		return m_configurationProperties;
	}


	/**
	 * doMasterClear
	 *
	 * reset completely the device
	 */
	private void doMasterClear() {
		// Broadcasts the master-clear action with a reason and a request to wipe external storage
		// as well; NEW_TASK is added because the intent leaves this activity's task.
		Intent mc = new Intent("android.intent.action.MASTER_CLEAR");
		mc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mc.putExtra("android.intent.extra.REASON", "MasterClearConfirm");
		mc.putExtra("android.intent.extra.WIPE_EXTERNAL_STORAGE", true);
		sendBroadcast(mc);
	}
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) 
    {
        // Consumes every key event on the splash view; a Back key-down finishes this activity, and
        // all other keys are swallowed.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
             if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
             {  
                 finish();
             }
             return true;
        }
       
        return true;
    }

}
