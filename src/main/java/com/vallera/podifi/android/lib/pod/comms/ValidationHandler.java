package com.vallera.podifi.android.lib.pod.comms;

/**
 * Defines the contract for performing offer
 * validation with the Pod.
 *
 */
public interface ValidationHandler {

    /**
     * Executes the announce and validation report exchanges with the Pod,
     * informing the {@link ClientPhasedCallback} of events
     * before and after each request.
     *
     * @param clientCallback Callback to be informed of the exchange
     *                       lifecycle.
     * @return The outcome of the validation on completion.
     */
    ValidationResponse handleValidation(ClientPhasedCallback clientCallback);
}
