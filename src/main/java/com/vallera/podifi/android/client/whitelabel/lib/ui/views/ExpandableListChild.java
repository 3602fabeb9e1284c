/*
 * Wraps one arbitrary object, which may be null, as a child entry of an expandable list group.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

public class ExpandableListChild
{
    private final Object object;

    public ExpandableListChild(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }
}
