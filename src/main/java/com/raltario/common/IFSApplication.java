/*
 * Application subclass that holds references to the main and splash activities, which other code
 * sets and reads. Its two thread checks only log an error when called on the wrong thread and
 * never throw.
 */
package com.raltario.common;

import android.app.Application;
import android.os.Looper;

public class IFSApplication extends Application {

	private IFSNativeActivityImpl m_Activity;
	private IFSNativeActivity m_SplashActivity;

	public IFSNativeActivityImpl getActivity() {
		return m_Activity;
	}

	public void setActivity(IFSNativeActivityImpl a_Activity) {
		this.m_Activity = a_Activity;
	}

	public IFSNativeActivity getSplashActivity() {
		return m_SplashActivity;
	}

	public void setSplashActivity(IFSNativeActivity a_Activity) {
		this.m_SplashActivity = a_Activity;
	}

	public void checkCodeNotRunningInUIThread() {
		// Compares the calling thread's looper with the main looper; a thread with no looper gets
		// null and so counts as not the main thread.
		if (Looper.myLooper() == Looper.getMainLooper()) { // we are in the main thread
			IFSLog.e("IFS_ERROR", "we are in the main thread ;");
		}
	}

	public void checkCodeRunningInUIThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) { // we are not in the main thread
			IFSLog.e("IFS_ERROR", "we are not in the main thread ;");
		}
	}
}
