package com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav;

import android.content.Context;

/**
 * A drawer row with a label and an icon.
 */
public class NavigationMenuItem implements NavigationDrawerItem {

    /**
     * Row kinds; intValue is the adapter's view-type index.
     */
    public enum NavigationMenuItemType {
        /**
         * A BaseAdapter view type must lie from 0 to the type count minus one, so these values
         * stay consecutive from 0.
         */
        ITEM_TYPE(0),
        IMAGE_TYPE(1);

        private final int value;

        NavigationMenuItemType(final int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }

    private final int id;
    private final String label;
    private final int icon;

    private NavigationMenuItem(final int id, final String label, final int icon) {
        this.id = id;
        this.label = label;
        this.icon = icon;
    }

    /**
     * Creates an item whose icon is the drawable of the given resource name; 0 when there is none.
     */
    public static NavigationMenuItem create(final int id, final String label, final String iconName, final Context ctx) {
        // getIdentifier returns 0 when no drawable has that name, and the item then has icon 0.
        final int icon = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
        return new NavigationMenuItem(id, label, icon);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public NavigationMenuItemType getType() {
        // Always a label row; IMAGE_TYPE rows come from other item types.
        return NavigationMenuItemType.ITEM_TYPE;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public int getIcon() {
        return icon;
    }
}
