package com.vallera.podifi.android.lib.pod.comms;

import android.content.Context;
import android.util.Log;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocolException;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocolMessage;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WifiPodClient implements PodClient {

    public interface PodServiceInfo {
        String getHostAddress();

        int getPort();
    }

    /**
     * These values are passed to the strategy as open timeout, open retries and read timeout, in
     * that order.
     */
    private static final int POD_CONNECTION_OPEN_RETRIES = 10;
    private static final int POD_CONNECTION_OPEN_TIMEOUT = 4000;
    private static final int POD_CONNECTION_READ_TIMEOUT = 4000;

    private static final String TAG = WifiPodClient.class.getSimpleName();
    private static final String POD_HOST = "192.168.1.1";
    private static final int POD_OPS_PORT = 1444;

    private final SocketUsageStrategy socketStrategy;
    private final String podHost;
    private final int podSocketPort;

    /**
     * Initializes a new Wi-Fi Pod Client using the default Pod Address and port.
     *
     * @param appContext the application context
     */
    public WifiPodClient(final Context appContext) {

        this(
                POD_HOST,
                POD_OPS_PORT,
                new PersistentSocketStrategy(
                        PodSocketFactory.newSecureSocketFactory(appContext),
                        POD_CONNECTION_OPEN_TIMEOUT,
                        POD_CONNECTION_OPEN_RETRIES,
                        POD_CONNECTION_READ_TIMEOUT));
    }

    /**
     * Initializes a new Wi-Fi Pod Client using the specified Pod Address and port.
     *
     * @param appContext  the application context
     * @param serviceInfo the Pod host address and port
     */
    public WifiPodClient(final Context appContext, final PodServiceInfo serviceInfo) {

        this(
                serviceInfo.getHostAddress(),
                serviceInfo.getPort(),
                new PersistentSocketStrategy(
                        PodSocketFactory.newSecureSocketFactory(appContext),
                        POD_CONNECTION_OPEN_TIMEOUT,
                        POD_CONNECTION_OPEN_RETRIES,
                        POD_CONNECTION_READ_TIMEOUT));
    }

    /**
     * Initializes a new {@link WifiPodClient} instance.
     *
     * @param podHost        the Pod host address
     * @param podSocketPort  the Pod port
     * @param socketStrategy the strategy used to open and reuse sockets
     */
    WifiPodClient(final String podHost, final int podSocketPort, final SocketUsageStrategy socketStrategy) {
        this.podHost = podHost;
        this.podSocketPort = podSocketPort;
        this.socketStrategy = socketStrategy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PodProtocolMessage exchange(final PodProtocolMessage request) throws Exception {

        Socket socket = null;
        PodProtocolMessage reply = null;
        OutputStream os;

        boolean exceptionThrown = false;

        try {
            Log.d(TAG, "Connecting to: " + podHost + ":" + podSocketPort);
            // With a persistent strategy, open may hand back a socket left open by the previous
            // exchange.
            socket = socketStrategy.open(new InetSocketAddress(podHost, podSocketPort));
            os = socket.getOutputStream();

            PodProtocol.serialize(request, os);

            final InputStream is = socket.getInputStream();

            // Read response
            reply = PodProtocol.deserialize(is);

        } catch (IOException exp) {
            Log.d(TAG, "Exception when exchanging", exp);
            exceptionThrown = true;
            throw exp;
        } catch (PodProtocolException exp) {
            Log.d(TAG, "Exception when exchanging", exp);
            exceptionThrown = true;
            throw exp;
        } catch (Exception exp) {
            Log.d(TAG, "Exception when exchanging", exp);
            exceptionThrown = true;
            throw exp;
        } finally {

            // On error only the socket is closed, so the next open can reconnect through the same
            // strategy.
            if (exceptionThrown) {
                try {
                    Log.d(TAG, "Closing socket now (force close)");
                    socketStrategy.getSocket().close();
                } catch (Exception exp) {
                    Log.d(TAG, "Could not close persistent socket:" + exp);
                }
            } else if (reply == null || !reply.getClass().isAssignableFrom(PodValidationReportResponse.class)) {
                socketStrategy.close();

            } else {

                // Keep the socket open for reuse only after a TEMPFAIL
                final PodValidationReportResponse.ValidationAcceptance acceptance = ((PodValidationReportResponse) reply).getAcceptance();

                // Only a TEMPFAIL report keeps the socket open, so the retry loop can resend over
                // the same connection.
                if (acceptance != PodValidationReportResponse.ValidationAcceptance.TEMPFAIL) {

                    try {
                        socketStrategy.getSocket().close();

                    } catch (Exception exp) {
                        Log.d(TAG, "Could not close persistent socket:" + exp);
                    }

                }
            }
        }

        return reply;
    }

    /**
     * Returns the {@link SocketUsageStrategy} instance used by this
     * {@link WifiPodClient}.
     *
     * @return the {@link SocketUsageStrategy} instance used by this
     * {@link WifiPodClient}.
     */
    public SocketUsageStrategy getSocketUsageStrategy() {
        return this.socketStrategy;
    }

    /**
     * Returns the {@link PodServiceInfo} this client connects to.
     *
     * @return the {@link PodServiceInfo} this client connects to.
     */
    public PodServiceInfo getPodServiceInfo() {

        return new PodServiceInfo() {

            @Override
            public int getPort() {
                return podSocketPort;
            }

            @Override
            public String getHostAddress() {
                return podHost;
            }
        };
    }

    @Override
    public boolean isPodConnected() {
        // Always false, so this client never takes precedence over BT LE in PodClientUtils.
        return false;
    }

    @Override
    public void close() {
        try {
            getSocketUsageStrategy().getSocket().close();
        } catch (Exception exp) {
            Log.e(TAG, "Could not close", exp);
        }
    }
}
