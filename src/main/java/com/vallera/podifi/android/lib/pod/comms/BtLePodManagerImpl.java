package com.vallera.podifi.android.lib.pod.comms;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of a Bluetooth Low Energy pod manager
 *
 * The pods we will be talking with support Bluetooth 4.0 (LE) and
 * automatically advertise themselves via  a GATT profile GATT service
 * and characteristic on our behalf.
 *
 * We subscribe to the characteristic and when we notify it of data
 * via a characteristic notification.  We will receive a notification
 * and retrieve the contents of the data under the characteristic.
 *
 */
@TargetApi(18)
public class BtLePodManagerImpl extends BluetoothGattCallback implements BtLePodManager {

    /**
     * String class defining the manager
     */
    private final String TAG = BtLePodManagerImpl.class.getSimpleName();

    /**
     * GATT state to handle disconnected
     */
    private static final int GATT_STATE_DISCONNECTED = 0;

    /**
     * GATT state to handle connecting
     */
    private static final int GATT_STATE_CONNECTING = 1;

    /**
     * GATT state to handle connected
     */
    private static final int GATT_STATE_CONNECTED = 2;

    /**
     * UUID strings of the pod service, its characteristic and the characteristic config descriptor
     */
    private static final String serviceUuidStr = "FF5B967D-5E7E-476F-8526-C16CB592D8CB";
    private static final String characteristicUuidStr = "83152E55-B23D-4440-83F4-9471E20720E9";
    private static final String characteristicConfigDescriptorUuidStr = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * State enumeration for the pod manager
     */
    private static enum BtLePodManagerState {
        ENABLING, ENABLED, DISABLING, DISABLED, DISCONNECTED, SCANNING, DISCOVERING, DISCOVERED, SUBSCRIBING, UNSUBSCRIBING, CONNECTED,
    }

    /**
     * Current state of the LE interaction
     */
    private BtLePodManagerState currentState;

    /**
     * Bluetooth adapter for communicating via Bluetooth LE
     */
    private final BluetoothAdapter btAdapter;

    /**
     * Service descriptor to advertise the pod search via
     */
    private final UUID serviceUuid;

    /**
     * Characteristic descriptor to communicate the request data via
     */
    private final UUID characteristicUuid;

    /**
     * Characteristic config descriptor to enable/disable listening for notifications
     */
    private final UUID characteristicDescriptorConfigUuid;

    /**
     * Connection maximum chunk size
     */
    private final static int MAX_CHUNK_SIZE = 512;

    /**
     * Time in milliseconds to wait for a complete response
     */
    private final static int READ_TIMEOUT = 10000;

    /**
     * Context for handling intents and other communication
     */
    private final Context ctx;

    /**
     * Pointer to the gatt instance
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Current characteristic
     */
    private BluetoothGattCharacteristic characteristic;

    /**
     * Keeps track of the offset
     */
    private int currentOffset;

    /**
     * Stores the current request
     */
    private byte[] currentRequest;

    /**
     * Stores the current response
     */
    private ByteArrayOutputStream currentResponse;

    /**
     * When receiving data listen on a latch for the data to come back
     */
    private CountDownLatch readLatch;

    /**
     * When connecting wait for a connection to be established
     *
     */
    private CountDownLatch connectionLatch;

    /**
     * Stores weather we have registered the receiver
     */
    private boolean receiverRegistered = false;

    /**
     * Thread and handler for handling tasks on background thread
     */
    private HandlerThread taskHandlerThread;
    private Handler taskHandler;

