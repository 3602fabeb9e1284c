package com.vallera.podifi.android.client.whitelabel.lib.bt;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.vallera.podifi.android.client.whitelabel.lib.DisplayableCache;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.model.AppConfiguration;
import com.vallera.podifi.android.client.whitelabel.lib.push.PushBundler;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.sdk.message.CheckBeaconMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.model.Beacon;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Scans Bluetooth LE for iBeacons whose UUID is the configured beacon UUID and checks each one
 * seen with the platform. A beacon the platform knows opens its screen in the running app, or
 * posts a notification when the app is in the background. Each beacon is checked at most once per
 * configured blackout period.
 */
public class BeaconScanningService extends Service {

    private static final String TAG = BeaconScanningService.class.getSimpleName();

    /** Company id of the iBeacon manufacturer data. */
    private static final int IBEACON_MANUFACTURER_ID = 0x004C;
    /** iBeacon type and length bytes, then 16 bytes UUID, 2 major, 2 minor and 1 power. */
    private static final byte[] IBEACON_PREFIX = new byte[] { 0x02, 0x15 };
    /**
     * 2 prefix bytes + 16 UUID + 2 major + 2 minor + 1 power = 23; the parser reads up to index
     * 21.
     */
    private static final int IBEACON_DATA_LENGTH = 23;

    private final LocalBinder binder = new LocalBinder();

    /** Last check time in ms per beacon key, for the blackout period. */
    private final Map<String, Long> lastChecked = Collections.synchronizedMap(new HashMap<String, Long>());

    private WeakReference<WhiteLabelMainActivity> activityRef = new WeakReference<WhiteLabelMainActivity>(null);
    /**
     * Volatile because onBeaconFound reads it outside the synchronized start and stop methods.
     */
    private volatile boolean appInForeground;
    /**
     * Non-null only while a scan runs; startScanning does nothing while it is set.
     */
    private BluetoothLeScanner scanner;

    /**
     * Binder handing out the service to clients in this process.
     */
    public class LocalBinder extends Binder {
        public BeaconScanningService getService() {
            return BeaconScanningService.this;
        }
    }

    /**
     * Held here, as the cache keeps its observers weakly. On the app's first run the configuration
     * (and with it the beacon UUID) arrives after the service is bound; the scan starts then.
     */
    private final DisplayableCache.DisplayableCacheObserver configurationObserver = new DisplayableCache.DisplayableCacheObserverAdapter() {
        @Override
        public void onConfigurationUpdated() {
            // Does nothing if a scan already runs, so only a service that is not yet scanning
            // starts here.
            startScanning();
        }
    };

    public static Intent getStartIntent(final Context ctx) {
        return new Intent(ctx, BeaconScanningService.class);
    }

    @Override
    public void onCreate() {
        // Paired with the removal in onDestroy; the field keeps the observer alive for as long as
        // the service is alive.
        super.onCreate();
        ((WhiteLabelApplication) getApplication()).getDisplayableCache().addObserver(configurationObserver);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Log.d(TAG, "onBind()");
        // Has no effect if a scan already runs; without a UUID or Bluetooth it just returns.
        startScanning();
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d(TAG, "onStartCommand()");
        // Bluetooth may have been switched on or off: scan again with the current adapter state.
        stopScanning();
        startScanning();
        // Lets the system recreate the service after killing it, which calls this again and
        // restarts the scan.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        ((WhiteLabelApplication) getApplication()).getDisplayableCache().removeObserver(configurationObserver);
        stopScanning();
        super.onDestroy();
    }

    /**
     * In the foreground the scan runs at low latency, in the background at low power.
     */
    public void setAppInForeground(final boolean inForeground) {
        Log.d(TAG, "setAppInForeground: " + inForeground);
        // The scan mode is fixed when the scan starts, so only a real change restarts it.
        if (this.appInForeground != inForeground) {
            this.appInForeground = inForeground;
            stopScanning();
            startScanning();
        }
    }

    /**
     * Held weakly; beacons found while it is alive and in the foreground are handed to it.
     */
    public void setActivity(final WhiteLabelMainActivity activity) {
        // Passing null drops the activity, and beacons then go to notifications.
        this.activityRef = new WeakReference<WhiteLabelMainActivity>(activity);
    }

    /**
     * Forgets the blackout times and scans again, so the beacons in range are checked now.
     */
    public void checkNow() {
        Log.d(TAG, "checkNow()");
        // Cleared first so that the results of the new scan are not held back by the old times.
        lastChecked.clear();
        stopScanning();
        startScanning();
    }

