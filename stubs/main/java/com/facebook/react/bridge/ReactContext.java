/*
 * Stand-in for React Native's bridge (see README): the context modules run in. It starts
 * activities for a result from the host's current activity (set by the host with onHostResume)
 * and hands the results the host passes to onActivityResult to the modules' listeners. Its only
 * JavaScript module is the device event emitter, which logs each event and its payload under the
 * tag "RCTDeviceEventEmitter".
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {

	private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
	private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
			(eventName, data) -> Log.i("RCTDeviceEventEmitter", eventName + " " + data);
	private Activity currentActivity;

	public ReactContext(Context base) {
		super(base);
	}

	public void addActivityEventListener(ActivityEventListener listener) {
		activityEventListeners.add(listener);
	}

	public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
		if (currentActivity == null) {
			throw new IllegalStateException("no current activity");
		}
		currentActivity.startActivityForResult(intent, code, bundle);
		return true;
	}

	public <T> T getJSModule(Class<T> jsInterface) {
		// Any interface but the event emitter fails the cast here, while React Native gives a
		// proxy for each JavaScript module.
		return jsInterface.cast(eventEmitter);
	}

	/** The host: its activity is in front. */
	public void onHostResume(Activity activity) {
		currentActivity = activity;
	}

	/** The host: its activity received a result. */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		for (ActivityEventListener listener : activityEventListeners) {
			listener.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
}
