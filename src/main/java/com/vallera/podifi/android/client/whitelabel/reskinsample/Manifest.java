/*
 * Holds the permission name strings the app declares, each made of the app's package name plus a
 * permission suffix, as compile-time constants for code to use.
 */
package com.vallera.podifi.android.client.whitelabel.reskinsample;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.vallera.podifi.android.client.whitelabel.mands.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.vallera.podifi.android.client.whitelabel.mands.permission.MAPS_RECEIVE";
    public static final String UA_DATA="com.vallera.podifi.android.client.whitelabel.mands.permission.UA_DATA";
  }
}
