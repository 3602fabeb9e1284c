/*
 * Requests a password reset for a user name through the platform and reports SUCCESS, FAILED or
 * FAILED_NO_CONNECTION as a ResetConsumerPasswordMessage. The base class is given no database
 * handler.
 */
package com.vallera.podifi.android.lib.command.impl;

import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.sdk.message.ResetConsumerPasswordMessage;

public class ResetConsumerPasswordCommand extends BaseCommand<ResetConsumerPasswordMessage, Boolean> {

	private final PlatformClientUtils platformUtils;
	private final String userName;

	public ResetConsumerPasswordCommand(PlatformClientUtils platformUtils, String userName) {
		super(null, false);
		this.platformUtils = platformUtils;
		this.userName = userName;
	}

	@Override
	Boolean onCall() throws Exception {
		// A false result goes through onFailure, so it sends the same FAILED message as other
		// failures.
		boolean result = platformUtils.resetConsumerPassword(userName);
		if (result) {
			sendMessage(new ResetConsumerPasswordMessage(ResetConsumerPasswordMessage.Type.SUCCESS));
		} else {
			onFailure();
		}
		return result;
	}

	@Override
	protected void onFailure() {
		sendMessage(new ResetConsumerPasswordMessage(ResetConsumerPasswordMessage.Type.FAILED));
	}

	@Override
	protected void onConnectionFailure() {
		sendMessage(new ResetConsumerPasswordMessage(ResetConsumerPasswordMessage.Type.FAILED_NO_CONNECTION));
	}

}