    /**
     * Handle scan results
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            Log.d(TAG, "LE scan found device:" + device);

            stopScan();

            Log.d(TAG, "Connecting to the device now ...");
            if (bluetoothGatt != null) {
                bluetoothGatt.close();
            }
            bluetoothGatt = device.connectGatt(ctx, true, BtLePodManagerImpl.this);
            stateChange(BtLePodManagerState.DISCOVERING);
            
            // If the gatt is available discover services again
            
            if (bluetoothGatt != null) {

                if (bluetoothGatt.getServices() != null && bluetoothGatt.getServices().size() > 0) {
                    Log.d(TAG, "Bluetooth gatt already has services discovered");
                    gattServicesDiscovered();
                } else {
                    Log.d(TAG, "Bluetooth gatt, calling discoverservices");
                    boolean success = bluetoothGatt.discoverServices();
                     Log.d(TAG, "Discovery started successfully:" + success);

                     if (!success) {
                     Log.d(TAG, "Discovery unsuccessful");
                     }                        
                }
            }
        }
    };

    /**
     * This broadcast reciever will handle changes in the CONNECTION STATE Namely
     * handling the repeated attempts to connect to new BLE devices once an intent
     * has been passed in.
     *
     */
    private final BroadcastReceiver bluetoothAdapterBroadcastReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {

            Log.d(TAG, "Received:"+intent.getAction());

            // Adapter switched on or off after a connect intent was received
            if (hasReceivedIntentStart &&  intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        taskHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                disabled();
                            }});
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        taskHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                enabled();
                            }});
                        break;
                    }
                    default: {
                        Log.d(TAG, "Unhandled state change:" + state);
                    }
                }
            }
            else if (hasReceivedIntentStart && intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_CONNECTED: {
                        Log.d(TAG, "State connected");
                        taskHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                startScan();
                            }});
                        break;
                    }
                    case BluetoothAdapter.STATE_CONNECTING: {
                        Log.d(TAG, "State connecting");
                        break;
                    }
                    case BluetoothAdapter.STATE_DISCONNECTED: {
                        Log.d(TAG, "State disconnected");
                        startScan();
                        break;
                    }
                    case BluetoothAdapter.STATE_DISCONNECTING: {
                        Log.d(TAG, "State disconnecting");
                        break;
                    }
                }
            } else if (intent.getAction().equals(ACTION_BTLE_POD_CONNECT)) {
                hasReceivedIntentStart = true;
                startScan();
            } else if (intent.getAction().equals(ACTION_BTLE_POD_DISCONNECT)) {
                hasReceivedIntentStart = false;
                disconnect();
            }
        }
    };

    private boolean hasReceivedIntentStart;
    

    /**
     * ctor
     * @param ctx Context for handling intents and other communication
     */
    public BtLePodManagerImpl(Context ctx) {

        this.ctx = ctx;
        final BluetoothManager btManager = (BluetoothManager)ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        this.btAdapter = btManager.getAdapter();
        serviceUuid = UUID.fromString(serviceUuidStr);
        characteristicUuid = UUID.fromString(characteristicUuidStr);
        characteristicDescriptorConfigUuid = UUID.fromString(characteristicConfigDescriptorUuidStr);

        taskHandlerThread = new HandlerThread("taskHandler");
        taskHandlerThread.start();
        taskHandler = new Handler(taskHandlerThread.getLooper());

        // Set the state to adapter states
        stateChange(null);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ACTION_BTLE_POD_CONNECT);
        filter.addAction(ACTION_BTLE_POD_DISCONNECT);
        // Not exported where the platform allows it (API 33+), so no other app can send the pod
        // connect or disconnect action; the adapter's own broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(bluetoothAdapterBroadcastReciever, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(bluetoothAdapterBroadcastReciever, filter);
        }
        receiverRegistered = true;
        hasReceivedIntentStart = false;
    }

    /**
     * Called when the device is enabled
     */
    public void enabled() {

        // Bluetooth is enabled, scan for pods
        Log.d(TAG, "Enabled, calling startScan()");
        stateChange(BtLePodManagerState.ENABLED);
        startScan();
    }

    /**
     * Called when the device is disabled
     */
    public void disabled() {
        stateChange(BtLePodManagerState.DISABLED);
    }

    /**
     * Connect to a pod
     *
     * @see com.vallera.podifi.android.lib.pod.comms.BtLePodManager#connect()
     */
    @Override
    public void connect() {
        connect(-1);
    }

    /**
     * Connect to a pod
     *
     * @see com.vallera.podifi.android.lib.pod.comms.BtLePodManager#connect(int)
     */
    @Override
    public boolean connect(int timeoutMs) {

        // Check to see if we are already connected before creating a connection
        boolean result = isConnected();
        if (!result) {

            // Start listening for changes in adapter state or connection state
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
                filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                ctx.registerReceiver(bluetoothAdapterBroadcastReciever, filter);
                receiverRegistered = true;
            }

            // If the adapter is enabled scan for bluetooth le devices supporting our service
            if (btAdapter != null && btAdapter.isEnabled()) {

                Log.d(TAG, "Starting bt le scan, looking for device advertising service:" + serviceUuid);
                startScan();

                if (timeoutMs > -1) {
                    try {
                        connectionLatch = new CountDownLatch(1);

                        boolean noTimeout = connectionLatch.await(timeoutMs, TimeUnit.MILLISECONDS);

                        if (!noTimeout) {
                            Log.d(TAG, "Timed out connecting!");
                        } else {
                            Log.d(TAG, "Finished witing for connection! state:" + currentState);
                        }
                    } catch (Exception exp) {
                        Log.e(TAG, "Exception when waiting for connection", exp);
                    } finally {
                        connectionLatch = null;
                    }

                    if (currentState == BtLePodManagerState.CONNECTED) {
                        result = true;
                    } else {
                        result = false;
                        disconnect();
                    }
                }
            } else {
                Log.d(TAG, "Bluetooth not on, nothing to do!");
            }
        }
        return result;
    }

    /**
     * Returns true if currently connected
     *
     * @see com.vallera.podifi.android.lib.pod.comms.BtLePodManager#isConnected()
     */
    @Override
    public boolean isConnected() {
        return currentState == BtLePodManagerState.CONNECTED;
    }

    /**
     * Disconnect
     */
    @Override
    public void disconnect() {

        Log.d(TAG, "Disconnect called!");

        if (bluetoothGatt != null) {
            try {
                unsubscribeFromCharacteristic(characteristic);
                if (characteristic != null) {
                    bluetoothGatt.setCharacteristicNotification(characteristic, false);
                }
                bluetoothGatt.close();
                bluetoothGatt = null;
            } catch (Exception exp) {
            }
        }
        
        stopScan();

        stateChange(BtLePodManagerState.DISCONNECTED);
    }

    // Stop current bluetooth LE scan
    private void stopScan() {
        try {
            btAdapter.stopLeScan(leScanCallback);
        } catch (Exception exp) {
            Log.e(TAG, "Failed to stop scan", exp);
        }
    }

    /**
     * Start a scan
     */
    private void startScan() {

        Log.d(TAG, "Startscan called... ");

        try {
            if (currentState != BtLePodManagerState.SCANNING && currentState != BtLePodManagerState.DISCOVERING) {
                boolean started = btAdapter.startLeScan(new UUID[] { serviceUuid }, leScanCallback);
                Log.d(TAG, "Started!");

                if (started) {
                    stateChange(BtLePodManagerState.SCANNING);
                }

                Log.d(TAG, "Started scan successfully:" + started);
            } else {
                Log.d(TAG, "Not starting scan as already scanning or discovering");
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception when starting LE scan", e);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                        int newState) {
        Log.d(TAG, "Connection status:" + status + " newState:" + newState);

        //If the new connection state is connected, discover gatt services.
        if (newState == GATT_STATE_CONNECTED) {

            // Discover the services from the gatt
            stateChange(BtLePodManagerState.DISCOVERING);
            bluetoothGatt = gatt;

            // Discover the gatt services
            if (bluetoothGatt.getServices() != null && bluetoothGatt.getServices().size() > 0) {
                gattServicesDiscovered();
            } else {
                gatt.discoverServices();
            }
        } else if (newState == GATT_STATE_DISCONNECTED) {

            // If we are disconnected restart the scan
            stateChange(BtLePodManagerState.DISCONNECTED);
            if (hasReceivedIntentStart) {
                Log.d(TAG, "Restarting scan!");
                startScan();
            }
        } else if (newState == GATT_STATE_CONNECTING) {

            // While connecting, treat as disconnected
            stateChange(BtLePodManagerState.DISCONNECTED);
        }
    }

    /**
     * When services are discovered find our characteristic and subscribe to notifications
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        gattServicesDiscovered();
    }
    
    private void gattServicesDiscovered() {
        try {

            stateChange(BtLePodManagerState.DISCOVERED);

            Log.d(TAG, "Discovered services!");

            List<BluetoothGattService> services = bluetoothGatt.getServices();

            for (BluetoothGattService service : services) {

                Log.d(TAG, "Service:" + service.getUuid());

                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                if (characteristics != null && characteristics.size() > 0) {
                    for (BluetoothGattCharacteristic characteristic : characteristics) {
                        Log.d(TAG, "--- Characteristic:" + characteristic.getUuid());
                        if (characteristic.getUuid().compareTo(characteristicUuid) == 0) {
                            Log.d(TAG, "----- Characteristic MATCH!");
                            this.characteristic = characteristic;
                            subscribeToCharacteristic(this.characteristic);
                            break;
                        }
                    }
                } else {
                    Log.d(TAG, "--- No characteristics");
                }
            }
        } catch (Exception exp) {
            Log.e(TAG, "Exception on services discovered", exp);
        }
    }

    private void subscribeToCharacteristic(
            BluetoothGattCharacteristic characteristic) {

        Log.d(TAG, "Subscribing to characteristic notifications");
        stateChange(BtLePodManagerState.SUBSCRIBING);

        boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, true);
        Log.d(TAG, "Subscribing success:" + success);

        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
        BluetoothGattDescriptor descriptor;
        for (BluetoothGattDescriptor descry : descriptors) {
            Log.d(TAG, "-------- Descriptor:" + descry.getUuid());
        }

        descriptor = characteristic.getDescriptor(characteristicDescriptorConfigUuid);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

            Log.d(TAG, "Writing descriptor now");
            success = bluetoothGatt.writeDescriptor(descriptor);
            Log.d(TAG, "Descriptor write success:" + success);
        } else {
            Log.d(TAG, "Cannot write descriptor as it is null!");
        }
    }

    private void unsubscribeFromCharacteristic(
            BluetoothGattCharacteristic characteristic) {

        Log.d(TAG, "Unsubscribing from characteristic notifications");

        if (characteristic == null || bluetoothGatt == null) {
            Log.d(TAG, "Cannot unsubscribe from null characteristic!");
            return;
        }

        try {
            stateChange(BtLePodManagerState.UNSUBSCRIBING);

            boolean success = bluetoothGatt.setCharacteristicNotification(characteristic, false);
            Log.d(TAG, "Unsubscribing success:" + success);

            List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
            for (BluetoothGattDescriptor descry : descriptors) {
                Log.d(TAG, "-------- Descriptor:" + descry.getUuid());
            }

            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(characteristicDescriptorConfigUuid);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

                Log.d(TAG, "Writing descriptor now");
                success = bluetoothGatt.writeDescriptor(descriptor);
                Log.d(TAG, "Descriptor write success:" + success);
            } else {
                Log.d(TAG, "Cannot write descriptor as it is null!");
            }
        } catch (Exception exp) {
            Log.e(TAG, "Exception when unsubscribing", exp);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

        Log.d(TAG, "On characteristic read...");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {

        Log.d(TAG, "On characteristic write, sucess:" + (status == BluetoothGatt.GATT_SUCCESS));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (currentOffset == currentRequest.length) {

                // Is there anything to do? Should be waiting on a read
                Log.d(TAG, "All written!");

            } else {

                // Otherwise send the next chunk of data
                sendData();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

        Log.d(TAG, "on characteristic changed!");
        this.characteristic = characteristic;
        byte[] chunk = characteristic.getValue();

        Log.d(TAG, "Value length:" + chunk.length);

        boolean failure = false;
        try {
            currentResponse.write(chunk);
        } catch (Exception exp) {
            failure = true;
            Log.e(TAG, "Could not write response", exp);
        }

        if (isFinalChunk(chunk) || failure) {

            // Done!
            if (readLatch != null) {
                readLatch.countDown();
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {

        Log.d(TAG, "OnDescriptor write, success:" + (status == BluetoothGatt.GATT_SUCCESS));

        if (status == BluetoothGatt.GATT_SUCCESS &&
                Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            stateChange(BtLePodManagerState.CONNECTED);
        } else if (status == BluetoothGatt.GATT_SUCCESS &&
                Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            stateChange(BtLePodManagerState.DISCONNECTED);
        }
    }

    @Override
    public byte[] sendAndReceive(byte[] dataOut) {

        Log.d(TAG, "sendAndReceive [" + dataOut.length + " bytes]");
        byte[] response = null;

        if (currentState == BtLePodManagerState.CONNECTED) {

            // Initialize the offset, request bytes and current response
            currentOffset = 0;
            currentRequest = dataOut;
            currentResponse = new ByteArrayOutputStream();

            // Break the request into chunks and send
            sendData();

            try {
                // Wait on arrival of the response
                readLatch = new CountDownLatch(1);

                boolean success = readLatch.await(READ_TIMEOUT, TimeUnit.MILLISECONDS);
                if (success) {
                    Log.d(TAG, "Data read successful");
                    response = currentResponse.toByteArray();
                } else {
                    Log.d(TAG, "SendAndReceive timeout");
                }

            } catch (Exception exp) {
            } finally {
                // Reset
                currentRequest = null;
                try {
                    currentResponse.close();
                } catch (Exception ignored) {
                }
                currentResponse = null;
            }
        }
        return response;
    }

    /**
     * Handle state changes
     *
     * @param state new state, or null to derive it from the adapter
     */
    public void stateChange(BtLePodManagerState state) {

        BtLePodManagerState prevState = currentState;

        // Set current state
        if (state == null) {

            // Check to see if bluetooth adapter is enabled
            Log.d(TAG, "Bt adapter enabled:" + btAdapter.isEnabled());
            currentState = btAdapter.isEnabled() ? BtLePodManagerState.ENABLED : BtLePodManagerState.DISABLED;

            if (btAdapter.isEnabled()) {
                enabled();
            }
        } else {

            // Set the current state
            currentState = state;

            // Check to see if this is a connection state
            if (connectionLatch != null && currentState == BtLePodManagerState.CONNECTED) {
                connectionLatch.countDown();
            }

            if (currentState == BtLePodManagerState.DISCONNECTED) {
                // Send a intent indicating that we are disconnected
                sendIntent(ACTION_BTLE_POD_DISCONNECTED);
            } else if (currentState == BtLePodManagerState.CONNECTED) {

                // Send a intent indicating that we are connected to a pod
                sendIntent(ACTION_BTLE_POD_CONNECTED);
            }
        }
        Log.d(TAG, "State changed from: " + prevState + " to:" + currentState);
    }

    private void sendData() {
        int startPos = currentOffset;
        int endPos = currentOffset + MAX_CHUNK_SIZE;
        if (endPos > currentRequest.length) {
            endPos = currentRequest.length;
        }

        currentOffset = endPos;
        byte[] writeChunk = Arrays.copyOfRange(currentRequest, startPos, endPos);
        characteristic.setValue(writeChunk);

        Log.d(TAG, "start:" + startPos + " end:" + endPos + " [" + writeChunk.length + "]");
        boolean success = bluetoothGatt.writeCharacteristic(characteristic);

        // The next chunk is sent from onCharacteristicWrite
        if (success) {
            Log.d(TAG, "Wrote data success!");
        }
    }

    private boolean isFinalChunk(byte[] chunk) {
        boolean result = false;

        if (chunk != null) {
            if (chunk.length > 1) {
                if (chunk[chunk.length - 2] == (byte) 0x0A && chunk[chunk.length - 1] == (byte) 0x0A) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Sends an intent indicating if the pod has connected
     */
    private void sendIntent(String action) {
        Log.d(TAG, "Sending intent:" + action);
        Intent intent = new Intent(action);
        ctx.sendBroadcast(intent);
    }
}
