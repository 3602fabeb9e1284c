package com.vallera.podifi.android.client.whitelabel.lib.ui.views;

import android.support.v4.app.Fragment;

/**
 * One tab of a SlidingTabLayout: its title, its colours and the fragment shown for it.
 */
public abstract class SlidingTabItem {

    private final CharSequence title;
    private final int indicatorColor;
    private final int dividerColor;

    /**
     * Title and colours are fixed at construction. A tab that needs other colours needs a new
     * item.
     */
    public SlidingTabItem(final CharSequence title, final int indicatorColor, final int dividerColor) {
        this.title = title;
        this.indicatorColor = indicatorColor;
        this.dividerColor = dividerColor;
    }

    /**
     * @return a new fragment for this tab's page
     */
    public abstract Fragment onCreateFragment();

    public CharSequence getTitle() {
        return title;
    }

    public int getIndicatorColor() {
        return indicatorColor;
    }

    public int getDividerColor() {
        return dividerColor;
    }
}
