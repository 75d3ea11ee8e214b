/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, with only the members the app calls: a
 * message sent upstream (made with the Builder) or one the cloud delivers (made with the
 * constructor, from a sender, with a data payload and an optional notification payload).
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

	private final String from;
	private final String to;
	private final String messageId;
	private final int ttl;
	private final Map<String, String> data;
	private final Notification notification;

	public RemoteMessage(String from, Map<String, String> data, Notification notification) {
		this(from, null, null, 0, data, notification);
	}

	private RemoteMessage(String from, String to, String messageId, int ttl, Map<String, String> data,
			Notification notification) {
		this.from = from;
		this.to = to;
		this.messageId = messageId;
		this.ttl = ttl;
		this.data = new HashMap<>(data);
		this.notification = notification;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMessageId() {
		return messageId;
	}

	public int getTtl() {
		return ttl;
	}

	/** Messages here are never collapsed, so none has a collapse key. */
	public String getCollapseKey() {
		return null;
	}

	public Map<String, String> getData() {
		return data;
	}

	public Notification getNotification() {
		return notification;
	}

	public static class Builder {

		private final String to;
		private final Map<String, String> data = new HashMap<>();
		private String messageId;
		private int ttl;

		public Builder(String to) {
			this.to = to;
		}

		public Builder setMessageId(String messageId) {
			this.messageId = messageId;
			return this;
		}

		public Builder setTtl(int ttl) {
			this.ttl = ttl;
			return this;
		}

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(null, to, messageId, ttl, data, null);
		}
	}

	public static class Notification {

		private final String title;
		private final String body;
		private final String sound;

		public Notification(String title, String body, String sound) {
			this.title = title;
			this.body = body;
			this.sound = sound;
		}

		public String getTitle() {
			return title;
		}

		public String getBody() {
			return body;
		}

		public String getSound() {
			return sound;
		}
	}
}
