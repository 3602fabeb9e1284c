package com.vallera.podifi.android.lib.platform.comms;

/**
 * Something that carries the ETag the platform gave it.
 */
public interface ETagAware {

    String getETag();
}
