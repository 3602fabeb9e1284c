package com.vallera.podifi.android.client.whitelabel.lib;

/**
 * Told when the app as a whole comes to the foreground or goes to the background. The main
 * activity makes these calls; the application implements them.
 */
public interface ApplicationStateListener {

    /**
     * The main activity calls this from its onStart and calls onApplicationBackground from its
     * onStop, so a rotation gives a background call and then a foreground call.
     */
    void onApplicationForeground();

    void onApplicationBackground();
}
