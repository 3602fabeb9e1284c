/*
 * Defines the shared lifecycle for commands that run once, return a result of type V, and report
 * progress as messages of type T to registered listeners. call() first resolves the consumer,
 * either the cached field or one loaded from the DatabaseHandler. It then either fails fast or
 * runs the subclass's onCall(). Exceptions are routed to the onPodifiException,
 * onConnectionFailure or onFailure hooks, and those hooks fall back to onFailure unless
 * overridden. Finally the dispatcher is shut down and cleared, so listeners must be added before
 * call() and a command instance is used only once.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.command.PodifiCommand;
import com.vallera.podifi.android.lib.common.messaging.DefaultMessageDispatcher;
import com.vallera.podifi.android.lib.common.messaging.Listenable;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformException;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.sdk.message.MessageListener;

/**
 * T is the message type sent to listeners and V is the result type, which is why PodifiCommand is
 * parameterised in the reverse order <V, T>.
 */
abstract class BaseCommand<T, V> implements PodifiCommand<V, T>, Listenable<T> {
    
    private static final String TAG = BaseCommand.class.getSimpleName();
    
    /**
     * Filled by call() before onCall() runs, so subclasses read the consumer from here and may see
     * null when requiresConsumer is false.
     */
    protected ConsumerResource consumer;
    
    /**
     * Replaced by null at the end of call(), so any add, remove or send made after call() would
     * hit a null reference.
     */
    DefaultMessageDispatcher<T> messageDispatcher = new DefaultMessageDispatcher<T>();
    
    protected final DatabaseHandler dbHandler;
    
    /**
     * When true and no consumer can be found, onCall() is skipped and onFailure() is reported
     * instead.
     */
    private final boolean requiresConsumer;
    
    /**
     * Controls whether getConsumer() may read the consumer from the database when the field is
     * still null.
     */
    private final boolean loadConsumer;
    
    public BaseCommand(DatabaseHandler dbHandler) {
        // Defaults to a command that both loads and requires a logged-in consumer.
        this (dbHandler, true, true);
    }
    
    public BaseCommand(DatabaseHandler dbHandler, boolean requiresConsumer) {
        // Uses one flag for both settings: either the consumer is loaded and required, or it is
        // neither loaded nor required.
        this (dbHandler, requiresConsumer, requiresConsumer);
    }
    
    public BaseCommand(DatabaseHandler dbHandler, boolean requiresConsumer, boolean loadConsumer) {
        this.dbHandler = dbHandler;
        this.requiresConsumer = requiresConsumer;
        this.loadConsumer = loadConsumer;
    }

    @Override
    public void addMessageListener(MessageListener<T> listener) {
        messageDispatcher.addMessageListener(listener);
    }
    
    @Override
    public void removeMessageListener(MessageListener<T> listener) {
        messageDispatcher.removeMessageListener(listener);
    }

    public void sendMessage(T message) {
        Log.d(TAG, "Sending message");
        messageDispatcher.sendMessage(message);
    }

    @Override
    public V call() throws Exception {
        // Stays null on every failure path, so callers get null whenever a hook was run instead of
        // a normal onCall() result.
        Object res = null;
        try {
            this.consumer = getConsumer();
            if (this.requiresConsumer && this.consumer == null) {
                Log.d(TAG, "Consumer not logged in!");
                onFailure();
            }
            else {
                res = onCall();
            }
        }
        catch (PlatformException pe) {
            Log.w(TAG, "Got podifi exception", pe);
            ResponseInfo rpi = pe.getResponseInfo();
            // any exception without a status code means we have had a problem with getting connection through
            Log.d(TAG, "Exception response info:" + rpi);
            // A PlatformException without response info or a status code means no response came
            // back, so it is treated as a connection failure and not as a platform error.
            if (rpi == null || rpi.getStatusCode() == null) {
                this.onConnectionFailure();
            }
            else {
                this.onPodifiException(rpi);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception when executing command", e);
            this.onFailure();
        }
        // Runs after both success and every caught exception, since no catch block rethrows.
        this.messageDispatcher.quit();
        this.messageDispatcher = null;
        // The unchecked cast is valid because res can only be null or the V returned by onCall().
        return (V) res;
    }
    
    abstract V onCall() throws Exception;

    /**
     * The default treats a platform error that carries a status code the same as a generic
     * failure.
     */
    protected void onPodifiException(ResponseInfo rpi) {
        Log.d(TAG, "onPodifiException not implemented");
        this.onFailure();
    }
    
    protected void onConnectionFailure() {
        Log.d(TAG, "onConnectionFailure not implemented");
        this.onFailure();
    }
    
    protected abstract void onFailure();

    /**
     * Returns the cached consumer when present. Otherwise it queries the database only when
     * loadConsumer is set and a handler exists, so with loadConsumer false the result stays null
     * unless a subclass has already set the field.
     */
    private ConsumerResource getConsumer() {
        if (this.consumer != null) {
            return this.consumer;
        }
        else {
            if (this.loadConsumer && this.dbHandler != null) {
                this.consumer = this.dbHandler.getConsumer();
            }
            return this.consumer;
        }
    }
    
}
