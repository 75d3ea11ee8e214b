/*
 * Relays Firebase registration and push-notification broadcasts to the native side. It also runs
 * commands that show a local notification, send data to the server and manage topic subscriptions.
 * init keeps the activity, builds one receiver for both broadcast actions, registers it and logs
 * the stored registration id; deinit unregisters it. The controller registers itself with the
 * controller manager when the class is initialized.
 */
package com.raltario.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.raltario.common.Utils.IFSEventBundle;
import com.raltario.common.app.Config;

public class IFSPushNotificationsController extends IFSGenericController {
    private static final String CONTROLLER_NAME = "PushNotificationsController";
    private static final String TAG = "IFSPushNotificationsController";

    /**
     * Set in init and used for receiver registration and as the context for notifications.
     */
    IFSNativeActivityImpl m_Activity = null;
    private BroadcastReceiver m_RegistrationBroadcastReceiver;

    @Override
    public String getName() {
        return CONTROLLER_NAME;
    }

    @Override
    public void init( IFSNativeActivityImpl activity )
    {
        // Assigned before register is called because registration goes through this activity.
        m_Activity = activity;

        super.init(m_Activity);
        IFSLog.d(TAG, "init IFSPushNotificationsController");

        m_RegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                String action = intent.getAction();
                IFSLog.d(TAG, "onReceive Intent : " + action);
                switch (action) {
                    // Once registration is complete, the default topics are subscribed.
                    case Config.REGISTRATION_COMPLETE:
                        // subscribe to the default topics
                        IFSFirebaseMessaging.subscribeToDefaultTopics();
                        break;
                    case Config.PUSH_NOTIFICATION: {
                        // new push notification is received
                        // Extract the bundle information and forward it to c++
                        Bundle notificationBundle = IFSEventBundle.BuildBundle(getName(),"notification");
                        notificationBundle.putString(Config.FIELD_MODULE, intent.getStringExtra(Config.FIELD_MODULE));
                        notificationBundle.putString(Config.FIELD_ACTION, intent.getStringExtra(Config.FIELD_ACTION));
                        notificationBundle.putString(Config.FIELD_EXTRA_DATA, intent.getStringExtra(Config.FIELD_EXTRA_DATA));
                        notificationBundle.putString(Config.FIELD_VERSION, intent.getStringExtra(Config.FIELD_VERSION));
                        IFSLog.d(TAG, "Bundle forwarded : " + notificationBundle.toString());
                        IFSNativeActivityImpl.invokeBundle(notificationBundle);

                        break;
                    }

                    default:
                        IFSLog.w(TAG, "Intent not handled !!!");
                        break;
                }
            }
        };

        register();

        SharedPreferences pref = m_Activity.getApplicationContext().getSharedPreferences(Config.SHARED_PREF, 0); // 0 - for private mode

        String regId = pref.getString(Config.REGISTRATION_ID, null);

        IFSLog.d(TAG, "Firebase Registration ID : " + regId);
    }

    private void register(){
        // From API 33 on, the receivers are registered as not exported; earlier versions instead
        // require broadcasters to hold the C2D_MESSAGE permission from Manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            m_Activity.registerReceiver(m_RegistrationBroadcastReceiver, new IntentFilter(Config.REGISTRATION_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
            m_Activity.registerReceiver(m_RegistrationBroadcastReceiver, new IntentFilter(Config.PUSH_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            // A null scheduler makes onReceive run on the main thread.
            m_Activity.registerReceiver(m_RegistrationBroadcastReceiver, new IntentFilter(Config.REGISTRATION_COMPLETE), Manifest.permission.C2D_MESSAGE, null);
            m_Activity.registerReceiver(m_RegistrationBroadcastReceiver, new IntentFilter(Config.PUSH_NOTIFICATION), Manifest.permission.C2D_MESSAGE, null);
        }
    }

    private void unregister(){
        // The same receiver was registered for both filters, so one unregister removes both
        // registrations.
        m_Activity.unregisterReceiver(m_RegistrationBroadcastReceiver);
    }

    @Override
    public void deinit() {
        unregister();
    }

    @Override
    public boolean runCommand( Bundle values, Bundle returnValue ) {

        // A missing command makes the string switch throw; the catch below logs it.
        String command = values.getString("command");

        IFSLog.d(TAG, "command received " + command);
        try {
            // Commands are serialized on this controller.
            synchronized (this) {
                switch (command) {
                    case "show_push_notification": {
                        IFSPushNotificationsUtils notification = new IFSPushNotificationsUtils(m_Activity.getApplicationContext());
                        notification.set("TITLE", values.getString("title"));
                        notification.set("MESSAGE", values.getString("message"));
                        notification.set("IMAGE", values.getString("image_url"));
                        // Buttons are numbered from 1, so button_nb=2 reads
                        // button_name_1/button_deeplink_1 and button_name_2/button_deeplink_2,
                        // each stored under "BUTTON_" plus the name.
                        int button_nb = values.getInt("button_nb", 0);
                        int i = 0;
                        while (i < button_nb) {
                            String button_number = Integer.toString(++i);
                            String button_name = values.getString("button_name_" + button_number);
                            String button_deeplink = values.getString("button_deeplink_" + button_number);
                            notification.set("BUTTON_" + button_name, button_deeplink);
                        }

                        if (!notification.showNotification())
                            IFSLog.e(TAG, "Erreur while showing notification !");
                        break;
                    }
                    case "notification_tx_server":
                        // The whole command bundle is passed on unchanged.
                        IFSFirebaseMessaging.sendToServer(values);
                        break;
                    case "subscribe_topic":
                        // Topics are read from topic_1 to topic_N with N taken from topic_nb;
                        // missing or empty names are skipped.
                        for (int i = 0, topic_nb = values.getInt("topic_nb", 0); i < topic_nb; ) {
                            String topic_number = Integer.toString(++i);
                            String topic = values.getString("topic_" + topic_number);
                            if (!TextUtils.isEmpty(topic))
                                IFSFirebaseMessaging.subscribeToTopic(topic);
                        }
                        break;
                    case "unsubscribe_topic":
                        // Same numbering as subscribe: topic_nb=2 reads topic_1 and topic_2.
                        for (int i = 0, topic_nb = values.getInt("topic_nb", 0); i < topic_nb; ) {
                            String topic_number = Integer.toString(++i);
                            String topic = values.getString("topic_" + topic_number);
                            if (!TextUtils.isEmpty(topic))
                                IFSFirebaseMessaging.unsubscribeFromTopic(topic);
                        }
                        break;
                    default:
                        IFSLog.w(TAG, "unkwnon command : " + command);
                        break;
                }
            }
        }
        catch (Exception ex) {
            IFSLog.e(TAG, "exception " + ex.toString());
        }

        // Always returns true, even for unknown commands or after an exception.
        return true;
    }

    static {
        // Add the controller to the pool of controllers
        IFSControllerManager.getInstance().addController(new IFSPushNotificationsController());
    }
}
