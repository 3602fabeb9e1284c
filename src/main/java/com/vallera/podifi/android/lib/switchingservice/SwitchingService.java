package com.vallera.podifi.android.lib.switchingservice;

import com.vallera.podifi.android.lib.common.messaging.Listenable;
import com.vallera.podifi.android.lib.switchingservice.message.SwitchingServiceMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;

/**
 * Responsible for tasks associated with switching between networks
 * 
 * 
 */
public interface SwitchingService extends Listenable<SwitchingServiceMessage> {

	@Override
	void addMessageListener(MessageListener<SwitchingServiceMessage> ml);

	@Override
	void removeMessageListener(MessageListener<SwitchingServiceMessage> ml);
	
	/**
	 * Short hand to determine if connected to the pod network
	 * 
	 * @return true if connected to the pod network
	 */
	boolean isPodNetworkConnected();

	/**
	 * Short hand to determine if connected to the platform network
	 * 
	 * @return true if connected to the platform network
	 */
	boolean isPlatformNetworkConnected();
	
	/**
	 * Implementations decide how the switch is made; the result is reported through the message
	 * listeners.
	 */
	void requestPlatformNetworkConnection();
	
	void requestPodNetworkConnection();
}
