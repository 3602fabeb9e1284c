/*
 * Confirms the temporary consumer device kept in the local database with the platform, then stores
 * the platform's returned device back as the new temporary device. Listeners receive SUCCESS,
 * FAILED, or FAILED_NO_CONNECTION. The result is TRUE only on the success path; every failure hook
 * leaves call() returning null.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.sdk.message.ConfirmConsumerDeviceMessage;

public class ConfirmConsumerDeviceCommand extends BaseCommand<ConfirmConsumerDeviceMessage, Boolean> {
    
    private final static String TAG = ConfirmConsumerDeviceCommand.class.getSimpleName();

    private final PlatformClientUtils podifiClientUtil;
    
    public ConfirmConsumerDeviceCommand(DatabaseHandler dbHandler, PlatformClientUtils podifiClientUtil) {
        // Both consumer flags are false, so no consumer is loaded; only the stored temporary
        // device is needed.
        super(dbHandler, false);
        this.podifiClientUtil = podifiClientUtil;
    }

    @Override
    public Boolean onCall() throws Exception {
        Boolean result = Boolean.FALSE;
        // With no temporary device stored there is nothing to confirm, so FAILED is sent and FALSE
        // is returned.
        DeviceResource device = dbHandler.getTempConsumerDevice();
        if (device != null) {
            // If confirmDevice throws, the lines below are skipped, so the stored temporary device
            // is left unchanged and call() chooses the failure message.
            device = this.podifiClientUtil.confirmDevice(device);
            result = Boolean.TRUE;
            Log.d(TAG, "Device confirmation success");
            // Replaces the stored temporary device with the platform's version before listeners
            // are told of success.
            this.dbHandler.setTempConsumerDevice(device);
            sendMessage(new ConfirmConsumerDeviceMessage(ConfirmConsumerDeviceMessage.Type.SUCCESS));
        }
        else {
            sendMessage(new ConfirmConsumerDeviceMessage(ConfirmConsumerDeviceMessage.Type.FAILED));
        }
        return result;
    }
    
    /**
     * Any platform error with a status code is reported as FAILED, just as the default would, but
     * without the default's log line.
     */
    @Override
    protected void onPodifiException(ResponseInfo rpi) {
        sendMessage(new ConfirmConsumerDeviceMessage(ConfirmConsumerDeviceMessage.Type.FAILED));
    }
    
    @Override
    protected void onConnectionFailure() {
        sendMessage(new ConfirmConsumerDeviceMessage(ConfirmConsumerDeviceMessage.Type.FAILED_NO_CONNECTION));
    }
    
    @Override
    protected void onFailure() {
        sendMessage(new ConfirmConsumerDeviceMessage(ConfirmConsumerDeviceMessage.Type.FAILED));
    }
}
