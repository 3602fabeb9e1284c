/*
 * Base for commands that must validate against a pod before producing a result; each requires a
 * logged-in consumer through the one-argument BaseCommand constructor. The inner coordinator hands
 * PodClientUtils.handleValidation to a private single-thread executor. The calling thread then
 * blocks on a CountDownLatch until the worker finishes, which turns the worker-thread validation
 * into a synchronous call that always returns a ValidationResponse.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.content.Context;
import android.util.Log;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.pod.comms.ClientPhasedCallback;
import com.vallera.podifi.android.lib.pod.comms.PodClientUtils;
import com.vallera.podifi.android.lib.pod.comms.ValidationResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BaseValidationCommand<T, V> extends BaseCommand<T, V> {
    
    private static final String TAG = BaseValidationCommand.class.getSimpleName();
    
    /**
     * With one worker thread, pod validations submitted from any coordinator of this command run
     * strictly one after another.
     */
    private final Executor proximityExecutor = Executors.newSingleThreadExecutor();
    
    /**
     * A fresh latch is created for each execute() call, because a CountDownLatch cannot be reset
     * once it has been counted down.
     */
    private CountDownLatch podWaitLatch;
    
    private final PodClientUtils podClientUtils;
    
    protected final Context context;

    protected class MultiSensorValidationCoordinator {
        private ValidationResponse validationResponse = null;
        
        /**
         * Synchronized so that on one coordinator a second caller waits until the first validation
         * has finished and returned. An exception thrown by handleValidation is only logged, which
         * leaves validationResponse null for the default further down.
         */
        public synchronized ValidationResponse execute(final ClientPhasedCallback clientPhasedCallback) {
            validationResponse = null;
            podWaitLatch = new CountDownLatch(1);
            
            proximityExecutor.execute(new Runnable() {
                
                @Override
                public void run() {
                    Log.d(TAG, "Pod thread start");
                    try {
                        validationResponse = podClientUtils.handleValidation(clientPhasedCallback);
                    }
                    catch (Exception exp) {
                        Log.e(TAG, "Exception when redeeming", exp);
                    }                    
                    // Sits outside the try so the latch is released even when handleValidation
                    // throws, otherwise await() would block forever.
                    podWaitLatch.countDown();
                }
            });
            
            try {
                podWaitLatch.await();
            }
            catch (Exception e) {
                // If the waiting thread is interrupted, execution moves on at once and returns
                // whatever response exists at that moment, or the default.
                Log.e(TAG, "Interrupted while waiting for the pod");
            }
            // Callers never receive null. validationResponse is reset at the start of each call,
            // so a call that fails returns a default response.
            if (validationResponse == null) {
                Log.w(TAG, "Creating default validation response not to return NULL");
                validationResponse = new ValidationResponse();
            }
            return validationResponse;
        }
    }
    
    public BaseValidationCommand(Context context, DatabaseHandler dbHandler, PodClientUtils podClientUtils) {
        super(dbHandler);
        this.context = context;
        this.podClientUtils = podClientUtils;
    }
}
