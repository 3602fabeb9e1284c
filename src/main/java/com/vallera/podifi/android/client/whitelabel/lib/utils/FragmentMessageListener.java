package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.vallera.podifi.android.sdk.message.MessageListener;

/**
 * An abstract message listener class to deal with message listener compute intensive activities in the background.<br>
 * After such computation an ui thread is triggert calling the generic handleOnMessage closed <br>
 * On invoking this handleOnMessage call the listener checks whether the according fragment is still added to the activity<br>
 * If so, it invokes the handleOnMessage implementation<br>
 *<br>
 * For further details see :{@link MessageListener}<br>
 *
 * @param <T> : the type of the message
 */
public abstract class FragmentMessageListener <T> implements MessageListener<T> {

	private static final String TAG = FragmentMessageListener.class.getSimpleName();
	
	private final Fragment fragment;
	
	public FragmentMessageListener(final Fragment fragment) {
		this.fragment = fragment;
	}
	

	@Override
	public void onMessage(final T msg) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// The fragment may have been detached between delivery and this runnable running,
				// so messages for a removed fragment are dropped with a warning.
				if (fragment.isAdded()) 
					handleOnMessage(msg);	
				else 
					Log.w(TAG, "not propagating message to fragment as not added anymore!");
			}
		};
		ViewUtils.runOnUiThread(runnable);
	}
	
	/**
	 * Abstract message handler called when message is received
	 * and if the respective fragment is still attached to the activity.<br>
	 * For details see : {@link FragmentMessageListener}
	 * @param msg
	 */
	public abstract void handleOnMessage(T msg);
}
