/*
 * Opens and holds one socket per strategy instance. open reuses the held socket while it is
 * connected, bound and not closed. Otherwise it discards that socket and makes up to the
 * configured number of connect attempts through the SocketFactory, each limited by the connect
 * timeout, and then applies the read timeout. close releases and forgets the socket, so the next
 * open starts fresh.
 */
package com.vallera.podifi.android.lib.pod.comms;

import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public abstract class BaseSocketStrategy implements SocketUsageStrategy {
    private static final String TAG = BaseSocketStrategy.class.getSimpleName();

    private final SocketFactory socketFactory;
    /**
     * The only mutable state: null until a connect succeeds, and null again after close or a
     * failed attempt.
     */
    private Socket socket;
    /**
     * Milliseconds, as Socket.connect and setSoTimeout take them.
     */
    private final int connectionOpenTimeout;
    /**
     * A count of attempts, not of extra retries: 3 means at most three tries, and 0 or less means
     * none, after which open throws.
     */
    private final int connectionOpenRetries;
    private final int readTimeOut;

    public BaseSocketStrategy(final SocketFactory socketFactory, final int connectionTimeout, final int connectionRetries, final int connectionReadTimeout) {
        this.socketFactory = socketFactory;
        this.connectionOpenTimeout = connectionTimeout;
        this.connectionOpenRetries = connectionRetries;
        this.readTimeOut = connectionReadTimeout;
    }

    @Override
    public Socket open(final SocketAddress socketAddress) throws UnknownHostException, IOException {
        // getSocket can return null once all retries fail. That is reported as an IOException.
        this.socket = getSocket(socketFactory,socketAddress, connectionOpenTimeout, connectionOpenRetries);
        if (this.socket == null) {
            throw new IOException("Could not open socket to " + socketAddress);
        }
        // The read timeout is applied on every open, including when an existing socket is reused.
        this.socket.setSoTimeout(readTimeOut);

        return this.socket;
    }

    @Override
    public void close() throws IOException {
        if (this.socket != null) {
            this.socket.close();
            this.socket = null;
            Log.d(TAG, "Socket closed");
        }
    }


    /**
     * Delegates to close; it is public and not final, so subclasses may override it.
     */
    public void forceClose() throws IOException {
        close();
    }

    private Socket getSocket(final SocketFactory socketFactory, final SocketAddress socketAddress, final int connTimeout, final int retries) throws UnknownHostException, IOException {
        Log.d(TAG, "Get socket:" + Thread.currentThread().getName());

        // All four checks must pass for reuse; a socket that was closed or never connected falls
        // through and is replaced.
        if (this.socket != null && this.socket.isConnected() && !this.socket.isClosed() && this.socket.isBound()) {
            Log.d(TAG, "Returning existing socket");
        } else {
            Log.d(TAG, "Creating new socket");
            if (this.socket != null) {
                // Errors on close are ignored because the old socket is discarded either way.
                try {
                    this.socket.close();
                } catch (Exception e) {
                    //NOP
                }
                this.socket = null;
            }

            // The loop stops at the first successful connect, since socket is then non-null; with
            // retries 3, one failure followed by a success takes two tries.
            for (int i = 0; i < retries && socket == null; i++) {
                Log.d(TAG, "Trying to get socket, to:" + socketAddress + " try:" + i + "/" + retries);
                try {
                    injectHostname(socketAddress);
                    socket = socketFactory.createSocket();
                    socket.connect(socketAddress, connTimeout);
                } catch (UnknownHostException uhe) {
                    Log.e(TAG, "UnknownHostException when connecting socket:" + uhe.getMessage());
                    // A half-created socket is closed and set to null so the loop condition allows
                    // another try.
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e) {
                        //NOP
                    }
                    socket = null;
                } catch (IOException ioe) {
                    Log.e(TAG, "IOException when connecting socket:" + ioe.getMessage());
                    try {
                        if (socket != null) {
                            socket.close();
                        }
                    } catch (Exception e) {
                        //NOP
                    }
                    socket = null;
                }
            }
            if (socket == null) {
                Log.d(TAG, "Could not get socket");
            } else {
                Log.d(TAG, "Got socket");
            }
        }

        return this.socket;
    }

    @Override
    public Socket getSocket() {
        // Returns the held socket without checking or reconnecting; it is null before open and
        // after close.
        return this.socket;
    }

    // sets the address's cached host name to its literal IP so no reverse lookup is needed
    private void injectHostname(final SocketAddress socketAddress) {
        try {
            final InetSocketAddress inetSocketAddress = ((InetSocketAddress)socketAddress);
            final InetAddress iNetAddress = inetSocketAddress.getAddress();
            final String literalIp= iNetAddress.getHostAddress();

            // Reflection writes the private hostName field of InetAddress; if the field is missing
            // or access is refused, the error is only logged and connecting continues.
            Field hostName = InetAddress.class.getDeclaredField( "hostName" );
            hostName.setAccessible(true);
            hostName.set(iNetAddress, literalIp);
        } catch (final NoSuchFieldException e) {
            Log.d(TAG, "No such field exception", e);
        } catch (final IllegalAccessException iae) {
            Log.d(TAG, "Illegal access", iae);
        }
    }
}
