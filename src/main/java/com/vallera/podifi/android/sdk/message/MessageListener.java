package com.vallera.podifi.android.sdk.message;

/**
 * Receives the messages an SDK call sends back.
 */
public interface MessageListener<T> {

    /**
     * T is the message class of the call, such as RateOfferMessage.
     */
    void onMessage(T message);
}
