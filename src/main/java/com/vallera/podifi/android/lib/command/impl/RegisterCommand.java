/*
 * Registers a consumer with the platform, saves the returned consumer locally and reports the
 * outcome as a RegisterConsumerMessage. onCall picks the device to register: a temporary device
 * stored earlier, else the consumer's own device, else a default. onPodifiException maps platform
 * error codes to message types. A CONFLICT that asks for device ownership confirmation stores the
 * device from the error response as the temporary device, so the next onCall registers with it.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.content.Context;
import android.util.Log;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.incentifi.LoginRegistrationErrorResource;
import com.vallera.podifi.android.sdk.message.RegisterConsumerMessage;
import com.vallera.podifi.android.sdk.model.Consumer;

import java.util.Map;

public class RegisterCommand extends BaseLoginRegisterCommand<RegisterConsumerMessage> {

	private static final String TAG = RegisterCommand.class.getSimpleName();

	public RegisterCommand(Context context, ConsumerResource consumer,
			PlatformClientUtils podifiClientUtil, DatabaseHandler dbHandler) {
		super(context, consumer, podifiClientUtil, dbHandler, false);
	}

	@Override
	public Consumer onCall() throws Exception {
		RegisterConsumerMessage.Type msgType = RegisterConsumerMessage.Type.FAILED;
		Consumer registeredConsumer = null;
		boolean continueConfirmation = false;
		DeviceResource device = dbHandler.getTempConsumerDevice();
		Log.d(TAG, "Temp consumer device exists");
		// A stored temporary device always replaces any device already set on consumerRes.
		if (device != null) {
			consumerRes.setDevice(device);
		} else if (consumerRes.getDevice() == null) {
			consumerRes.setDevice(getDefaultDeviceResource());
		}
		registeredConsumer = podifiClientUtil.register(consumerRes);
		if (registeredConsumer != null) {
			Log.d(TAG,
					"Got user:" + registeredConsumer + " with username:"
							+ registeredConsumer.getUserName());
			// If the consumer cannot be saved, the registration counts as failed: the caller
			// receives null and a FAILED message.
			boolean dbSuccess = dbHandler.setConsumer(registeredConsumer);
			if (dbSuccess) {
				Log.d(TAG, "User saved successfully");
			} else {
				Log.w(TAG, "Could not save user in the database!");
				registeredConsumer = null;
				msgType = RegisterConsumerMessage.Type.FAILED;
			}
		}
		if (registeredConsumer != null) {
			Log.d(TAG, "Sending message login done");
			sendMessage(new RegisterConsumerMessage(RegisterConsumerMessage.Type.SUCCESS,
					registeredConsumer));
		} else {
			Log.d(TAG, "Sending message login result:" + msgType);
			sendMessage(new RegisterConsumerMessage(msgType, null));
		}
		if (continueConfirmation) {
			dbHandler.setTempConsumerDevice(null);
		}
		return registeredConsumer;
	}

	@Override
	protected void onPodifiException(ResponseInfo rpi) {
		RegisterConsumerMessage.Type type = RegisterConsumerMessage.Type.FAILED;
		// FORBIDDEN, UNAUTHORIZED, NOT_FOUND and BAD_REQUEST all keep FAILED; any status code not
		// listed also sends FAILED.
		switch (rpi.getStatusCode()) {
		case FORBIDDEN:
		case UNAUTHORIZED:
			type = RegisterConsumerMessage.Type.FAILED;
			break;
		case NOT_FOUND:
			type = RegisterConsumerMessage.Type.FAILED;
			break;
		case BAD_REQUEST:
			type = RegisterConsumerMessage.Type.FAILED;
			break;
		case CONFLICT:
			// Ownership confirmation takes priority over a disallowed ownership change. Any other
			// conflict, or a body that does not parse, is reported as FAILED_USER_EXISTS.
			LoginRegistrationErrorResource resource = parseErrorResponse(rpi);
			if (resource != null) {
				Map<String, String> errorsMap = resource.getErrors();
				if (errorsMap.containsKey(ERROR_DEVICE_OWNERSHIP_CONFIRMATION_NEEDED)) {
					type = RegisterConsumerMessage.Type.FAILED_DEVICE_CONFIRM_NEEDED;
					ConsumerResource cr = resource.getConsumer();
					boolean success = dbHandler.setTempConsumerDevice(cr.getDevice());
					// If the device cannot be stored, a later onCall could not send it, so the
					// plain FAILED type is reported.
					if (!success) {
						type = RegisterConsumerMessage.Type.FAILED;
					}
				} else if (errorsMap.containsKey(ERROR_DEVICE_OWNERSHIP_CONFIRMATION_DISALLOWED)) {
					type = RegisterConsumerMessage.Type.FAILED_DEVICE_OWNERSHIP_CHANGE_NOT_ALLOWED;
				} else {
					Log.d(TAG,
							"Cannot see recognized error code in errors map, falling back to standard error, map:" + errorsMap);
					type = RegisterConsumerMessage.Type.FAILED_USER_EXISTS;
				}
			} else {
				Log.w(TAG, "Response resource failed parsing or no errors element!");
				type = RegisterConsumerMessage.Type.FAILED_USER_EXISTS;
			}
			break;
		default:
			Log.d(TAG, "Unhandled status code type");
		}
		// Every path through the switch sends exactly one message, always with a null consumer.
		sendMessage(new RegisterConsumerMessage(type, null));
	}

	@Override
	protected void onConnectionFailure() {
		sendMessage(new RegisterConsumerMessage(RegisterConsumerMessage.Type.FAILED_NO_CONNECTION,
				null));
	}

	@Override
	protected void onFailure() {
		sendMessage(new RegisterConsumerMessage(RegisterConsumerMessage.Type.FAILED, null));
	}

}
