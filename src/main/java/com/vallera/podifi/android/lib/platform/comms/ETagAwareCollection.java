package com.vallera.podifi.android.lib.platform.comms;

import java.util.ArrayList;
import java.util.List;

/**
 * A list together with the ETag it was fetched with. It serialises as a plain JSON array; the ETag
 * is stored apart by its users.
 */
public class ETagAwareCollection<T> extends ArrayList<T> implements ETagAware {

    private final String eTag;

    public ETagAwareCollection(final List<T> list, final String eTag) {
        // The elements are copied in, so later changes to the passed list are not seen here.
        super(list);
        this.eTag = eTag;
    }

    @Override
    public String getETag() {
        return this.eTag;
    }
}
