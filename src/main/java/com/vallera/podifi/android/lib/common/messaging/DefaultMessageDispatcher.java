/*
 * Fans out each message passed to sendMessage to every registered listener that is still
 * reachable, through a handler bound to a lazily started HandlerThread. Listeners are held as weak
 * references in a copy-on-write list. The public methods and the nested handler share that list,
 * and the handler reads it back through getMessageListeners. The first sendMessage starts the
 * thread; quit clears pending messages, stops the looper and makes later sends be dropped.
 * Registering, sending and quitting are synchronized on the dispatcher.
 */
package com.vallera.podifi.android.lib.common.messaging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vallera.podifi.android.sdk.message.MessageListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultMessageDispatcher<T> implements Listenable<T>, MessageDispatcher<T> {
	
	private static final String TAG = DefaultMessageDispatcher.class.getSimpleName();
	
	/**
	 * Set only by quit after a start, and volatile so every read sees the latest value. A Java
	 * thread cannot be started twice, so once this is set each sendMessage returns early instead
	 * of trying to restart.
	 */
	private volatile boolean isStopped = false;
	
	/**
	 * Started at most once, by start, when the first message arrives.
	 */
	HandlerThread messageSender = new HandlerThread("DefaultMessageDispatcheHandlerThread");
	
	private Handler messageSenderHandler;
	
	/**
	 * Weak references let listeners be garbage collected without unregistering; a cleared
	 * reference stays in the list and is skipped during delivery. Copy-on-write means the
	 * handler's loop iterates a snapshot, so adding or removing listeners during delivery does not
	 * disturb it.
	 */
	private CopyOnWriteArrayList<WeakReference<MessageListener<T>>> messageListeners = 
		new CopyOnWriteArrayList<WeakReference<MessageListener<T>>>();
	
    /**
     * Handle incoming message.
     *
     * @param message the message to handle
     */
	@Override
    public synchronized void sendMessage(T message) {
		Log.d(TAG, "Message received");
		if (isStopped) {
			Log.e(TAG, "Message dispatcher has been quit, ignoring message");
			return;
		}
		
		// The handler exists only once the thread is running, so the first message triggers start;
		// start takes the same lock, which Java monitors allow re-entrantly.
		if (messageSenderHandler == null) {
    		start();
    	}
		
		Message msg = messageSenderHandler.obtainMessage();
    	msg.obj = message;
    	// Wraps the payload in a Message taken from the handler's pool and passes it to the
    	// handler, which casts msg.obj back to T.
    	messageSenderHandler.dispatchMessage(msg);
    }
	
	/**
	 * Starts the background thread and creates its handler.
	 */
	private synchronized void start() {
		Log.d(TAG, "Autostarting message sender");
    	// The thread must be started before getLooper, which waits for the looper to be prepared
    	// and returns null for a thread that is not alive.
    	messageSender.start();
    	messageSenderHandler = new MessageDispatchingHandler<T>(this, messageSender.getLooper());
	}
	
	public synchronized void quit() {
		if (messageSenderHandler != null) {
			// Passing null removes every pending callback and message for this handler before its
			// looper is stopped.
			messageSenderHandler.removeCallbacksAndMessages(null);
			messageSenderHandler.getLooper().quit();
			isStopped = true;
		} else {
			// When never started, isStopped stays false, so a later sendMessage still starts the
			// thread.
			Log.d(TAG, "Seems was not started");
		}
	}

	
    /**
     * Adds a new {@link MessageListener}. Message listeners will be
     * notified of all dispatched messages. If the same
     * listener is added again, it will be ignored.
     *
     * @param listener a message listener.
     */
	@Override
    public synchronized void addMessageListener(MessageListener<T> listener) {
        boolean alreadyExists = false;
        // Duplicates are found with equals against each live referent; a cleared reference yields
        // null and never matches.
        for (WeakReference<MessageListener<T>> ref :  messageListeners) {
        	if (listener.equals(ref.get())) {
        		alreadyExists = true;
        		break;
        	}
        }
        
        if (!alreadyExists) {
        	Log.d(TAG, "Adding listener:" + listener.getClass());
        	messageListeners.add(new WeakReference<MessageListener<T>>(listener));
        } else {
        	Log.d(TAG, "Listener already exists:" + listener);
        }
        
    }

    /**
     * Removes a {@link MessageListener}.
     *
     * @param listener a message listener.
     */
	@Override
    public synchronized void removeMessageListener(MessageListener<T> listener) {
    	WeakReference<MessageListener<T>> refToRemove = null;
    	for (WeakReference<MessageListener<T>> refexists : messageListeners) {
    		if (listener.equals(refexists.get())) {
    			refToRemove = refexists;
    			break;
    		}
    	}
    	if (refToRemove != null) {
    		messageListeners.remove(refToRemove);
    	}
    	
    }

    public CopyOnWriteArrayList<WeakReference<MessageListener<T>>> getMessageListeners() {
		return messageListeners;
	}

	//---------------------------------------------------------------------
	// Static class Handler
	//---------------------------------------------------------------------
    
    private static class MessageDispatchingHandler<T> extends Handler {
    	
    	/**
    	 * Weak so the handler does not keep the dispatcher reachable; once the dispatcher is
    	 * collected, messages are dropped.
    	 */
    	private WeakReference<DefaultMessageDispatcher<T>> dispatcherRef;
    	
    	public MessageDispatchingHandler(DefaultMessageDispatcher<T> dispatcher, Looper looper) {
    		super(looper);
    		this.dispatcherRef = new WeakReference<DefaultMessageDispatcher<T>>(dispatcher);
    	}

    	@Override
		 public void handleMessage(Message msg) {
    		Log.d(TAG, "Message... received");
    		if (msg != null) {
    			DefaultMessageDispatcher<T> dispatcher = this.dispatcherRef.get();
    			if (dispatcherRef.get() == null) {
    				Log.d(TAG, "Dispatcher weak reference nulled, ignoring");
    			}
    			else {
    				try 
    				{
    					T message = (T) msg.obj;
        				// Listeners get the message in list order. An exception from one is logged
        				// and the loop moves on, so later listeners still receive it; the outer
        				// catch covers any other failure.
        				for (WeakReference<MessageListener<T>> handler : dispatcher.getMessageListeners()) {
        					MessageListener <T> listener = handler.get();
        					if (listener != null) {
        						try {
        							Log.d(TAG, "Sending message:" + message + " to:" + listener);
        							listener.onMessage(message);
        							Log.d(TAG, "Sent message:" + message + " to:" + listener);
        						} 
        						catch (Exception exp) {
        							Log.e(TAG, "Exception in callback, not propagating",exp);
        						}
        					}
        					else {
        						Log.d(TAG, "Listener already removed");
        					}	
        				}
    				}
    				catch (Exception exp) {
    					Log.e(TAG, "General exception in handler message handling, not propagating",exp);
    				}
    				
    			}
        		
    		}
    	}
    }
	
}
