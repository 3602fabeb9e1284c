/*
 * Each call to get builds a new PodifiSdkImpl from the context and credentials and returns it as
 * the PodifiSdk interface.
 */
package com.vallera.podifi.android.sdk;

import android.content.Context;

import com.vallera.podifi.android.lib.PodifiSdkImpl;

public class PodifiSdkFactory {
    public static PodifiSdk get(
        final Context applicationContext,
        final PodifiCredentials podifiCredentials
    ) {
        return new PodifiSdkImpl(applicationContext, podifiCredentials);
    }
}
