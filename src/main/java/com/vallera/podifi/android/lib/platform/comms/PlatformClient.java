/*
 * Routes every platform HTTP call through one RestTemplate that has PlatformErrorHandler
 * installed. The constructor fits the handler once. setDebug switches request logging. execute
 * passes the caller's request callback and response extractor straight to RestTemplate and turns
 * every RestClientException into a PlatformException, so callers handle a single exception type.
 */
package com.vallera.podifi.android.lib.platform.comms;

import android.util.Log;

import com.vallera.podifi.android.lib.platform.comms.request.PlatformRequestCallback;
import com.vallera.podifi.android.lib.platform.comms.response.PlatformErrorHandler;
import com.vallera.podifi.android.lib.platform.comms.response.PlatformResponse;
import com.vallera.podifi.android.lib.platform.comms.response.PlatformResponseExtractor;

import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Sends platform requests through Spring's RestTemplate. Error statuses arrive as the
 * PlatformException the PlatformErrorHandler builds (with a ResponseInfo); a failed exchange
 * (no connection, I/O error) becomes a PlatformException without one.
 */
public class PlatformClient {

    private static final String TAG = PlatformClient.class.getSimpleName();

    private final RestTemplate restTemplate;

    /**
     * Volatile, so a setDebug call on one thread is seen by execute running on another.
     */
    private volatile boolean debug;

    public PlatformClient() {
        this.restTemplate = new RestTemplate();
        // The handler is set before the template is handed out, so no request can run without it.
        this.restTemplate.setErrorHandler(new PlatformErrorHandler());
    }

    public void setDebug(final boolean debug) {
        this.debug = debug;
    }

    /**
     * uriVariables fill the placeholders of uri in order.
     */
    public <T> PlatformResponse<T> execute(final String uri, final HttpMethod httpMethod,
                                           final PlatformRequestCallback<?> requestCallback,
                                           final PlatformResponseExtractor<T> responseExtractor,
                                           final Object... uriVariables) throws PlatformException {
        // The request is logged before it is sent, so a request that fails still shows up in the
        // debug log.
        if (this.debug) {
            Log.d(TAG, httpMethod + " " + uri);
        }
        try {
            return this.restTemplate.execute(uri, httpMethod, requestCallback, responseExtractor, uriVariables);
        } catch (PlatformException pe) {
            // Rethrown as it is, so the ResponseInfo the error handler attached reaches the
            // caller.
            throw pe;
        } catch (RestClientException rce) {
            Log.w(TAG, "Request failed: " + httpMethod + " " + uri, rce);
            // Built from the cause alone, so getResponseInfo returns null, and callers can tell a
            // failed exchange from an error status by that null.
            throw new PlatformException(rce);
        }
    }
}
