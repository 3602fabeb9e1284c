package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

/**
 * A view bound to a named custom attribute.
 */
public interface CustomAttributeView {

    /**
     * Return the name of the custom attribute
     */
    String getName();
}
