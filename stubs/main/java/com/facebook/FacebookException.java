// Stand-in for the Facebook SDK's FacebookException: why a sign-in failed.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(final String message) {
        super(message);
    }
}
