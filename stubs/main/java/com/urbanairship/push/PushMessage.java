// Stand-in for Urban Airship's push message (push service not available here).
package com.urbanairship.push;

import android.os.Bundle;

/**
 * A received push: its extras bundle, whose "alert" entry is the text shown to the user.
 */
public class PushMessage {

    private final Bundle pushBundle;

    public PushMessage(Bundle pushBundle) {
        this.pushBundle = pushBundle;
    }

    public String getAlert() {
        return pushBundle.getString("alert");
    }

    public Bundle getPushBundle() {
        return pushBundle;
    }
}
