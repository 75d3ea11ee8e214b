/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google's cloud cannot be reached
 * here), with only the members the app calls. It keeps the topics the app is subscribed to and
 * the upstream messages it sent, and logs each change under the tag "FirebaseMessaging".
 */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FirebaseMessaging {

	private static final String TAG = "FirebaseMessaging";
	private static FirebaseMessaging instance;

	private final Set<String> topics = new LinkedHashSet<>();
	private final List<RemoteMessage> sentMessages = new ArrayList<>();

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging();
		}
		return instance;
	}

	/**
	 * Any name, even null, is kept; Firebase throws on names outside its allowed topic format.
	 */
	public synchronized void subscribeToTopic(String topic) {
		topics.add(topic);
		Log.i(TAG, "subscribe " + topic + ", topics " + topics);
	}

	public synchronized void unsubscribeFromTopic(String topic) {
		topics.remove(topic);
		Log.i(TAG, "unsubscribe " + topic + ", topics " + topics);
	}

	public synchronized void send(RemoteMessage message) {
		sentMessages.add(message);
		Log.i(TAG, "send to " + message.getTo() + " id " + message.getMessageId() + " ttl "
				+ message.getTtl() + " data " + message.getData());
	}

	public synchronized Set<String> getSubscribedTopics() {
		return new LinkedHashSet<>(topics);
	}

	public synchronized List<RemoteMessage> getSentMessages() {
		return new ArrayList<>(sentMessages);
	}
}
