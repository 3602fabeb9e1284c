/*
 * Read-only view of an HTTP result: the eTag and status from the extended interfaces, status
 * predicates, and the raw body bytes, which may be null.
 */
package com.vallera.podifi.android.lib.platform.comms.response;

import com.vallera.podifi.android.lib.platform.comms.ETagAware;
import com.vallera.podifi.android.lib.platform.comms.StatusCodeAware;

public interface ResponseInfo extends ETagAware, StatusCodeAware {
    boolean isOk();
    boolean isNotModified();
    boolean isNotFound();
    boolean isUnauthorized();
    boolean isConflict();
    byte [] getBody();
}
