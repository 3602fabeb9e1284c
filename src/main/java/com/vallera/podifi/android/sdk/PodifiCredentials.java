/*
 * Holds the server URL and channel key that the SDK is created with. The constructor is private,
 * so instances come only from the nested Builder, whose build step fills in a default URL when
 * none was set.
 */
package com.vallera.podifi.android.sdk;

public class PodifiCredentials {
    
    private static final String DEFAULT_LIVE_SERVER_URL = "https://api.vendor.example/";

    private final String channelKey;
    private final String serverUrl;

    private PodifiCredentials(
        final String serverUrl,
        final String channelKey
    ) {
        this.channelKey = channelKey;
        this.serverUrl = serverUrl;
    }
    
    
    public String getChannelKey() {
        return channelKey;
    }
    
    
    public String getServerUrl() {
        return serverUrl;
    }

    
    public static class Builder {

        private String channelKey;
        private String serverUrl;

        public Builder setServerUrl(final String serverUrl) {
            if (serverUrl.endsWith("/")) {
                this.serverUrl = serverUrl;
            } else {
                this.serverUrl = serverUrl + "/";
            }
            return this;
        }

        public Builder setChannelKey(final String channelKey) {
            this.channelKey = channelKey;
            return this;
        }

        public PodifiCredentials build() {
            // Writes the default into the builder's own field, so later builds reuse it;
            // channelKey is passed through even if null.
            if (serverUrl == null) {
                serverUrl = DEFAULT_LIVE_SERVER_URL;
            }
            return new PodifiCredentials(serverUrl, channelKey);
        }
    }
}
