// Stand-in for Urban Airship's PushManager: keeps the push settings the app makes (push enabled,
// user notifications enabled, the notification factory) in SharedPreferences "com.urbanairship.push"
// (but the factory); the channel id is made (a random UUID) when push is first enabled and kept.
// No push service is contacted. The one extra public call, deliverPush(Bundle), stands in for the
// push service delivering a push to this device: when push is enabled it builds a PushMessage from
// the Bundle and, when user notifications are enabled and a factory is set, asks the factory for the
// id and the notification and posts that with the NotificationManager. It runs on the caller's
// thread and returns the id posted, or -1 when nothing was posted.
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.urbanairship.push.notifications.NotificationFactory;

import java.util.UUID;

public class PushManager {

    private static final String TAG = PushManager.class.getSimpleName();

    private static final String PREFERENCES = "com.urbanairship.push";
    private static final String KEY_PUSH_ENABLED = "pushEnabled";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "userNotificationsEnabled";
    private static final String KEY_CHANNEL_ID = "channelId";

    private final Context context;
    private final SharedPreferences preferences;
    private NotificationFactory notificationFactory;

    /** Made by UAirship.takeOff. */
    public PushManager(final Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized void setPushEnabled(final boolean enabled) {
        SharedPreferences.Editor editor = this.preferences.edit().putBoolean(KEY_PUSH_ENABLED, enabled);
        if (enabled && getChannelId() == null) {
            editor.putString(KEY_CHANNEL_ID, UUID.randomUUID().toString());
        }
        editor.apply();
    }

    public synchronized boolean isPushEnabled() {
        return this.preferences.getBoolean(KEY_PUSH_ENABLED, false);
    }

    public synchronized void setUserNotificationsEnabled(final boolean enabled) {
        this.preferences.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public synchronized String getChannelId() {
        return this.preferences.getString(KEY_CHANNEL_ID, null);
    }

    public synchronized void setNotificationFactory(final NotificationFactory factory) {
        this.notificationFactory = factory;
    }

    /**
     * Stand-in only: the push service delivers a push (its extras) to this device.
     * @return the id of the notification posted, or -1 when none was posted
     */
    public int deliverPush(final Bundle pushBundle) {
        NotificationFactory factory;
        boolean userNotificationsEnabled;
        synchronized (this) {
            if (!isPushEnabled()) {
                Log.d(TAG, "Push disabled, push not delivered");
                return -1;
            }
            factory = this.notificationFactory;
            userNotificationsEnabled = this.preferences.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
        }
        PushMessage message = new PushMessage(pushBundle);
        if (!userNotificationsEnabled || factory == null) {
            Log.d(TAG, "Push received, no notification (user notifications:" + userNotificationsEnabled
                    + " factory:" + factory + ")");
            return -1;
        }
        int id = factory.getNextId(message);
        Notification notification = factory.createNotification(message, id);
        if (notification == null) {
            Log.d(TAG, "Factory made no notification for the push");
            return -1;
        }
        NotificationManager notificationManager =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
        return id;
    }
}
