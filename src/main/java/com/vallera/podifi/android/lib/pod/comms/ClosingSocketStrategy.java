package com.vallera.podifi.android.lib.pod.comms;

import javax.net.SocketFactory;

/**
 * A closing socket strategy keeps the base strategy's close behaviour
 */
public class ClosingSocketStrategy extends BaseSocketStrategy {

    /**
     * Adds no behaviour; close() is inherited unchanged from BaseSocketStrategy.
     */
    public ClosingSocketStrategy(SocketFactory socketFactory, int openTimeout,
                                 int openRetries, int readTimeout) {
        super(socketFactory, openTimeout, openRetries, readTimeout);
    }
}
