/*
 * Relays notification events to the rest of the app. Each posted or removed status bar
 * notification sends a broadcast whose action is TAG and whose NOTIFICATION_EVENT_KEY extra is
 * POSTED or REMOVED. Only the event type travels, and the notification itself is not put in the
 * intent, so receivers learn that something changed but not what.
 */
package com.privotec.measuremap.main;

import android.annotation.TargetApi;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

@TargetApi(18)
public class NLService extends NotificationListenerService {

    public static final String TAG = "com.privotec.measuremap.main.NOTIFICATION_LISTENER";

    public static final String NOTIFICATION_EVENT_KEY = "not_key";
    public static final String NOTIFICATION_POSTED = "POSTED";
    public static final String NOTIFICATION_REMOVED = "REMOVED";

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Intent i = new Intent(TAG);

        i.putExtra(NOTIFICATION_EVENT_KEY, NOTIFICATION_POSTED);

        sendBroadcast(i);

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

        Intent i = new Intent(TAG);

        i.putExtra(NOTIFICATION_EVENT_KEY, NOTIFICATION_REMOVED);

        sendBroadcast(i);

    }
}
