/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service the cloud
 * delivers messages to (here a caller builds the app's service and calls its callbacks). Its own
 * callbacks do nothing; it cannot be bound.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onDeletedMessages() {
	}

	public void onMessageSent(String messageId) {
	}

	public void onSendError(String messageId, Exception exception) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
