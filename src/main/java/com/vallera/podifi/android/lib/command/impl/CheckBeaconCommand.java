/*
 * Asks the platform about a Beacon on behalf of either the logged-in consumer or, when nobody is
 * logged in, this device. The beacon is converted to a BeaconResource and tagged with an identity,
 * then sent through PlatformClientUtils. Listeners get SUCCESS with the platform's beacon, FAILED
 * with the original beacon, or FAILED_NO_CONNECTION when no platform response arrived.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.content.Context;
import android.util.Log;

import com.vallera.podifi.android.lib.common.util.DeviceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.resource.core.BeaconResource;
import com.vallera.podifi.android.sdk.message.CheckBeaconMessage;
import com.vallera.podifi.android.sdk.model.Beacon;

public class CheckBeaconCommand extends BaseCommand<CheckBeaconMessage, Beacon> {
    
    private final static String TAG = CheckBeaconCommand.class.getSimpleName();
    
    private final PlatformClientUtils podifiClientUtil;
    
    private final Beacon beacon;
    
    private final Context context;
    
    public CheckBeaconCommand(Context ctx, DatabaseHandler dbHandler, PlatformClientUtils podifiUtil, Beacon beacon) {
        // The consumer is loaded if one is stored, but it is not required, so anonymous devices
        // can still check beacons.
        super(dbHandler, false, true);
        this.podifiClientUtil = podifiUtil;
        this.beacon = beacon;
        this.context = ctx;
    }

    @Override
    Beacon onCall() throws Exception {
        Log.d(TAG, "Excecuting check beacon now!");
        BeaconResource beaconRes = BeaconResource.get(this.beacon);
        if (this.consumer != null) {
            beaconRes.setUsername(this.consumer.getUserName());
            beaconRes.setConsumerKey(this.consumer.getUserKey());
        } else {
            // With no consumer, the device id from DeviceUtils stands in as the consumer key and
            // no username is set.
            beaconRes.setConsumerKey(DeviceUtils.getDeviceId(this.context));
        }
        BeaconResource beaconResult;
        // A null reply is reported as FAILED with the caller's beacon, and the null is also
        // returned as the command result.
        if ((beaconResult = this.podifiClientUtil.checkBeacon(beaconRes)) != null) {
            sendMessage(new CheckBeaconMessage(CheckBeaconMessage.Type.SUCCESS, beaconResult));
        }
        else {
            Log.d(TAG, "Check beacon failed!");
            onFailure();
        }
        return beaconResult;
    }
    
    @Override
    protected void onFailure() {
        this.sendMessage(new CheckBeaconMessage(CheckBeaconMessage.Type.FAILED, beacon));
    }
    
    /**
     * Overridden so that a missing platform response produces a distinct message type rather than
     * the plain FAILED from the base class.
     */
    @Override
    protected void onConnectionFailure() {
        this.sendMessage(new CheckBeaconMessage(CheckBeaconMessage.Type.FAILED_NO_CONNECTION, beacon));
    }
}
