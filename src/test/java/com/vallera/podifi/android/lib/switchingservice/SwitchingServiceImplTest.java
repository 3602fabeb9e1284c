/*
 * Binds SwitchingServiceImpl for a pod hotspot with SSID "PodNet" and records, in arrival order,
 * the type of each message it sends. The tests then drive the shadows: scan results set before a
 * scan, connectivity set by setNetworkInfo, and state broadcasts delivered by idling the main
 * looper. setUp reports wifi down before each test, so no test starts on the pod. Each phase
 * clears the recorded types first, so its assertion sees only what that step caused. The three
 * tests cover a pod request with loss and rescan, a switch back to the platform over mobile data,
 * and a pod join reported through the supplicant state alone.
 */
package com.vallera.podifi.android.lib.switchingservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcelable;

import com.vallera.podifi.android.lib.switchingservice.message.SwitchingServiceMessage;
import com.vallera.podifi.android.lib.switchingservice.message.SwitchingServiceMessage.Type;
import com.vallera.podifi.android.sdk.message.MessageListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Follows the switching service's own branches with Robolectric's wifi and connectivity shadows
 * standing in for the radios: scan results arrive as the shadow's SCAN_RESULTS broadcasts after
 * startScan, connection changes as the broadcasts NetworkMonitor listens for.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchingServiceImplTest {

    private Context context;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Only message types are kept, in the order the service sends them.
     */
    private final List<Type> messages = new ArrayList<Type>();
    /**
     * Held in a field so the same listener stays referenced for the whole test.
     */
    private final MessageListener<SwitchingServiceMessage> listener = new MessageListener<SwitchingServiceMessage>() {
        @Override
        public void onMessage(final SwitchingServiceMessage message) {
            messages.add(message.getType());
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi starts disconnected, so binding does not see the pod as already joined.
        setNetworkInfo(ConnectivityManager.TYPE_WIFI, false);
    }

    @Test
    public void podRequestScansUntilTheHotspotIsInRangeConnectsAndReconnectsAfterALoss() {
        SwitchingService service = bindService();
        // Right after binding, the platform network counts as connected.
        assertTrue(service.isPlatformNetworkConnected());

        // Only a non-pod network is in range, so the pod request must end in
        // POD_NETWORK_NOT_IN_RANGE without POD_CONNECTING.
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("CafeNet", -40)));
        service.requestPodNetworkConnection();
        // Runs looper tasks one at a time until the expected type arrives, instead of idling
        // everything.
        runUntil(Type.POD_NETWORK_NOT_IN_RANGE);
        assertFalse(messages.contains(Type.POD_CONNECTING));

        // The strongest of the pod's access points is the one joined.
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("CafeNet", -40),
                scanResult("PodNet", -70), scanResult("PodNet", -45)));
        messages.clear();
        shadowOf(Looper.getMainLooper()).idle();
        // With the pod in range in the next results, POD_CONNECTING comes before
        // POD_NETWORK_IN_RANGE.
        assertEquals(Arrays.asList(Type.POD_CONNECTING, Type.POD_NETWORK_IN_RANGE), messages);
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        // The configured SSID is quoted, as WifiConfiguration expects for a plain SSID.
        assertEquals("\"PodNet\"", added.SSID);
        assertEquals("bssid-45", added.BSSID);

        messages.clear();
        joinWifi("PodNet");
        // Joining PodNet yields POD_CONNECTED and nothing else.
        assertEquals(Collections.singletonList(Type.POD_CONNECTED), messages);
        assertTrue(service.isPodNetworkConnected());

        // Losing the pod link starts a new scan; the pod, in range again, is rejoined through its
        // existing configuration (no second one is added). The shadow has no reassociate, so that
        // call fails and no POD_CONNECTING follows.
        messages.clear();
        setNetworkInfo(ConnectivityManager.TYPE_WIFI, false);
        // The broadcast carries the wifi info that was just set to disconnected.
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)));
        shadowOf(Looper.getMainLooper()).idle();
        // Losing the pod also reports the platform disconnected before the rescan finds the pod in
        // range again.
        assertEquals(Arrays.asList(Type.POD_DISCONNECTED, Type.PLATFORM_DISCONNECTED,
                Type.POD_NETWORK_IN_RANGE), messages);
        // Still one configuration, so the rejoin did not add a second.
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertFalse(service.isPodNetworkConnected());
    }

    @Test
    public void platformRequestForgetsThePodNetworkTurnsWifiBackOffAndWaitsForMobileData() {
        // With wifi off and mobile data down, the pod request must turn wifi on itself, which the
        // next check confirms.
        wifiManager.setWifiEnabled(false);
        setNetworkInfo(ConnectivityManager.TYPE_MOBILE, false);
        SwitchingService service = bindService();
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("PodNet", -50)));
        service.requestPodNetworkConnection();
        assertTrue(wifiManager.isWifiEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        joinWifi("PodNet");
        assertTrue(service.isPodNetworkConnected());

        messages.clear();
        service.requestPlatformNetworkConnection();
        // A platform request sends only PLATFORM_CONNECTING at once, then removes the pod
        // configuration and turns wifi off.
        assertEquals(Collections.singletonList(Type.PLATFORM_CONNECTING), messages);
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
        assertFalse(wifiManager.isWifiEnabled());

        messages.clear();
        setNetworkInfo(ConnectivityManager.TYPE_WIFI, false);
        setNetworkInfo(ConnectivityManager.TYPE_MOBILE, true);
        // Mobile data comes up through a CONNECTIVITY_ACTION broadcast carrying the mobile network
        // info.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)));
        shadowOf(Looper.getMainLooper()).idle();
        // The platform connection is reported first, then mobile data.
        assertEquals(Arrays.asList(Type.PLATFORM_CONNECTED, Type.MOBILE_DATA_CONNECTED), messages);
        assertTrue(service.isPlatformNetworkConnected());
    }

    @Test
    public void aCompletedSupplicantOnThePodHotspotReportsThePodConnected() {
        SwitchingService service = bindService();
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("PodNet", -50)));
        service.requestPodNetworkConnection();
        shadowOf(Looper.getMainLooper()).idle();

        // the supplicant completes on the pod's hotspot with the wifi link up: no network state
        // broadcast is needed to report the pod connected
        messages.clear();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("PodNet");
        shadowOf(wifiManager).setConnectionInfo(info);
        setNetworkInfo(ConnectivityManager.TYPE_WIFI, true);
        // SupplicantState is Parcelable, and the cast selects the putExtra overload that stores it
        // as one.
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(Type.POD_CONNECTED), messages);
        assertTrue(service.isPodNetworkConnected());
    }

    /**
     * The pod configuration travels in the bind intent; the service is created and bound, and the
     * listener is added before any request is made.
     */
    private SwitchingService bindService() {
        WifiConfiguration pod = new WifiConfiguration();
        pod.SSID = "PodNet";
        SwitchingServiceImpl impl = Robolectric.buildService(SwitchingServiceImpl.class,
                SwitchingServiceImpl.getBindIntent(context, pod)).create().bind().get();
        impl.addMessageListener(listener);
        return impl;
    }

    private void runUntil(final Type type) {
        for (int i = 0; i < 20 && !messages.contains(type); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Fails with the recorded types as the message if 20 tasks did not produce the expected
        // one.
        assertTrue(messages.toString(), messages.contains(type));
    }

    /**
     * Reports the device as joined to the given SSID: connection info first, then wifi marked up,
     * then the network state broadcast, and finally the looper is idled so the service handles it.
     */
    private void joinWifi(final String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifiManager).setConnectionInfo(info);
        setNetworkInfo(ConnectivityManager.TYPE_WIFI, true);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds NetworkInfo whose detailed and coarse states both match the flag, marked available
     * with subtype 0, and installs it for that network type.
     */
    private void setNetworkInfo(final int type, final boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                type, 0, true, connected ? State.CONNECTED : State.DISCONNECTED);
        shadowOf(connectivityManager).setNetworkInfo(type, info);
    }

    private static ScanResult scanResult(final String ssid, final int level) {
        // Two results at the same level share a BSSID; 2412 MHz is 2.4 GHz channel 1.
        return ShadowScanResult.newInstance(ssid, "bssid" + level, "[ESS]", level, 2412);
    }
}
