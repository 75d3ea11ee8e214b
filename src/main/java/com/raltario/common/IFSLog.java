package com.raltario.common;

import android.util.Log;

/**
 * The app's log: each level goes to android.util.Log under the given tag.
 */
public class IFSLog {

	/**
	 * Levels map one to one onto android.util.Log, and tag and message pass unchanged.
	 */
	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}
}
