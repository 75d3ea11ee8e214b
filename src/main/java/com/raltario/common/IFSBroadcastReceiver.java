/*
 * Handles two broadcasts. Releasing the TV or TV-input global button brings the app forward
 * through startIFSActivity. The clear-data action wipes the app's user data and, if that succeeds,
 * starts a reboot intent. startIFSActivity picks the target activity and decides whether to start
 * it or hand the intent to the running activity through JNIOnNewIntent, doing either on the main
 * looper.
 */
package com.raltario.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

public class IFSBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "GlobalKeyReceiver";

	private Context m_context;

	private static final String ACTION_GLOBAL_BUTTON = "android.intent.action.GLOBAL_BUTTON";

	public void onReceive(Context context, Intent intent) {

		if (ACTION_GLOBAL_BUTTON.equals(intent.getAction())) {
			final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			int keyCode = event.getKeyCode();
			int keyAction = event.getAction();
			// Only the key release of KEYCODE_TV or KEYCODE_TV_INPUT acts; key presses and all
			// other keys are ignored.
			if (keyCode == KeyEvent.KEYCODE_TV && keyAction == KeyEvent.ACTION_UP) {
				startIFSActivity(context, null);
			} else if (keyCode == KeyEvent.KEYCODE_TV_INPUT && keyAction == KeyEvent.ACTION_UP) {
				startIFSActivity(context, null);
			}
		} else if ("com.raltario.action.CLEAR_APPLICATION_DATA".equals(intent.getAction())) {
			// clears the user data, then asks for a reboot
			if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT){ 
				// clearApplicationUserData exists only from KITKAT, which the enclosing version
				// check ensures.
				ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

				if ( am.clearApplicationUserData()){
					IFSLog.e(TAG, "Clear application user data succeed !!! Reboot in progress...");
					// The reboot intent is started from the singleton activity only after the
					// clear has succeeded.
					Intent rebootIntent = new Intent();
					rebootIntent.setAction(Intent.ACTION_REBOOT);
					IFSNativeActivityImpl.getInstance().startActivity(rebootIntent);
				}else{
					IFSLog.e(TAG, "Clear application user data failed. No reboot.");
				}
			}else{
				IFSLog.e(TAG, "feature not supported on old android");
			}

		}
	}

	private void startIFSActivity(Context l_context, Bundle bundle) {
		Intent l_IntentLaunchAPP = null;
		boolean l_bSendIntent = true; 
		// The activity registered on the application is preferred, with the singleton as a
		// fallback.
		IFSNativeActivityImpl currentActivity = ((IFSApplication) l_context.getApplicationContext()).getActivity();
		if (null == currentActivity){
			currentActivity = IFSNativeActivityImpl.getInstance();
		}
		// If the UI is enabled, the intent goes to the running activity instead of starting a new
		// one. If the splash should show, the splash activity is started. Otherwise the main
		// activity is started when an instance exists; if none exists, the send flag is false and
		// the posted task finds no activity, so nothing happens.
		if ( (currentActivity != null) && (currentActivity.isUIEnable() == true) ){
			// UI ready
			IFSLog.d(TAG, "lifecycle: UI Enable");
			l_IntentLaunchAPP = new Intent(l_context, IFSNativeActivityImpl.class);
			l_bSendIntent = false;
		} else if ( IFSNativeActivity.shouldShowSplashScreen()){	
			// splash running
			IFSLog.d(TAG, "lifecycle: shouldShowSplashScreen");
			l_IntentLaunchAPP = new Intent(l_context, IFSNativeActivity.class);
		} else {
			// nothing ready
			if (currentActivity != null) {
				l_IntentLaunchAPP = new Intent(l_context, IFSNativeActivityImpl.class);
				IFSLog.d(TAG, "lifecycle: UI Disable");
			} else {
				l_IntentLaunchAPP = new Intent(l_context, IFSNativeActivityImpl.class);
				l_bSendIntent = false;
			}
		}
		// Only the UI-enabled case adds the HOME category and the MAIN action, so the intent
		// handed to JNIOnNewIntent looks like a home launch.
		if ( (currentActivity != null) && (currentActivity.isUIEnable() == true) ){
			l_IntentLaunchAPP.addCategory(Intent.CATEGORY_HOME)
			.setAction(Intent.ACTION_MAIN) ;
		}
		if(bundle != null) {
			l_IntentLaunchAPP.putExtras(bundle);
		}

		// The context is stored in a field that the posted task reads when it runs.
		m_context = l_context;  // store param
		final Intent intent = l_IntentLaunchAPP;  // make final to be used by nested class
		final IFSNativeActivityImpl currentActivity2 = currentActivity;  // make final to be used by nested class
		final boolean bSendIntent = l_bSendIntent; // make final to be used by nested class
		// Posting to the main looper makes the start or hand-off run on the UI thread, after
		// onReceive has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (bSendIntent) {
					IFSLog.d(TAG, "lifecycle start activity");
					// NEW_TASK is needed because the start uses the receiver's context rather than
					// an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					m_context.startActivity(intent);
				} else if (currentActivity2 != null){
					currentActivity2.JNIOnNewIntent(intent);
				}
			}
		});
	}

}
