package com.vallera.podifi.android.lib.pod.comms;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * Decides how sockets to the pod are opened and kept. WifiPodClient uses getSocket to close the
 * current socket without releasing the whole strategy.
 */
public interface SocketUsageStrategy {

    /**
     * Opens a {@link Socket} to the specified {@link SocketAddress}.
     *
     * @param sockAddr  the socket address as IP address and port or IP address and
     *                  port name.
     * @return a socket connected with the specified socket address.
     * @throws UnknownHostException if the IP address (or hostname) that is
     *                              contained in the specified socket address cannot be resolved.
     * @throws IOException          if the {@link Socket} cannot be created.
     */
    Socket open(final SocketAddress sockAddr) throws UnknownHostException,
            IOException;

    /**
     * Closes any resources associated with this instance.
     *
     * @throws IOException if the resources associated with this instance cannot
     *                     be released safely.
     */
    void close() throws IOException;

    /**
     * Returns the underlying {@link Socket} instance.
     *
     * @return the underlying {@link Socket} instance.
     */
    Socket getSocket();
}
