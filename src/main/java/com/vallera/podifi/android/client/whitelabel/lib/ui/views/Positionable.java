package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.view.View;

/**
 * A row holder that knows its list position and section, kept as a view's tag so recycled views
 * can be matched to their row.
 */
public interface Positionable {

    int getPosition();

    /**
     * @return the section name, or null when the row belongs to none
     */
    String getSection();

    /**
     * The row view whose tag holds this holder.
     */
    View getView();
}
