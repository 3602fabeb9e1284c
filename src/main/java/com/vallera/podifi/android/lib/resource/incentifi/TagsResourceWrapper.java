package com.vallera.podifi.android.lib.resource.incentifi;

import java.util.List;

/**
 * Envelope for a response carrying a list of tags under tags.
 */
public class TagsResourceWrapper {

    /**
     * The field name matches the tags key of the response, and the field stays null when that key
     * is absent.
     */
    private List<TagResource> tags;

    public List<TagResource> getTags() {
        return this.tags;
    }

    public void setTags(final List<TagResource> tags) {
        this.tags = tags;
    }
}
