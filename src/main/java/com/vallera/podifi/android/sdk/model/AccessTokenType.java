/*
 * Lists the kinds of access token; FACEBOOK is the only one.
 */
package com.vallera.podifi.android.sdk.model;

public enum AccessTokenType {
    FACEBOOK
}
