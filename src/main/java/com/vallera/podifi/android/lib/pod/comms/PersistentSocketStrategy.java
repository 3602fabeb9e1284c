package com.vallera.podifi.android.lib.pod.comms;

import javax.net.SocketFactory;

/**
 * The persistent socket strategy keeps the socket open between client requests
 */
public class PersistentSocketStrategy extends BaseSocketStrategy {

    public PersistentSocketStrategy(SocketFactory socketFactory,
                                    int openTimeout, int openRetries, int readTimeout) {
        super(socketFactory, openTimeout, openRetries, readTimeout);
    }

    /**
     * Left empty so the socket stays open between requests. Nothing in this class releases it.
     */
    @Override
    public void close() {
        // Do not close any clients
    }
}
