/*
 * Drives BtLePodManagerImpl through Robolectric's Bluetooth shadows, with the shadow adapter's
 * list of LE scan callbacks showing whether a scan is running. The app's broadcast list records
 * each connect and disconnect intent. The first test sends connect and disconnect requests as
 * broadcasts and idles the main looper so they are delivered. It calls the manager's GATT callback
 * methods directly, in the order a real link would: connection state, then descriptor write. The
 * second test checks that nothing starts when the adapter is off.
 */
package com.vallera.podifi.android.lib.pod.comms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The BLE pod transport followed through its own states, with Robolectric's Bluetooth shadows
 * standing in for the radio: scanning while asked to connect, joining the first pod found once its
 * characteristic's notifications are on, scanning again when the link drops, stopping when asked.
 */
@RunWith(RobolectricTestRunner.class)
public class BtLePodManagerImplTest {

    @Test
    public void scansConnectsToThePodFoundAndScansAgainWhenTheLinkDrops() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is enabled before the manager is built; the second test shows that with it
        // off, no scan is registered.
        shadowOf(adapter).setEnabled(true);
        BtLePodManagerImpl manager = new BtLePodManagerImpl(app);
        // Building the manager already leaves exactly one LE scan running.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        app.sendBroadcast(new Intent(BtLePodManager.ACTION_BTLE_POD_CONNECT));
        // Broadcast receivers run on the main looper, so idling delivers the connect request
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();

        // the first device found: the scan stops and the pod's GATT server is joined
        BluetoothDevice pod = adapter.getRemoteDevice("C4:7C:8D:00:00:02");
        // A device reported with RSSI -50 and an empty scan record; the manager stops scanning on
        // this first result, as the next assertion shows.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(pod, -50, new byte[0]);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // No real connectGatt runs here, so a shadow GATT is made for the device and the manager's
        // callbacks are fed by hand.
        BluetoothGatt gatt = ShadowBluetoothGatt.newInstance(pod);
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("FF5B967D-5E7E-476F-8526-C16CB592D8CB"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Write and notify properties let the manager both send to the pod and turn its
        // notifications on.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                UUID.fromString("83152E55-B23D-4440-83F4-9471E20720E9"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which the manager
        // writes to enable notifications.
        BluetoothGattDescriptor notifications = new BluetoothGattDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
        characteristic.addDescriptor(notifications);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        // On the shadow, discovery exposes the service added above.
        gatt.discoverServices();
        manager.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED);
        // A connected GATT state alone is not enough; the pod counts as joined only after the
        // descriptor write.
        assertFalse(manager.isConnected());
        // the descriptor the manager wrote asks for notifications; once written, the pod is joined
        manager.onDescriptorWrite(gatt, notifications, BluetoothGatt.GATT_SUCCESS);
        assertTrue(manager.isConnected());

        // A dropped link clears the connection and starts one new scan.
        manager.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_DISCONNECTED);
        assertFalse(manager.isConnected());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        // An explicit disconnect request stops the scan that the link drop started.
        app.sendBroadcast(new Intent(BtLePodManager.ACTION_BTLE_POD_DISCONNECT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The actions are prefixed with that string, so stripping it makes the expected list
            // readable.
            sent.add(intent.getAction().replace("com.vallera.podifi.android.lib.pod.comms.BtLePodManager.", ""));
        }
        // DISCONNECTED is sent twice: once for the dropped link and once after the disconnect
        // request.
        assertEquals("[BTLE_POD_CONNECT, BTLE_POD_CONNECTED, BTLE_POD_DISCONNECTED, BTLE_POD_DISCONNECT, BTLE_POD_DISCONNECTED]",
                sent.toString());
    }

    @Test
    public void withBluetoothOffNothingScansAndConnectingFails() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(false);
        BtLePodManagerImpl manager = new BtLePodManagerImpl(app);
        // With Bluetooth off, connect returns false at once and starts no scan.
        assertFalse(manager.connect(100));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
