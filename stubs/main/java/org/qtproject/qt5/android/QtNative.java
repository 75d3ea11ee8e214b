/*
 * Stand-in for Qt for Android's QtNative (the Java side of the app's Qt runtime), with only the
 * members the app calls. It logs what it is given; there is no Qt runtime behind it.
 */
package org.qtproject.qt5.android;

import android.app.Activity;
import android.util.Log;

public class QtNative {

	private static final String TAG = "QtNative";

	public static void setClassLoader(ClassLoader classLoader) {
		Log.d(TAG, "class loader " + classLoader);
	}

	public static void setActivity(Activity activity, QtActivityDelegate activityDelegate) {
		Log.d(TAG, "activity " + activity + " delegate " + activityDelegate);
	}

	public static void setDisplayMetrics(int screenWidthPixels, int screenHeightPixels,
			int desktopWidthPixels, int desktopHeightPixels, double xdpi, double ydpi,
			double scaledDensity, double density) {
		Log.d(TAG, "display metrics " + screenWidthPixels + "x" + screenHeightPixels + " dpi "
				+ xdpi + "x" + ydpi + " density " + density);
	}
}
