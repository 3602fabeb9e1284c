/*
 * Keeps sending a fixed V1_0 announce to the pod over its own Wi-Fi client, on one background
 * thread, between start and stop. The announce builder gets its access point BSSID once at
 * construction, and every poll builds from those same settings and ignores the reply. start and
 * stop are synchronized and flip the volatile isRunning flag that the loop reads. When the loop
 * ends, it closes the strategy's socket.
 */
package com.vallera.podifi.android.lib.pod.comms;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol;

import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PodPoller {

    private static final String TAG = PodPoller.class.getSimpleName();

    /**
     * Replaced on every start, because an executor that has been shut down can't accept a new
     * task.
     */
    private ExecutorService pollingExecutor;
    private final WifiPodClient podClient;
    private final PodAnnounceRequest.Builder builder;
    /**
     * Volatile so the polling thread sees the change stop makes from another thread.
     */
    private volatile boolean isRunning;

    public PodPoller(final Context context) {

        this.podClient = new WifiPodClient(context);

        isRunning = false;

        builder = new PodAnnounceRequest.Builder(PodProtocol.PodProtocolVersion.V1_0);

        final WifiManager wifiMgr = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // The BSSID is captured once, so later polls keep sending this value even if the device
        // moves to another access point.
        if (wifiMgr.getConnectionInfo() != null) {
            builder.setApBssid(wifiMgr.getConnectionInfo().getBSSID());
        }

        builder.setDisconnectRssiThreshold(0xC8);
    }

    public synchronized void start() {

        Log.d(TAG, "Starting poller");

        if (!isRunning) {
            pollingExecutor = Executors.newSingleThreadExecutor();
            isRunning = true;
            // The loop runs until stop clears isRunning or interrupts the thread.
            pollingExecutor.execute(announceRunnable);
        } else {
            Log.d(TAG, "Already started");
        }
    }

    public synchronized void stop() {

        Log.d(TAG, "Stopping poller");

        if (isRunning) {
            // Cleared before the interrupt, so the loop ends at its next check either way.
            isRunning = false;
            // shutdownNow interrupts the loop's thread; the loop ends when it next sees the
            // interrupt or isRunning as false.
            pollingExecutor.shutdownNow();
        } else {
            Log.d(TAG, "Already stopped");
        }
    }

    /**
     * Called on each poll; sends an announce request to the pod.
     *
     * @param podClient the client used to send the announce request
     */
    public void onPoll(WifiPodClient podClient) {
        try {

            Log.d(TAG, "Sending ...");

            // A new request is built from the shared builder on each poll, and the reply is
            // discarded.
            podClient.exchange(builder.build());

            Log.d(TAG, "Sent ... ");

        } catch (Exception exp) {
            // Swallowed so a single failed send doesn't end the polling loop.
            Log.w(TAG, "Could not send:" + exp.getMessage());
        }
    }

    /**
     * Polls the pod until stopped, then closes the client's socket.
     */
    private final Runnable announceRunnable = new Runnable() {
        public void run() {

            while (isRunning && !Thread.currentThread().isInterrupted()) {

                onPoll(podClient);

                try {
                    // About 10 ms between polls, which keeps the loop close to continuous.
                    Thread.sleep(10);
                } catch (InterruptedException exp) {
                    // Sleep clears the interrupt flag when it throws, so it is set again here for
                    // the loop condition to see.
                    Thread.currentThread().interrupt();
                } catch (Exception exp) {
                    // Do nothing
                }
            }

            // Clean up
            try {
                // Closes the strategy's socket directly so nothing stays open after polling stops.
                Socket socket = podClient.getSocketUsageStrategy().getSocket();
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception exp) {
                Log.w(TAG, "Could not force close socket possibly", exp);
            }

        }
    };
}
