/*
 * Holds the fixed title and subtitle of an expandable-list group together with a list of its child
 * entries.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExpandableListGroup
{
    private final String title;
    private final String subtitle;
    private final List<ExpandableListChild> children;

    public ExpandableListGroup(String title, String subtitle, ExpandableListChild child) {
        // A null child gives an empty child list rather than a list holding null.
        this(title, subtitle, (child != null? Collections.singletonList(child): null));
    }
    private ExpandableListGroup(String title, String subtitle, List<ExpandableListChild> children)  {
        this.title = title;
        this.subtitle = subtitle;
        // Copying into a new ArrayList makes the list mutable, even though the singleton list it
        // came from is not.
        this.children = new ArrayList<>();
        if(children != null) this.children.addAll(children);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public List<ExpandableListChild> getChildren() {
        // Returns the internal list itself, so callers that add to it change this group's
        // children.
        return children;
    }
}
