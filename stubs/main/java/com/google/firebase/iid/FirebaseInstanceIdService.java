/*
 * Stand-in for Firebase's FirebaseInstanceIdService: the service told of a new token (here a
 * caller builds the app's service and calls onTokenRefresh). Its own callback does nothing; it
 * cannot be bound.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

	public void onTokenRefresh() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
