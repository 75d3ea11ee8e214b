/*
 * Builds and posts Android status-bar notifications from key/value data. Callers either fill the
 * shared IFSDataNotification through set() and call showNotification(), or pass the message, title
 * and image directly. Each path checks that a message is present. buildNotification then turns the
 * data into a NotificationCompat builder, and the NotificationManager posts it under an id from
 * generateUniqueNotificationID. Building can download an image over HTTP on the calling thread,
 * and helpers also play a bundled sound and cancel all of the app's notifications.
 */
package com.raltario.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IFSPushNotificationsUtils
{
	/**
	 * Upper bound on action buttons per notification; IFSDataNotification.set logs and drops any
	 * BUTTON_ key after the third.
	 */
	static final int MAX_ANDROID_BUTTON = 3;
	private static String TAG = "IFSPushNotificationsUtils";
	/**
	 * Last id handed out, shared by all instances; it is only read and written inside the
	 * synchronized generateUniqueNotificationID.
	 */
	private static int s_iLastNotificationID = 0;
	/**
	 * Accumulates set() calls for the no-argument showNotification. It is never reset, so a later
	 * show reuses earlier fields, and its button list keeps growing until the cap.
	 */
	private IFSDataNotification m_DataNotification = new IFSDataNotification();
	private Context m_Context = null;

	public IFSPushNotificationsUtils(Context context)
	{
		m_Context = context;
	}

	public void set(String key, String value)
	{
		m_DataNotification.set(key, value);
	}

	public boolean showNotification()
	{
		return showNotification(m_DataNotification);
	}

	public boolean showNotification(IFSDataNotification data)
	{
		// A missing or empty message means nothing is posted and false is returned.
		if(data.checkValidity() == true)
		{
			Notification notif = buildNotification(data).build();
			NotificationManager mNotificationManager = (NotificationManager) m_Context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Ids come from the current second, and a later notification in the same second takes
			// the next id, so none replaces another.
			mNotificationManager.notify(generateUniqueNotificationID(), notif);
			return true;
		}
		return false;
	}
	
	public boolean showNotification(String strMessage, String strSound)
	{
		// Sound-only variant: a non-empty strSound turns on the default sound flag, while light
		// and vibration keep their defaults of on.
		IFSDataNotification notif = new IFSDataNotification();
		notif.set("SOUND", strSound);
		notif.m_strMessage = strMessage;
		if(notif.checkValidity() == true)
		{
			return showNotification(notif);
		}
		return false;
	}
	
	public boolean showNotification(String strTitle, String strAlert, String strImage)
	{
		IFSDataNotification notif = new IFSDataNotification();
		notif.m_strTitle = strTitle;
		notif.m_strMessage = strAlert;
		notif.m_strImageURL = strImage;
		if(notif.checkValidity() == true)
		{	
			return showNotification(notif);
		}
		return false;
	}
	
	private NotificationCompat.Builder buildNotification(IFSDataNotification data)
	{
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(m_Context);

		notificationBuilder.setSmallIcon(data.m_Icon);
			
		// Without a title, the app name becomes both ticker and content title, but only when the
		// native activity instance exists; otherwise the notification has no title.
		if(TextUtils.isEmpty(data.m_strTitle) == false)
		{
			notificationBuilder.setTicker(data.m_strTitle);
			notificationBuilder.setContentTitle(data.m_strTitle);
		}
		else if(IFSNativeActivityImpl.getInstance() != null)
		{
			String strAppName = IFSNativeActivityImpl.getInstance().getResources().getString(R.string.app_name);
			notificationBuilder.setContentTitle(strAppName);
			notificationBuilder.setTicker(strAppName);
		}
		
		notificationBuilder.setContentText(data.m_strMessage);
		
		// Each enabled flag adds its system default, and setDefaults is skipped when all are off.
		// For example, sound off with light and vibration on gives DEFAULT_LIGHTS |
		// DEFAULT_VIBRATE.
		int iDefaults = 0;
		if(data.m_bWithSound == true)
			iDefaults |= Notification.DEFAULT_SOUND;
		if(data.m_bWithLight == true)
			iDefaults |= Notification.DEFAULT_LIGHTS;
		if(data.m_bVibration == true)
			iDefaults |= Notification.DEFAULT_VIBRATE;
		if(iDefaults != 0)
			notificationBuilder.setDefaults(iDefaults);
		
		// A timestamp that fails to parse yields 0 from getTimeMilliSec, and that 0 becomes the
		// notification time as is.
		if(TextUtils.isEmpty(data.m_strTimestamp) == false)
		{
			notificationBuilder.setWhen(getTimeMilliSec(data.m_strTimestamp));
		}
		
		Bitmap largeIcon = BitmapFactory.decodeResource(m_Context.getResources(), data.m_BigIcon);
		notificationBuilder.setLargeIcon(largeIcon);
		
		if(TextUtils.isEmpty(data.m_strImageURL) == false)
		{
			// The image path is taken only for strings longer than 4 characters that match
			// Patterns.WEB_URL. The download blocks this thread, and if it fails or the URL is
			// rejected, no style is set, so neither the big picture nor the inbox style applies.
			if(data.m_strImageURL.length() > 4 && Patterns.WEB_URL.matcher(data.m_strImageURL).matches() == true)
			{
				Bitmap bitmap = getBitmapFromURL(data.m_strImageURL);
				if(bitmap != null)
				{
					NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
					
					if(TextUtils.isEmpty(data.m_strTitle) == false)
					{
						bigPictureStyle.setBigContentTitle(data.m_strTitle);
					}
					// The summary shows the message with HTML markup removed, while the content
					// text keeps the raw string.
					bigPictureStyle.setSummaryText(Html.fromHtml(data.m_strMessage).toString());
					bigPictureStyle.bigPicture(bitmap);
					notificationBuilder.setStyle(bigPictureStyle);
				}
			}
		}
		else
		{
			// By default, expand notifications containing more than a single line to display all the content.
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.addLine(data.m_strMessage);
			notificationBuilder.setStyle(inboxStyle);
			
		}
		
		// At most MAX_ANDROID_BUTTON actions reach here because set() enforces the cap.
		for (NotificationCompat.Action action : data.m_lActions)
		{
			notificationBuilder.addAction(action);
		}
		
		// Tapping opens IFSNativeActivity; with a deep link, the intent becomes ACTION_VIEW
		// carrying that URI as its data.
		Intent intent = new Intent(m_Context, IFSNativeActivity.class);
		if(TextUtils.isEmpty(data.m_strDeeplink) == false)
		{
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data.m_strDeeplink));
		}
		// Request code 0 with FLAG_CANCEL_CURRENT means a new notification cancels the content
		// PendingIntent of an older one with the same deep link or none, which then stops working.
		notificationBuilder.setContentIntent(PendingIntent.getActivity(m_Context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

		// The notification is removed when the user taps it.
		notificationBuilder.setAutoCancel(true);
		return notificationBuilder;
	}
	
	public static int getIconFromResources(String name)
	{
		switch(name)
		{
			case "PLAY":
				return 0;
			case "PAUSE":
				return 0;
			case "RECORD":
				return 0;
			case "REMINDER":
				return 0;
			default:
				return 0;
		}
	}

	private static synchronized int generateUniqueNotificationID()
	{
		// Seconds since the epoch, reduced modulo Integer.MAX_VALUE so the cast to int cannot
		// overflow. Example: three calls within second 1000 give 1000, 1001 and 1002; a call at
		// second 1001 then gets 1003, because max(1001, 1003) wins.
		int iRetour = (int) (new Date().getTime() / 1000L % Integer.MAX_VALUE);
		// a later notification within the same second takes the next id instead of the same one
		iRetour = s_iLastNotificationID = Math.max(iRetour, s_iLastNotificationID + 1);
		return iRetour;
	}
	
	/**
	 * Blocking download; returns null on I/O failure or when the stream cannot be decoded as an
	 * image. The stream and connection are closed after a download.
	 */
	public Bitmap getBitmapFromURL(String strURL)
	{
		try
		{
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			return myBitmap;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Non-static inner class: button intents use the enclosing instance's m_Context, so instances
	 * are created through an IFSPushNotificationsUtils. Defaults are light and vibration on, sound
	 * off, empty strings, and the app's notification drawables as icons.
	 */
	public class IFSDataNotification
	{
		public boolean m_bWithSound = false;
		public boolean m_bWithLight = true;
		public boolean m_bVibration = true;
		public int m_Icon = R.drawable.partner_notification;
		public int m_BigIcon = R.drawable.partnericon;
		public String m_strTitle = new String();
		public String m_strMessage = new String();
		public String m_strImageURL = new String();
		public String m_strTimestamp = new String();
		public String m_strSound = new String();
		public String m_strDeeplink = new String();
		public List<NotificationCompat.Action> m_lActions = new ArrayList<NotificationCompat.Action>();

		IFSDataNotification()
		{
		}

		/**
		 * Keys are matched exactly and case-sensitively, and unknown keys are ignored. A null key
		 * throws NullPointerException at the switch on String.
		 */
		public void set(String key, String value)
		{
			switch(key)
			{
				case "MESSAGE":
					m_strMessage = value;
					break;
				case "TITLE":
					m_strTitle = value;
					break;
				case "IMAGE":
					m_strImageURL = value;
					break;
				case "TIMESTAMP":
					m_strTimestamp = value;
					break;
				case "SOUND":
					// Any non-empty value turns on the system default sound; the value itself is
					// only stored.
					m_bWithSound = !TextUtils.isEmpty(value);
					m_strSound = value;
					break;
				case "LIGHT":
					// Only the exact value YES enables the feature; any other value, including
					// empty or null, turns it off.
					m_bWithLight = !TextUtils.isEmpty(value) && (value.equals("YES"));
					break;
				case "VIBRATION":
					m_bVibration = !TextUtils.isEmpty(value) && (value.equals("YES"));
					break;
				case "DEEPLINK":
					m_strDeeplink = value;
					break;
			}

			// Each BUTTON_ key adds an action labelled with the key minus its prefix, so
			// BUTTON_PLAY becomes PLAY. Tapping the button opens the value as a URI in
			// IFSNativeActivity.
			if(key.startsWith("BUTTON_"))
			{
				String buttonName = key.replace("BUTTON_","");
				if (m_lActions.size() < IFSPushNotificationsUtils.MAX_ANDROID_BUTTON)
				{
					Intent intent = new Intent(m_Context, IFSNativeActivity.class)
							.setAction(Intent.ACTION_VIEW).setData(Uri.parse(value));
					// All buttons share request code 0 and an intent that differs only in its data
					// URI; Android tells PendingIntents apart by that URI, so each button keeps its
					// own.
					PendingIntent pendingIntent = PendingIntent.getActivity(m_Context, 0, intent, 0);
					int icon = getIconFromResources(buttonName);

					NotificationCompat.Action actionNotif = new NotificationCompat.Action(icon, buttonName, pendingIntent);
					m_lActions.add(actionNotif);
				}
				else
					IFSLog.d(TAG, "Maximum button reached. " + buttonName + " cannot be added...");
			}

 		}

		public boolean checkValidity()
		{
 			// Only the message is required; title, image and every other field may be empty.
 			if(TextUtils.isEmpty(m_strMessage) == true)
				return false;
			return true;
		}
	}

	/**
	 * Looks up the bundled sound through an android.resource URI; any exception from parsing,
	 * lookup or playback is caught and only printed.
	 */
	public void playNotificationSound()
	{	
		try
		{
			Uri notification = Uri.parse(getNotificationSoundPath());
			Ringtone r = RingtoneManager.getRingtone(m_Context, notification);
			r.play();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Delete all notifications
	 * @param context
	 */
	public static void clearNotifications(Context context)
	{
	    // Cancels every notification this app has posted, not only the ones built here.
	    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.cancelAll();
	}
	
	/**
	 * Get timestamp in milliseconds
	 * 
	 * @param strTimestamp
	 *            in format YYYY-MM-DD HH:MM:SS
	 * @return time in milliseconds
	 */
	private static long getTimeMilliSec(String strTimestamp)
	{
		// A new formatter is created per call. It parses in the device's default time zone, so the
		// same string gives different instants in different zones.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try
		{
			Date date = simpleDateFormat.parse(strTimestamp);
			return date.getTime();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		// On a parse error, 0 is returned, and the caller uses it as the notification time.
		return 0;
	}	
	
	/**
	 * Get sound path
	 * @return
	 */
	private String getNotificationSoundPath()
	{
		// Resources from app
	    return "android.resource://" + m_Context.getPackageName() + "/resources/sounds/notification";
	}
}
