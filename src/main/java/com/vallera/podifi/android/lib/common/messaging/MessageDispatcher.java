package com.vallera.podifi.android.lib.common.messaging;

/**
 * Delivers messages of type T to the listeners registered with it.
 */
public interface MessageDispatcher<T> {

    /**
     * One call delivers the message to every registered listener.
     */
    void sendMessage(T message);
}
