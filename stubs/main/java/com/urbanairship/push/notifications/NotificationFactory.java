// Stand-in for Urban Airship's NotificationFactory: what the app extends to turn a push into a
// notification and its id; PushManager.deliverPush asks it for both (a null notification means
// nothing is posted).
package com.urbanairship.push.notifications;

import android.app.Notification;
import android.content.Context;

import com.urbanairship.push.PushMessage;

public abstract class NotificationFactory {

    public NotificationFactory(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
    }

    public abstract Notification createNotification(PushMessage message, int notificationId);

    public abstract int getNextId(PushMessage message);
}
