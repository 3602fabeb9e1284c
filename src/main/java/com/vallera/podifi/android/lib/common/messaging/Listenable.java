package com.vallera.podifi.android.lib.common.messaging;

import com.vallera.podifi.android.sdk.message.MessageListener;

/**
 * Something that sends messages of type T to registered listeners.
 */
public interface Listenable<T> {

    void addMessageListener(MessageListener<T> listener);

    /**
     * Stops delivery to a listener added with addMessageListener.
     */
    void removeMessageListener(MessageListener<T> listener);
}
