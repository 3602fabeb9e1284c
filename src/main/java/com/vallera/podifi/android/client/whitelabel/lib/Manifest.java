/*
 * Holds custom permission names as string constants, each prefixed with this package name, so code
 * can refer to them without repeating the literals.
 */
package com.vallera.podifi.android.client.whitelabel.lib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.vallera.podifi.android.client.whitelabel.lib.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.vallera.podifi.android.client.whitelabel.lib.permission.MAPS_RECEIVE";
        public static final String UA_DATA="com.vallera.podifi.android.client.whitelabel.lib.permission.UA_DATA";
    }
}
