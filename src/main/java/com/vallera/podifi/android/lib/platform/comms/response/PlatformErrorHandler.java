/*
 * Converts failed HTTP responses into a PlatformException. It lets Spring's
 * DefaultResponseErrorHandler raise its usual exception and then catches it. Client and server
 * errors become an exception carrying a DefaultResponseInfo with the status and raw body, while
 * other failures are wrapped as the cause. The eTag in that info is null in both HTTP cases.
 */
package com.vallera.podifi.android.lib.platform.comms.response;

import android.util.Log;

import com.vallera.podifi.android.lib.platform.comms.PlatformException;

import java.io.IOException;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;

public class PlatformErrorHandler extends DefaultResponseErrorHandler {

    private static final String TAG = PlatformErrorHandler.class.getSimpleName();

    @Override
    public void handleError(ClientHttpResponse response) {
        PlatformException exception = null;
        try {
            // The parent reads the status and throws HttpClientErrorException or
            // HttpServerErrorException; the catches below use these to obtain the status and the
            // body.
            super.handleError(response);
        } catch (HttpClientErrorException ce) {
            Log.d(TAG, "HttpClientErrorException", ce);
            Log.d(TAG, "Client error exception status:" + ce.getStatusCode());
            Log.d(TAG, "Response body as string:" + ce.getResponseBodyAsString());
            int statusCode = ce.getStatusCode().value();
            // The body is kept as bytes so callers can read the error payload through
            // ResponseInfo.getBody.
            exception = new PlatformException(new DefaultResponseInfo(statusCode, null, ce.getResponseBodyAsByteArray()));
        } catch (HttpServerErrorException se) {
            Log.d(TAG, "HttpServerErrorException", se);
            Log.d(TAG, "Server error exception status:" + se.getStatusCode());
            Log.d(TAG, "Response body as string:" + se.getResponseBodyAsString());
            int statusCode = se.getStatusCode().value();
            exception = new PlatformException(new DefaultResponseInfo(statusCode, null, se.getResponseBodyAsByteArray()));
        } catch (RestClientException rce) {
            Log.e(TAG, "RestClientException", rce);
            exception = new PlatformException(rce);
        } catch (IOException ioe) {
            Log.e(TAG, "IOException", ioe);
            exception = new PlatformException(ioe);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            exception = new PlatformException(e);
        }
        throw exception;
    }
}
