/*
 * Holds a view together with its list position and section label and returns them through the
 * Positionable methods; nothing here changes them after construction.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.view.View;

public class SectionViewHolder implements Positionable {

    /**
     * Package-private, so code in the same package can read or set these directly.
     */
    View view;
    int position;
    String section;

    public SectionViewHolder(View view, int position, String section) {
        this.view = view;
        this.position = position;
        this.section = section;
    }

    @Override
    public String getSection() {
        return section;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public String toString() {
        return "SectionViewHolder position:" + position + " section:" + section;
    }
}
