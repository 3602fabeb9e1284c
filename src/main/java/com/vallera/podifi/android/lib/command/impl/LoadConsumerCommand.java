/*
 * Sends the consumer held by BaseCommand back to the caller as a SUCCESS message, without any
 * lookup of its own.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.sdk.message.LoadConsumerMessage;
import com.vallera.podifi.android.sdk.message.LoadConsumerMessage.Type;
import com.vallera.podifi.android.sdk.model.Consumer;

public class LoadConsumerCommand extends
		BaseCommand<LoadConsumerMessage, Consumer> {

	public LoadConsumerCommand(DatabaseHandler dbHandler) {
		super(dbHandler, false, true);
	}

	@Override
	Consumer onCall() throws Exception {
		// The consumer is sent as it is, with no null check, so a null consumer is still reported
		// as SUCCESS.
		sendMessage(new LoadConsumerMessage(Type.SUCCESS, consumer));
		return consumer;
	}

	@Override
	protected void onFailure() {
		sendMessage(new LoadConsumerMessage(Type.FAILED, null));
	}

}
