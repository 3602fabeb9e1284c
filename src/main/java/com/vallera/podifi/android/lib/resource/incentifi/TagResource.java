/*
 * Mutable bean implementing Tag: a key and a display name, each null until its setter runs and
 * returned exactly as stored.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.sdk.model.Tag;

/**
 * A named tag offers and loyalty schemes are grouped by.
 */
public class TagResource implements Tag {

    private String tagKey;
    private String name;

    @Override
    public String getTagKey() {
        return this.tagKey;
    }

    public void setTagKey(final String tagKey) {
        this.tagKey = tagKey;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
