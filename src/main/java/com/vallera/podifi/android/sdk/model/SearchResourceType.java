package com.vallera.podifi.android.sdk.model;

/**
 * A kind of resource a search asks for, identified by its name.
 */
public interface SearchResourceType {

    /**
     * A kind of resource is told apart only by this name.
     */
    String getName();
}
