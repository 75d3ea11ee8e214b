/*
 * Stand-in for the app's native core (the C++/Qt libraries behind IFSNativeActivityImpl's native
 * methods). It logs each call with what it received under the tag "NativeCore", and reports the UI
 * as enabled once the main activity exists; it answers nothing else.
 */
package com.raltario.stubs;

import android.content.Intent;
import android.util.Log;
import android.view.Surface;

import com.raltario.common.IFSNativeActivityImpl;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(IFSNativeActivityImpl.class)
public class ShadowIFSNativeActivityImpl extends ShadowNativeActivity {

	public static final String TAG = "NativeCore";

	static void log(String call, Object... received) {
		StringBuilder line = new StringBuilder(call);
		for (Object value : received) {
			line.append(' ').append(value instanceof Intent ? ((Intent) value).toUri(0)
					: value instanceof float[] ? Arrays.toString((float[]) value) : value);
		}
		Log.i(TAG, line.toString());
	}

	@Implementation
	protected boolean isUIEnable() {
		log("isUIEnable");
		return true;
	}

	@Implementation
	protected boolean isPhone() {
		log("isPhone");
		return false;
	}

	@Implementation
	protected boolean isTablet() {
		log("isTablet");
		return false;
	}

	@Implementation
	protected boolean isCompanion() {
		log("isCompanion");
		return false;
	}

	@Implementation
	protected void JNIOnBroadcastReceived(Intent intent) {
		log("JNIOnBroadcastReceived", intent);
	}

	@Implementation
	protected void JNIOnSensorEvent(int type, float[] values) {
		log("JNIOnSensorEvent", type, values);
	}

	@Implementation
	protected void JNIOnKeyboardLayoutChanged(int width, int height) {
		log("JNIOnKeyboardLayoutChanged", width, height);
	}

	@Implementation
	protected void JNIOnActivityResult(int requestCode, int resultCode, Intent data) {
		log("JNIOnActivityResult", requestCode, resultCode, data);
	}

	@Implementation
	protected void JNIOnNewIntent(Intent intent) {
		log("JNIOnNewIntent", intent);
	}

	@Implementation
	protected Object JNIInvoke(Object proxy, Method method, Object[] args) {
		log("JNIInvoke", method, Arrays.toString(args));
		return null;
	}

	@Implementation
	protected void JNIText(String text) {
		log("JNIText", text);
	}

	@Implementation
	protected void JNILockDatabase(String name) {
		log("JNILockDatabase", name);
	}

	@Implementation
	protected void JNIUnlockDatabase(String name) {
		log("JNIUnlockDatabase", name);
	}

	@Implementation
	protected void JNIInvokeBundle(Object bundle) {
		log("JNIInvokeBundle", bundle);
	}

	@Implementation
	protected void JNIInvokeBundleSynchronious(Object bundle) {
		log("JNIInvokeBundleSynchronious", bundle);
	}

	@Implementation
	protected void punchHole(Surface surface) {
		log("punchHole", surface);
	}
}
