/*
 * Follows a beacon from scan result to platform check to notification or in-app dialog, with
 * Robolectric's Bluetooth shadows in place of the radio. setUp enables the shadow adapter, logs
 * in, launches the activity and waits until the app's config holds the UUID that the test
 * advertisements use. Tests build an advertisement with see and hand it to every registered
 * ScanCallback. They then poll the server's recorded beacon checks and the shadow
 * NotificationManager. Whether the activity is stopped or resumed, and whether notifications are
 * switched off, decides whether a notification, a dialog or nothing follows.
 */
package com.vallera.podifi.android.client.whitelabel.lib.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Switch;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vallera.podifi.android.client.whitelabel.lib.AppHarness;
import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.WhiteLabelMainActivity;
import com.vallera.podifi.android.client.whitelabel.lib.ui.fragment.WebViewInfoFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.platform.PlatformServer;

/**
 * iBeacons seen by the Bluetooth LE scan (Robolectric's Bluetooth shadows stand in for the radio),
 * from the app's start: each is checked with the platform and notifies or opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanningTest {

    /**
     * see writes this UUID into every advertisement, and setUp waits until the app's config
     * reports the same value.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";

    private PlatformServer platform;
    private WhiteLabelApplication app;
    /**
     * Tests move it through pause, stop, start and resume to put the app in the background or the
     * foreground.
     */
    private ActivityController<WhiteLabelMainActivity> controller;

    @Before
    public void setUp() throws Exception {
        platform = AppHarness.startPlatform();
        app = AppHarness.application();
        // The adapter is enabled before launch, and the last test expects one scan callback to be
        // registered from the start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppHarness.login("ada@mail.example", "secret100");
        controller = AppHarness.launch();
        // The UUID comes from configuration loaded after launch, so the test polls for it instead
        // of asserting at once.
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UUID.equals(app.getAppConfig().getBeaconUuid());
            }
        });
    }

    @After
    public void tearDown() {
        AppHarness.stopPlatform();
    }

    @Test
    public void beaconSeenInBackgroundNotifiesOncePerBlackoutPeriod() {
        // With the activity stopped, a beacon that is seen gives a system notification.
        controller.pause().stop();

        see(100, 1);
        AppHarness.waitUntil(checks(1));
        ObjectNode check = platform.state().beaconChecks().get(0);
        // All five fields are joined into one string so that a single failure message shows every
        // mismatch; for example, major 100 and minor 1 give the middle part ":100:1:".
        assertEquals(UUID + ":100:1:ada@mail.example:true", check.path("uuid").asText() + ":" + check.path("major").asText() + ":"
                + check.path("minor").asText() + ":" + check.path("username").asText() + ":" + check.path("found").asText());
        AppHarness.waitUntil(notifications(1));
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Welcome to Soho Coffee Bar", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Show this for a free coffee with any pastry.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap intent carries the beacon's resource key in the pb.resource
        // extra.
        assertEquals("offer-coffee", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pb.resource"));

        // already seen within the blackout period: not checked again, while another beacon is
        see(100, 1);
        // Minor 2 is a different beacon, so it is checked while the repeat of minor 1 is not,
        // which leaves the check count at 2 instead of 3.
        see(100, 2);
        AppHarness.waitUntil(checks(2));
        // Settling drains the pending work, so a late third check would show up before the count
        // is asserted.
        AppHarness.settle();
        assertEquals(2, platform.state().beaconChecks().size());
        assertEquals("2", platform.state().beaconChecks().get(1).path("minor").asText());
        AppHarness.waitUntil(notifications(2));
        // the first notification still opens its own beacon's screen
        assertEquals("offer-coffee", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pb.resource"));
    }

    @Test
    public void beaconSeenWhileRunningAsksThenOpensItsPage() {
        // Stopping and then starting and resuming leaves the activity in the foreground, where a
        // beacon shows a dialog instead of a notification.
        controller.pause().stop().start().resume();
        WhiteLabelMainActivity activity = controller.get();

        see(200, 7);
        AppHarness.waitUntil(checks(1));
        AppHarness.settle();

        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("See today's menu.", shadowOf(dialog).getMessage().toString());
        // Accepting the dialog opens a web info screen, whose title and loaded URL are then
        // checked against the platform's page.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle();
        WebViewInfoFragment web = (WebViewInfoFragment) AppHarness.currentScreen(activity);
        assertEquals("Today's menu", activity.getSupportActionBar().getTitle().toString());
        assertEquals(platform.url() + "pages/about",
                shadowOf((WebView) web.getView().findViewById(R.id.info_page_content_webview)).getLastLoadedUrl());
    }

    @Test
    public void withNotificationsOffBeaconIsCheckedButNotNotified() {
        WhiteLabelMainActivity activity = controller.get();
        AppHarness.chooseInDrawer(activity, R.string.nav_drawer_sel_my_account);
        Switch notificationsToggle = (Switch) activity.findViewById(R.id.myaccount_profile_push_notifications_toggle);
        // setChecked only notifies a listener on an actual change, so turning the toggle on and
        // then off gives an off event whichever state it began in.
        notificationsToggle.setChecked(true);
        notificationsToggle.setChecked(false);
        AppHarness.settle();
        controller.pause().stop();

        see(100, 2);
        // No notification is expected, so the test waits on the service's log line instead, which
        // shows that the check's answer arrived.
        AppHarness.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the service has the platform's answer (found) in hand
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BeaconScanningService.class.getSimpleName())) {
                    if (item.msg.equals("Check beacon result: SUCCESS")) {
                        return true;
                    }
                }
                return false;
            }
        });
        AppHarness.settle();
        // Exactly one check and no notification means the beacon was still checked while nothing
        // was posted.
        assertEquals(1, platform.state().beaconChecks().size());
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void bluetoothTurnedOffStopsTheScanAndTurnedOnRestartsIt() {
        // The scan started at launch has one callback registered on the shadow scanner.
        assertEquals(1, scanCallbacks().size());

        switchBluetooth(false, BluetoothAdapter.STATE_OFF);
        assertTrue(scanCallbacks().isEmpty());

        switchBluetooth(true, BluetoothAdapter.STATE_ON);
        assertEquals(1, scanCallbacks().size());
    }

    /** Turns the adapter on or off and lets the helper receiver (re)start the scanning service. */
    private void switchBluetooth(final boolean enabled, final int state) {
        // The shadow adapter's state is set first, so the code handling the broadcast sees the new
        // state.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppHarness.settle();
        // Robolectric records a started service without running it, so the test takes the recorded
        // intent and calls onStartCommand itself.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BeaconScanningService.class.getName(), started.getComponent().getClassName());
        // The intent is delivered to the application's own service instance, with flags 0 and
        // start id 1.
        app.getBeaconScanningService().onStartCommand(started, 0, 1);
    }

    private static List<ScanCallback> scanCallbacks() {
        // A copy is returned, so callbacks registered or removed while see is looping don't
        // disturb the iteration.
        return new ArrayList<ScanCallback>(
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
    }

    /** An iBeacon advertisement with the configured UUID reaches the registered scan callbacks. */
    private static void see(final int major, final int minor) {
        // By offset, bytes 0 to 8 hold the fixed head, 9 to 24 the 16 UUID bytes, 25 to 26 the
        // major and 27 to 28 the minor, both big-endian, and 29 the final byte.
        byte[] advertisement = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, advertisement, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte: the first pair "f7" parses to 247 and is
            // stored at index 9 as (byte) 247, which is -9.
            advertisement[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The value is split big-endian: major 100 gives 0 at index 25 and 100 at index 26, while
        // major 300 would give 1 and 44.
        advertisement[25] = (byte) (major >> 8);
        advertisement[26] = (byte) major;
        advertisement[27] = (byte) (minor >> 8);
        advertisement[28] = (byte) minor;
        advertisement[29] = (byte) 0xC5;
        // The parsed record is wrapped in a ScanResult from a fixed device address, with a signal
        // strength of -60 and the current time.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement), -60, System.nanoTime());
        for (ScanCallback callback : scanCallbacks()) {
            // Every registered callback receives the same result as an ALL_MATCHES delivery.
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * This condition for waitUntil is true once the server has recorded exactly count beacon
     * checks.
     */
    private Callable<Boolean> checks(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return platform.state().beaconChecks().size() == count;
            }
        };
    }

    /**
     * This condition is true once the shadow NotificationManager holds exactly count
     * notifications.
     */
    private Callable<Boolean> notifications(final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(notificationManager()).getAllNotifications().size() == count;
            }
        };
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
