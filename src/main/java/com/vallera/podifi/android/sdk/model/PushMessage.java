/*
 * Wraps an Urban Airship push message, keeping its alert text and extras bundle and reading named
 * string values from that bundle.
 */
package com.vallera.podifi.android.sdk.model;

import android.os.Bundle;

public class PushMessage {

    private final String message;
    private final Bundle pushBundle;

    private PushMessage(String message, Bundle pushBundle) {
        this.message = message;
        this.pushBundle = pushBundle;
    }

    /**
     * Takes the alert and the bundle from the library message once, at creation time.
     */
    public static PushMessage get(com.urbanairship.push.PushMessage pushMessage) {
        return new PushMessage(pushMessage.getAlert(), pushMessage.getPushBundle());
    }

    public String getMessage() {
        return message;
    }

    /**
     * Reads the extra stored under the key "action"; like every bundle lookup here, it gives null
     * when the key is missing.
     */
    public String getAction() {
        return pushBundle.getString("action");
    }

    public String getResource() {
        return pushBundle.getString("resource");
    }

    public String getString(String property) {
        return pushBundle.getString(property);
    }
}
