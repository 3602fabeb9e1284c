/*
 * Describes an access token by its string value and its type, and offers a Builder that fills one
 * AccessTokenResource through chained setters.
 */
package com.vallera.podifi.android.sdk.model;

import com.vallera.podifi.android.lib.resource.core.AccessTokenResource;

public abstract class AccessToken {

    public abstract String getAccessToken();

    public abstract AccessTokenType getType();

    public static class Builder {

        private AccessTokenResource accessTokenResource;

        public Builder() {
            accessTokenResource = new AccessTokenResource();
        }

        public Builder setAccessToken(String accessToken) {
            accessTokenResource.setAccessToken(accessToken);
            return this;
        }

        public Builder setType(AccessTokenType type) {
            accessTokenResource.setType(type);
            return this;
        }

        /**
         * Returns the very resource the setters wrote into, so calling a setter after build also
         * changes the value already handed out.
         */
        public AccessTokenResource build() {
            return accessTokenResource;
        }
    }

}