    /**
     * Callers restart by stopping first. Every early return, and a SecurityException from
     * startScan, leaves scanner null, so a later call tries again.
     */
    private synchronized void startScanning() {
        if (scanner != null) {
            return;
        }
        if (getBeaconUuid() == null) {
            Log.d(TAG, "No beacon UUID configured, not scanning");
            return;
        }
        final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        final BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null || !adapter.isEnabled()) {
            Log.d(TAG, "Bluetooth off or missing, not scanning");
            return;
        }
        final BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            Log.d(TAG, "No Bluetooth LE scanner, not scanning");
            return;
        }
        final ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(IBEACON_MANUFACTURER_ID, IBEACON_PREFIX, new byte[] { (byte) 0xFF, (byte) 0xFF })
                .build();
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(appInForeground ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        try {
            leScanner.startScan(Collections.singletonList(filter), settings, scanCallback);
            // Set only after startScan returned, so a failed start is not taken for a running
            // scan.
            scanner = leScanner;
            Log.d(TAG, "Beacon scan started, foreground:" + appInForeground);
        } catch (SecurityException exp) {
            Log.w(TAG, "No permission to scan for beacons", exp);
        }
    }

    private synchronized void stopScanning() {
        if (scanner != null) {
            try {
                // Failures are only logged; scanner is cleared in any case so that the next start
                // goes ahead.
                scanner.stopScan(scanCallback);
            } catch (Exception exp) {
                Log.w(TAG, "Could not stop beacon scan", exp);
            }
            scanner = null;
        }
    }

    private String getBeaconUuid() {
        final AppConfiguration config = ((WhiteLabelApplication) getApplication()).getAppConfig();
        return config != null ? config.getBeaconUuid() : null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            final ScanRecord record = result.getScanRecord();
            if (record != null) {
                // Null when the record has no data for this company id; onManufacturerData ignores
                // null.
                onManufacturerData(record.getManufacturerSpecificData(IBEACON_MANUFACTURER_ID));
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            Log.w(TAG, "Beacon scan failed: " + errorCode);
            synchronized (BeaconScanningService.this) {
                // Cleared under the same lock as start and stop, so the next startScanning starts
                // a fresh scan.
                scanner = null;
            }
        }
    };

    /**
     * Reads uuid, major and minor from iBeacon manufacturer data and checks a beacon with the
     * configured UUID, unless it was checked within the blackout period.
     */
    void onManufacturerData(final byte[] data) {
        // Length and prefix are checked before any index up to data[21] is read.
        if (data == null || data.length < IBEACON_DATA_LENGTH || data[0] != IBEACON_PREFIX[0] || data[1] != IBEACON_PREFIX[1]) {
            return;
        }
        final StringBuilder hex = new StringBuilder();
        // Bytes 2 to 17 give 32 lowercase hex characters.
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.US, "%02x", data[i] & 0xFF));
        }
        // The hex is split 8-4-4-4-12, for example into "0123abcd-0000-1111-2222-333344445555".
        final String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
        // Big-endian: the bytes 0x01 and 0x02 give major "258". The same holds for minor.
        final String major = String.valueOf(((data[18] & 0xFF) << 8) | (data[19] & 0xFF));
        final String minor = String.valueOf(((data[20] & 0xFF) << 8) | (data[21] & 0xFF));

        // equalsIgnoreCase(null) is false, so with no UUID configured nothing is checked.
        if (!uuid.equalsIgnoreCase(getBeaconUuid())) {
            return;
        }
        final WhiteLabelApplication app = (WhiteLabelApplication) getApplication();
        final String key = uuid + ":" + major + ":" + minor;
        final long now = System.currentTimeMillis();
        // The blackout period is configured in seconds.
        final long blackoutMs = app.getAppConfig().getBeaconBlackoutPeriod() * 1000L;
        synchronized (lastChecked) {
            final Long last = lastChecked.get(key);
            if (last != null && now - last < blackoutMs) {
                return;
            }
            // The time is stored before the platform answers, so a beacon whose check fails also
            // waits out the blackout.
            lastChecked.put(key, now);
        }
        Log.d(TAG, "Checking beacon " + key);
        app.getSdk().checkBeacon(checkBeaconListener, Beacon.get(uuid, major, minor));
    }

    private final MessageListener<CheckBeaconMessage> checkBeaconListener = new MessageListener<CheckBeaconMessage>() {
        @Override
        public void onMessage(final CheckBeaconMessage msg) {
            Log.d(TAG, "Check beacon result: " + msg.getType());
            // Other result types are only logged.
            if (msg.getType() == CheckBeaconMessage.Type.SUCCESS && msg.getBeacon() != null) {
                onBeaconFound(msg.getBeacon());
            }
        }
    };

    private void onBeaconFound(final Beacon beacon) {
        final PushBundler.Builder builder = new PushBundler.Builder(beacon).setRequiresDialog(true);
        final WhiteLabelMainActivity activity = activityRef.get();
        // The activity gets the beacon only when both hold. Otherwise it goes to a notification if
        // beacon notifications are enabled.
        if (appInForeground && activity != null) {
            activity.checkHandlePush(PushBundler.fromBundle(builder.build()));
        } else if (((WhiteLabelApplication) getApplication()).getPreferences().getBeaconNotifictionsEnabled()) {
            showNotification(beacon, builder.build());
        } else {
            Log.d(TAG, "Beacon notifications off, not notifying");
        }
    }

    private void showNotification(final Beacon beacon, final Bundle pushBundle) {
        // The same beacon always gives the same id, so its new notification replaces the old one.
        final int notificationId = (beacon.getUuid() + beacon.getMajor() + beacon.getMinor()).hashCode();
        final Intent nextIntent = WhiteLabelMainActivity.getIntent(this, pushBundle);
        // One PendingIntent per beacon, so an older notification still opens its own beacon's screen.
        final PendingIntent pi = TaskStackBuilder.create(this).addNextIntent(nextIntent)
                .getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notify_podifi)
                .setContentTitle(beacon.getTitle())
                .setContentText(beacon.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(beacon.getMessage()))
                .setContentIntent(pi)
                .setAutoCancel(true);
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId, builder.build());
    }
}
