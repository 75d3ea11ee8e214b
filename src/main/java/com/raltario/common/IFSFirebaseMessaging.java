/*
 * Subscribes the device to Firebase Cloud Messaging topics taken from build-time settings, and
 * sends upstream messages. subscribeToDefaultTopics passes each topic through subscribeToTopic, so
 * every subscription is logged. sendToServer(Bundle) checks the bundle and the Firebase token,
 * then builds a RemoteMessage with an id from generateUniqueMessageID and hands it to
 * sendToServer(RemoteMessage), which logs it before sending. The last message id is the only
 * mutable shared state, and the class lock guards it.
 */
package com.raltario.common;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class IFSFirebaseMessaging {

    private static final String TAG = "IFSFirebaseMessaging";
    private static final boolean DEBUG = true;
    private static int s_iLastMessageID = 0;


    public static void subscribeToDefaultTopics() {

        IFSFirebaseMessaging.subscribeToTopic("device_all");

        String strDevice = BuildConfig.PUSH_NOTIFICATIONS_DEVICE;
        if (TextUtils.isEmpty(strDevice)) {
            IFSLog.e(TAG, "Cannot subscribe to topic following the OS and the device : " + "device_" + strDevice + "_all");
        } else {
            // Subscriptions built from the device and OS settings run only while DEBUG is true;
            // with the device set to X and the OS set to Y, the topics are device_X_all,
            // device_Y_all and device_Y_X.
            if (DEBUG) {
                IFSFirebaseMessaging.subscribeToTopic("device_" + strDevice + "_all");
            }
        }
        String strOS = BuildConfig.PUSH_NOTIFICATIONS_OS;
        if (TextUtils.isEmpty(strOS)) {
            IFSLog.e(TAG, "Cannot subscribe to topic following the OS and the device : " + "device_" + strOS + "_all");
        } else {
            if (DEBUG) {
                IFSFirebaseMessaging.subscribeToTopic("device_" + strOS + "_all");
            }
        }
        if (TextUtils.isEmpty(strDevice) || TextUtils.isEmpty(strOS)) {
            IFSLog.e(TAG, "Cannot subscribe to topic following the OS and the device : " + "device_" + strOS + "_" + strDevice);
        } else {
            if (DEBUG) {
                IFSFirebaseMessaging.subscribeToTopic("device_" + strOS + "_" + strDevice);
            }
        }

        // Colon-separated list of extra topics
        String strPublish = BuildConfig.PUSH_NOTIFICATIONS_DEFAULT_TOPICS;
        if (TextUtils.isEmpty(strPublish)) {
            IFSLog.e(TAG, "Cannot subscribe to topic following the OS and the device : " + strPublish);
        } else {
            // Example: a:b:c subscribes to a, b and c in that order, and a value with no colon is
            // a single topic.
            if (strPublish.contains(":")) {
                String[] tabStr = strPublish.split(":");
                for (int i = 0; i < tabStr.length; i++) {
                    IFSFirebaseMessaging.subscribeToTopic(tabStr[i]);
                }
            } else {
                IFSFirebaseMessaging.subscribeToTopic(strPublish);
            }
        }
    }

    public static void subscribeToTopic(String strSubScribeTopic) {
        IFSLog.d(TAG, "subscribeToTopic : " + strSubScribeTopic);
        FirebaseMessaging.getInstance().subscribeToTopic(strSubScribeTopic);
    }

    public static void unsubscribeFromTopic(String strUnSubScribeTopic) {
        IFSLog.d(TAG, "unsubscribeFromTopic : " + strUnSubScribeTopic);
        FirebaseMessaging.getInstance().unsubscribeFromTopic(strUnSubScribeTopic);
    }

    public static void sendToServer(RemoteMessage remoteMsg) {
        traceMessageToSend(remoteMsg);
        FirebaseMessaging.getInstance().send(remoteMsg);
    }

    public static void sendToServer(Bundle bundle) {
        try {

            // A null bundle throws here and ends in the catch below, so it is logged like any
            // other failure and nothing is sent.
            if (bundle.isEmpty()) {
                IFSLog.w(TAG, "Empty message !!!");
                return;
            }

            String strToken = IFSFirebaseServiceInstanceID.getFirebaseToken();
            if (TextUtils.isEmpty(strToken)) {
                IFSLog.w(TAG, "Empty Sender ID (TOKEN FIREBASE ID) !!!");
                return;
            }

            int ttl = 0;

            // The destination is the device token plus the gcm.googleapis.com domain, which is why
            // an empty token stops the send.
            String strSenderID = strToken + "@gcm.googleapis.com";

            RemoteMessage.Builder builder = new RemoteMessage.Builder(strSenderID)
                    .setMessageId(Integer.toString(generateUniqueMessageID()))
                    .setTtl(ttl);
            // Each value becomes text through toString, so a null value throws, the whole message
            // is dropped and the catch logs it.
            for (String key : bundle.keySet()) {
                builder.addData(key, bundle.get(key).toString());
            }

            sendToServer(builder.build());

        } catch (Exception e) {
            IFSLog.e(TAG, " Erreur while sending message " + e);
        }
    }

    private static void traceMessageToSend(RemoteMessage remoteMsg) {
        if (remoteMsg == null) {
            IFSLog.d(TAG, "Send:: Empty message... ");
            return;
        }
        IFSLog.d(TAG, "Message to send: ");
        IFSLog.d(TAG, "   Message Id:  " + remoteMsg.getMessageId());
        IFSLog.d(TAG, "   From:        " + remoteMsg.getFrom());
        RemoteMessage.Notification notification = remoteMsg.getNotification();
        if (notification != null) {
            IFSLog.d(TAG, "Notification Body:  " + notification.getBody());
        } else {
            IFSLog.d(TAG, "Notification Body:  " + "Empty");
        }

        IFSLog.d(TAG, "Data Payload:   " + remoteMsg.getData().toString());
    }

    /**
     * Derives an id from the current time in seconds; a later message in the same second takes the
     * next id.
     */
    private static synchronized int generateUniqueMessageID() {
        Date dt = new Date();

        // Seconds since the epoch, kept below Integer.MAX_VALUE so the int cast cannot overflow.
        long lMsg = ((dt.getTime() / 1000L) % Integer.MAX_VALUE);

        // Taking the larger of the clock value and the last id plus one keeps ids rising: at
        // second 500 the first call returns 500, a second call in that second returns 501, and a
        // call at second 501 then returns 502.
        s_iLastMessageID = Math.max((int) lMsg, s_iLastMessageID + 1);
        return s_iLastMessageID;
    }

}
