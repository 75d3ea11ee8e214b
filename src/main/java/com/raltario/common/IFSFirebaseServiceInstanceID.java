/*
 * Handles a Firebase token refresh: it reads the new token, saves it in the app's private shared
 * preferences under Config.REGISTRATION_ID and logs it through sendRegistrationToServer. It then
 * resubscribes to the default topics through IFSFirebaseMessaging.
 */
package com.raltario.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.raltario.common.app.Config;

public class IFSFirebaseServiceInstanceID extends FirebaseInstanceIdService{

    private static final String TAG = "IFSFirebaseServiceInstanceID";

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        String strFirebaseId = getFirebaseToken();
        IFSLog.d(TAG, "onTokenRefresh : " + strFirebaseId);
        storeRegIdInPreferences(strFirebaseId);
        sendRegistrationToServer(strFirebaseId);
        // Subscribe to list of Topics
        IFSFirebaseMessaging.subscribeToDefaultTopics();
    }

    public static String getFirebaseToken() {
        // Get updated InstanceID token.
        return FirebaseInstanceId.getInstance().getToken();
    }

    private void sendRegistrationToServer(String strToken) {
        // Add custom implementation, as needed.
        IFSLog.d(TAG, "sendRegistrationToServer: " + strToken);
    }

    private void storeRegIdInPreferences(String regId) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Config.REGISTRATION_ID, regId);
        // commit writes synchronously, so the id is stored before the topic subscriptions start;
        // the received-message trace in IFSFirebaseServiceMessaging reads this same key.
        editor.commit();
        IFSLog.d(TAG, "REGISTRATION_ID: " + regId);
    }
}
