// Stand-in for Urban Airship's PushMessage: a received push, read from the Bundle the push service
// delivered (see PushManager.deliverPush); the alert text and the actions, public notification,
// style and summary payloads are the Bundle's strings under the EXTRA_ keys below.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_ACTIONS = "com.urbanairship.actions";
    public static final String EXTRA_PUBLIC_NOTIFICATION = "com.urbanairship.public_notification";
    public static final String EXTRA_STYLE = "com.urbanairship.style";
    public static final String EXTRA_SUMMARY = "com.urbanairship.summary";

    private final Bundle pushBundle;

    PushMessage(final Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public Bundle getPushBundle() {
        return this.pushBundle;
    }

    public String getAlert() {
        return getString(EXTRA_ALERT);
    }

    public String getActionsPayload() {
        return getString(EXTRA_ACTIONS);
    }

    public String getPublicNotificationPayload() {
        return getString(EXTRA_PUBLIC_NOTIFICATION);
    }

    public String getStylePayload() {
        return getString(EXTRA_STYLE);
    }

    public String getSummary() {
        return getString(EXTRA_SUMMARY);
    }

    private String getString(final String key) {
        return this.pushBundle != null ? this.pushBundle.getString(key) : null;
    }
}
