/*
 * Handles incoming Firebase messages and logs send results. onMessageReceived copies a
 * notification payload's title, body and sound into an IFSPushNotificationsUtils, then reads the
 * data payload's module field. Known event modules become a Config.PUSH_NOTIFICATION broadcast
 * passed to forwardIntent, while the notification module or an unrecognised one has every data
 * entry copied into the notification instead. A notification is shown at the end when a
 * notification payload was present or the data took the display path.
 */
package com.raltario.common;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.raltario.common.app.Config;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IFSFirebaseServiceMessaging extends FirebaseMessagingService {

    private static final String TAG = "IFSFirebaseServiceMessaging";
    private static final boolean DEBUG = true;



    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        traceMessageReceived(remoteMessage);

        if (remoteMessage == null) return;

        IFSPushNotificationsUtils notificationUtils = new IFSPushNotificationsUtils(getApplicationContext());
        // Set when there is something to display: a notification payload, or a data payload that
        // is not an event module.
        boolean _bAutoShow = false;

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            notificationUtils.set("TITLE", notification.getTitle());
            notificationUtils.set("MESSAGE", notification.getBody());
            notificationUtils.set("SOUND", notification.getSound());
            _bAutoShow = true;
        }

        final Map data = remoteMessage.getData();
        if (data.size() > 0) {
            JSONObject json;

            try {
                json = new JSONObject(data);

                // A data payload with no module field gives null here, and switching on a null
                // String throws; the generic catch below logs it, nothing is forwarded, and a
                // notification payload still shows.
                String module = (String)data.get(Config.FIELD_MODULE);
                int nMode = -1;

                // A name matching none of the cases leaves -1, so it takes the display path below,
                // as MODULE_NOTIFICATION (mode 5) does.
                switch (module) {
                    case Config.MODULE_EMI:
                        nMode = 1;
                        break;
                    case Config.MODULE_DVR:
                        nMode = 2;
                        break;
                    case Config.MODULE_VOD:
                        nMode = 3;
                        break;
                    case Config.MODULE_GOOGLE_HOME:
                        nMode = 4;
                        break;
                    case Config.MODULE_NOTIFICATION:
                        nMode = 5;
                        break;
                    case Config.MODULE_PROXY:
                        nMode = 0;
                        break;
                }

                Intent intent = null;
                switch (nMode) {
                    //EVENT MODULES:
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Module and action must be present, since getString throws JSONException
                        // on a missing key and the catch then drops the broadcast. Extra data and
                        // version fall back to Config defaults when they are absent or JSON null.
                        intent = new Intent(Config.PUSH_NOTIFICATION);
                        intent.putExtra(Config.FIELD_MODULE,         json.getString(Config.FIELD_MODULE));
                        intent.putExtra(Config.FIELD_ACTION,         json.getString(Config.FIELD_ACTION));
                        intent.putExtra(Config.FIELD_EXTRA_DATA,     json.isNull(Config.FIELD_EXTRA_DATA) ? Config.DEFAULT_PARAM : json.getString(Config.FIELD_EXTRA_DATA));
                        intent.putExtra(Config.FIELD_VERSION,        json.isNull(Config.FIELD_VERSION) ? Config.DEFAULT_VERSION : json.getString(Config.FIELD_VERSION));
                        forwardIntent(intent);
                        break;
                    default:
                        // Every data entry is copied by key into the notification helper, after
                        // any notification fields set above.
                        _bAutoShow = true;
                        Iterator keys = json.keys();

                        while (keys.hasNext()) {
                            String key = (String)keys.next();
                            notificationUtils.set(key, json.getString(key));
                        }
                        break;
                }

            } catch (JSONException e) {
                IFSLog.e(TAG, "Json Exception: " + e.getMessage());
            } catch (Exception e) {
                IFSLog.e(TAG, "Exception: " + e.getMessage());
            }
        }

        // A display failure is only logged and not retried.
        if (_bAutoShow)
        {
            if (!notificationUtils.showNotification())
                IFSLog.e(TAG, "Erreur while showing notification !");
        }
    }

    /**
     * Called if the FCM server deleted pending messages. This will occur when the FCM server is
     * batching a number of pending messages because the device has not been connected an extended
     * period of time and then makes a connection.
     */
    @Override
    public void onDeletedMessages() {
        IFSLog.d(TAG, "onDeletedMessages()");
    }

    /**
     * Called when a message was successfully sent to the FCM server.
     *
     * @param messageId the ID of the successfully sent message. The ID is specified in the
     *          messageId parameter of the RemoteMessage.Builder.
     */
    @Override
    public void onMessageSent(String messageId) {
        IFSLog.d(TAG, "onMessageSent : " + messageId);
    }

    /**
     * Called when there was an error sending a message to the FCM server.
     *
     * @param messageId the ID of the message that could not be sent. The ID is specified in the
     *          messageId parameter of the RemoteMessage.Builder.
     * @param e an Exception describing the error.
     */
    @Override
    public void onSendError(String messageId, Exception e) {
        IFSLog.d(TAG, "onSendError : " + messageId + "  ... Exception : " + e.getMessage());
    }



    private void forwardIntent(Intent intent) {
        try {
            // Send Intent to Activity class
            final IFSApplication application    = (IFSApplication) getApplicationContext();
            final IFSNativeActivityImpl activity = application.getActivity();

            // With no activity, or while its UI is disabled, the event is dropped rather than
            // queued.
            if (activity == null || false == activity.isUIEnable()) {
                IFSLog.d(TAG, "No forward Intent. Activity not enabled");
                return;
            }

            // Setting the package limits the broadcast to receivers inside this app's package.
            intent.setPackage(activity.getPackageName());
            activity.sendBroadcast(intent);
        }
        catch (Exception e) {
            IFSLog.e(TAG, "Exception: " + e.getMessage());
        }
    }



    // ########################################
    // Trace function
    // ########################################
    private void traceMessageReceived(RemoteMessage remoteMsg) {
        if(remoteMsg == null){
            IFSLog.d(TAG,"New message received... but null message :(");
            return;
        }
        IFSLog.d(TAG,"New message received : ");
        IFSLog.d(TAG,"   Message Id:  " + remoteMsg.getMessageId());
        IFSLog.d(TAG,"   From:        " + remoteMsg.getFrom());
        IFSLog.d(TAG,"   To:          " + remoteMsg.getTo());
        IFSLog.d(TAG,"   TTL:         " + remoteMsg.getTtl());
        IFSLog.d(TAG,"   Key:         " + remoteMsg.getCollapseKey());
        // Reads the id stored by IFSFirebaseServiceInstanceID.onTokenRefresh, and logs null when
        // none has been stored yet.
        IFSLog.d(TAG,"Device -- Registration ID -- : " + getApplicationContext().getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE).getString(Config.REGISTRATION_ID, null));

        RemoteMessage.Notification notification = remoteMsg.getNotification();
        if(notification != null){
            IFSLog.d(TAG,"Notification Body:  " + notification.getBody());
        } else {
            IFSLog.d(TAG,"Notification Body:  " + "Empty");
        }
        IFSLog.d(TAG,"Data Payload:   " + remoteMsg.getData().toString());
    }
}
