/*
 * Stand-in for Firebase's FirebaseInstanceId, with only the member the app calls and the token
 * issue that Firebase's cloud would do: a device has no token until one is issued, and a new
 * random one replaces it at each issue.
 */
package com.google.firebase.iid;

import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {

	private static FirebaseInstanceId instance;

	private String token;

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId();
		}
		return instance;
	}

	public synchronized String getToken() {
		return token;
	}

	/** Issues a new token, as the cloud does; the app hears of it through onTokenRefresh. */
	public synchronized String issueToken() {
		token = UUID.randomUUID().toString();
		Log.i("FirebaseInstanceId", "token " + token);
		return token;
	}
}
