// Stand-in for the Facebook SDK's AccessToken: the token a sign-in hands the app (made by the
// stand-in login.LoginManager for this device: a random token for the app id and the device's
// ANDROID_ID as user id).
package com.facebook;

/**
 * Facebook's class also has getUserId and getApplicationId.
 */
public final class AccessToken {

    private final String token;
    private final String applicationId;
    private final String userId;

    public AccessToken(final String token, final String applicationId, final String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        return "AccessToken{applicationId=" + this.applicationId + ", userId=" + this.userId + "}";
    }
}
