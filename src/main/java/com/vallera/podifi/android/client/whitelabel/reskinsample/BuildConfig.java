package com.vallera.podifi.android.client.whitelabel.reskinsample;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vallera.podifi.android.client.whitelabel.mands";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "live";
  public static final int VERSION_CODE = 1432215325;
  public static final String VERSION_NAME = "1.0.1(11580) ";
}
