/*
 * Runs a server synchronisation for the consumer held by the command. It reads the last known
 * location, then asks the sync helper to pull offers, loyalty events and loyalty scheme balances.
 * After that it refreshes the consumer's device data and sends it to the platform only when
 * something changed. The consumer field comes from BaseCommand; when it is null, every remote step
 * is skipped but SUCCESS is still sent. The three overridden failure callbacks report FAILED or
 * FAILED_NO_CONNECTION with false.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.vallera.podifi.android.lib.common.util.PushUtils;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.location.LocationFinder;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.platform.comms.PlatformSynchronizationHelper;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.sdk.message.SyncWithServerMessage;

public class SyncWithServerCommand extends
        BaseCommand<SyncWithServerMessage, Boolean> {
    private static final String TAG = SyncWithServerCommand.class
            .getSimpleName();

    private final PlatformSynchronizationHelper syncHelper;
    private final Context context;
    private LocationFinder locationFinder;

    public SyncWithServerCommand(Context context,
            final PlatformClientUtils podifiClientUtil,
            final DatabaseHandler dbHandler, final LocationFinder locationFinder,
            final boolean fetchOffers) {
        super(dbHandler, false, true);
        this.syncHelper = new PlatformSynchronizationHelper(dbHandler,
                podifiClientUtil);
        this.context = context;
        this.locationFinder = locationFinder;
    }

    @Override
    public Boolean onCall() throws Exception {
        Boolean commResponse = true;

        // The location is read once and shared by the offer and balance requests, so both use the
        // same position.
        Location currentLocation = locationFinder.getLastKnownLocation();
        Log.d(TAG, "Current location:" + currentLocation);
        boolean hasChanges = false;
        if (consumer != null) {
            syncHelper.execSyncOffers(consumer, currentLocation);
            Log.d(TAG, "Syncing loyalty events");
            syncHelper.execSyncLoyaltyEvents(consumer);
            Log.d(TAG, "Fetching balances");
            syncHelper.execFetchLoyaltySchemeBalances(consumer,
                    currentLocation);
        }

        // finally update the device settings
        if (consumer != null) {
            Log.d(TAG, "Checking if need to update consumer device");
            DeviceResource device = consumer.getDevice();
            // populateDeviceResource reports whether it changed the device, and that result seeds
            // hasChanges.
            hasChanges = ResourceUtils.populateDeviceResource(device, context);
            Log.d(TAG, "Has general user changes:" + hasChanges);

            Log.d(TAG, "Checking push settings updates");
            // The push discovery call sits before the || so it runs even when hasChanges is
            // already true; with the operands swapped, a true value would short-circuit and skip
            // it.
            hasChanges = PushUtils.discoverUaPushParameters(device)
                    || hasChanges;
            // The device update request is made only when either step reported a change, so an
            // unchanged device costs no network call.
            if (hasChanges) {
                Log.d(TAG, "Device data has changed, updating device");
                syncHelper.execUpdateConsumerDevice(consumer, device);
            }
            else {
                Log.d(TAG, "No device update necessary");
            }
        }
        // This line is reached only if no step above threw; commResponse is never reassigned, so
        // this path always returns true.
        sendMessage(new SyncWithServerMessage(SyncWithServerMessage.Type.SUCCESS, true));
        return commResponse;
    }

    @Override
    protected void onPodifiException(final ResponseInfo rpi) {
        sendMessage(new SyncWithServerMessage(SyncWithServerMessage.Type.FAILED, false));
    }

    @Override
    protected void onConnectionFailure() {
        sendMessage(new SyncWithServerMessage(SyncWithServerMessage.Type.FAILED_NO_CONNECTION, false));
    }

    @Override
    protected void onFailure() {
        sendMessage(new SyncWithServerMessage(SyncWithServerMessage.Type.FAILED, false));
    }
}
