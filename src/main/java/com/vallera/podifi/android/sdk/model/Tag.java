package com.vallera.podifi.android.sdk.model;

/**
 * A named tag offers and loyalty schemes are grouped by.
 */
public interface Tag {

    /**
     * The key identifies the tag, and the name is its label.
     */
    String getTagKey();

    String getName();
}
