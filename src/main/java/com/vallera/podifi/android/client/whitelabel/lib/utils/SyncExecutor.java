package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.util.Log;

import com.vallera.podifi.android.sdk.PodifiSdk;
import com.vallera.podifi.android.sdk.message.MessageListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A sync executor to encapsulate converting the SDKs asynchronous calls to easy and efficient calls.
 * 
 * 
 * @param <T>
 */
public class SyncExecutor<T> {
    
    /** A constant holding the <code>TIMEOUT</code> property.*/
    private static final int  TIMEOUT = 10000;

    /** A constant holding the <code>TAG</code> property.*/
    private static final String TAG = SyncExecutor.class.getSimpleName();

    /** The result. */
    private T result;

    /** The sdk. */
    private final PodifiSdk sdk;

    /** The latch. */
    private final CountDownLatch latch;

    /**
     * Constructor.
     *
     * @param sdk the sdk
     */
    public SyncExecutor(PodifiSdk sdk) {
        this.sdk = sdk;
        // One count means only the first onMessage releases execute(); each instance is meant for
        // a single call, since a used latch stays at zero.
        this.latch = new CountDownLatch(1);
    }

    /**
     * Execute.
     *
     * @return the t
     */
    public T execute() {
        MessageListener<T> listener = new MessageListener<T>() {
            @Override
            public void onMessage(T msg) {
                result = msg;
                latch.countDown();
            }
        };
        
        // onExecute must start the async call before the wait; if it is not overridden nothing
        // counts down and execute blocks for the full timeout.
        onExecute(sdk, listener);
        
        boolean success = false;
        try {
            // Waits at most 10000 ms; on timeout or interrupt the result stays null, or holds
            // whatever a late callback wrote.
            success = latch.await(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Thread interrupted while watiting for sync executor to finish");
        }
        
        Log.d(TAG, "Success:"+success);
        
        // Returns null when the listener never fired, so callers must handle a missing result.
        return result;
    }
    
    /**
     * On execute.
     *
     * @param sdk the sdk
     * @param listener the listener
     */
    public void onExecute(PodifiSdk sdk, MessageListener<T> listener){
    	Log.d(TAG, "Not implemented! Please override!");
    }
}
