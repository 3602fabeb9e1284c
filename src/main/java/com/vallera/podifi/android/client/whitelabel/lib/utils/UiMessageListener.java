package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.app.Activity;

import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.BaseFragment;
import com.vallera.podifi.android.sdk.message.MessageListener;

/**
 * Ensures messages are received on the UI thread and deliverables a handleOnMessage() which, by contract,
 * is called on the UI thread.
 *
 * @param <T>
 */
public abstract class UiMessageListener<T> implements MessageListener<T> {
    /** Constructor
     * @param act Activity
     */
    public UiMessageListener(Activity act) {
    }

    /** Constructor
     * @param frag Fragment
     */
    public UiMessageListener(BaseFragment frag) {
    }

    /** Constructor */
    public UiMessageListener() {
    }

    /* (non-Javadoc)
     * @see com.vallera.podifi.android.sdk.message.MessageListener#onMessage(java.lang.Object)
     */
    
    @Override
    public void onMessage(final T msg) {
        // The message is captured as final so the runnable can deliver it later on another thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                handleOnMessage(msg);
            }
        };

        // Delivery is posted, so handleOnMessage runs after onMessage returns and never on the
        // calling thread.
        ViewUtils.runOnUiThread(runnable);
    }

    // called on the UI thread
    public abstract void handleOnMessage(T msg);

}
