/*
 * Prepares an outgoing Spring REST request by adding headers and, when a resource is held, a JSON
 * body. The three constructors decide which of consumer, channel key, resource and eTag are set.
 * doWithRequest then applies credentials first, eTag conditions second and the body last, and
 * skips each step whose field is null. Subclasses can override doWithResource and doWithEtag to
 * change how the body or the conditional headers are produced.
 */
package com.vallera.podifi.android.lib.platform.comms.request;

import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallera.podifi.android.lib.common.util.Base64Utils;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;

import java.io.IOException;

import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.web.client.RequestCallback;

public class PlatformRequestCallback<T> implements RequestCallback {

    private static final String TAG = PlatformRequestCallback.class.getSimpleName();
    /**
     * Null when built by the first constructor, in which case no body and no Content-Type header
     * are written.
     */
    private final T resource;
    private final String eTag;
    /**
     * Null only through the resource-and-eTag constructor, and then neither the Authorization nor
     * the device header is sent.
     */
    private final ConsumerResource consumer;
    private final String channelKey;

    public PlatformRequestCallback(ConsumerResource consumer, String channelKey, String eTag) {
        this.consumer = consumer;
        resource = null;
        this.channelKey = channelKey;
        this.eTag = eTag;
    }

    public PlatformRequestCallback(ConsumerResource consumer, String channelKey, T resource, String eTag) {
        this.resource = resource;
        this.consumer = consumer;
        this.channelKey = channelKey;
        this.eTag = eTag;
    }

    public PlatformRequestCallback(T resource, String eTag) {
        this.resource = resource;
        this.eTag = eTag;
        consumer = null;
        channelKey = null;
    }

    @Override
    public void doWithRequest(ClientHttpRequest request) throws IOException {
        // Both credential headers are built from the consumer, so a request without one goes out
        // with no credentials.
        if (consumer != null) {
            Log.d(TAG, "User:" + consumer);
            String authHeader = createAuthHeader();
            Log.d(TAG, "Adding auth header");
            request.getHeaders().add("Authorization", authHeader);

            String podifiDeviceHeader = createPodifiDeviceHeader();
            // A consumer without a device sends no device header at all, rather than an empty one.
            if (podifiDeviceHeader != null) {
                request.getHeaders().add("x-podifi-device", podifiDeviceHeader);
            }
        }


        if (eTag != null) {
            doWithEtag(request);
        }

        // The body is written only after all auth and eTag headers are added, since headers
        // should be in place before the body is written.
        if (resource != null) {
            doWithResource(request);
        }
    }

    protected void doWithResource(ClientHttpRequest request) throws IOException {
        // Serializes with the mapper from ResourceUtils.getTimezoneMapper, while
        // PlatformResponseExtractor reads responses with the UTC mapper.
        ObjectMapper mapper = ResourceUtils.getTimezoneMapper();
        request.getHeaders().add("Content-Type", "application/json");
        request.getHeaders().add("Accept-Encoding", "gzip, application/json");
        request.getBody().write(mapper.writeValueAsBytes(resource));
    }

    protected void doWithEtag(ClientHttpRequest request) throws IOException {
        HttpMethod method = request.getMethod();
        // Only GET and PUT get a condition. GET sends If-None-Match so an unchanged resource can
        // come back as 304 Not Modified, and PUT sends If-Match so the update applies only while
        // the stored version still matches. Every other method ignores the eTag.
        if(method == HttpMethod.GET) {
            request.getHeaders().add("If-None-Match", eTag);
        } else if(method == HttpMethod.PUT) {
            request.getHeaders().add("If-Match", eTag);
        }
    }

    private String createPodifiDeviceHeader() {
        // Returns the device's consumer-device key, or null when the consumer has no device.
        return consumer.getDevice() != null ? consumer.getDevice().getConsumerDeviceKey() : null;
    }

    private String createAuthHeader() {
        //Header with name "Authorization"
        //value "Basic " + base64("userName[-channelKey]:password")
        StringBuilder toEncode = new StringBuilder();
        toEncode.append(consumer.getUserName());
        // A non-null channel key is joined to the user name with a hyphen: user "ann" with key
        // "web" gives "ann-web:" followed by the password.
        if (channelKey != null) {
            toEncode.append("-").append(channelKey);
        }
        toEncode.append(":").append(consumer.getPassword());

        Log.d(TAG, "Encoding to auth header");

        // getBytes uses the platform default charset. NO_WRAP is the Android flag for output
        // without line breaks, which a single header value needs.
        String encoded = Base64Utils.encodeToString(toEncode.toString().getBytes(), Base64.NO_WRAP);
        String result = "Basic " + encoded;

        return result;
    }
}
