/*
 * Receives a broadcast and only logs it; it does no other work on receipt.
 */
package com.raltario.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IFSBootReceiver extends BroadcastReceiver {
	private static final String TAG = "IFSBootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		IFSLog.d(TAG, "Bootreceived");
	}

}
