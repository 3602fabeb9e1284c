/*
 * Supplies the rows of the navigation drawer list from an array of NavigationDrawerItem, choosing
 * a layout for each item's type. getView dispatches on the item type either to getItemView, which
 * binds a label and icon through a cached holder, or to getImageView, which inflates the header
 * image layout. getViewTypeCount and getItemViewType make ListView recycle rows only between items
 * of the same type, so a convertView handed to either builder already has that builder's layout
 * and tag. isEnabled passes each item's own flag through to ListView.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.R;

public class NavigationDrawerAdapter extends ArrayAdapter<NavigationDrawerItem> {

    private static final String TAG = NavigationDrawerAdapter.class.getSimpleName();

    private final LayoutInflater inflater;

    /**
     * The resource id is used only by ArrayAdapter's own view building, which getView replaces;
     * both builders inflate their own layouts with the injected inflater.
     */
    public NavigationDrawerAdapter(Context context, LayoutInflater inflater, int resource, NavigationDrawerItem[] objects) {
        super(context, resource, objects);
        Log.d(TAG, "Navigation drawer adapter created");
        this.inflater = inflater;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d(TAG, "Nav drawer adapter getting view... position:" + position);

        View view = null;
        NavigationDrawerItem menuItem = getItem(position);
        if (menuItem.getType() == NavigationMenuItem.NavigationMenuItemType.ITEM_TYPE) {
            view = getItemView(convertView, parent, menuItem);
        } else if (menuItem.getType() == NavigationMenuItem.NavigationMenuItemType.IMAGE_TYPE) {
            view = getImageView(convertView, parent, menuItem);
        } else {
            Log.w(TAG, "Unhandled menu item type!");
        }

        return view;
    }

    private View getItemView(View convertView, ViewGroup parentView, NavigationDrawerItem navDrawerItem) {

        Log.d(TAG, "Nav drawer adapter getting item view....");

        // The cast holds because getView routes only ITEM_TYPE entries here, and those are
        // expected to be NavigationMenuItem instances.
        NavigationMenuItem menuItem = (NavigationMenuItem) navDrawerItem;

        try {
            NavigationMenuItemHolder navMenuItemHolder = null;
            // A null convertView means ListView has no row to recycle, so the layout is inflated
            // and its child views are looked up once and cached in the tag; recycled rows skip
            // findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.nav_drawer_item, parentView, false);
                // set up the ViewHolder
                TextView labelView = (TextView) convertView.findViewById(R.id.navmenuitem_label);
                ImageView iconView = (ImageView) convertView.findViewById(R.id.navmenuitem_icon);

                navMenuItemHolder = new NavigationMenuItemHolder();
                navMenuItemHolder.labelView = labelView;
                navMenuItemHolder.iconView = iconView;

                // store the holder with the view.
                convertView.setTag(navMenuItemHolder);
            }

            // For a recycled row the holder comes from the tag set when it was first inflated, and
            // view-type matching means it is a NavigationMenuItemHolder.
            if (navMenuItemHolder == null) {
                navMenuItemHolder = (NavigationMenuItemHolder) convertView.getTag();
            }

            Log.d(TAG, "Inflated item view:" + menuItem.getLabel() + " / " + menuItem.getIcon());

            // set / update data...
            navMenuItemHolder.labelView.setText(menuItem.getLabel());
            // getIcon is passed on as a drawable resource id.
            navMenuItemHolder.iconView.setImageResource(menuItem.getIcon());

            Log.d(TAG, "Returning convertView:" + convertView);
        } catch (Exception e) {
            // Failures while inflating or binding are logged instead of thrown, and convertView is
            // returned as it stands.
            Log.e(TAG, "Could not inflate item view", e);
        }
        return convertView;
    }

    private View getImageView(View convertView, ViewGroup parentView,
            NavigationDrawerItem navDrawerItem) {

        Log.d(TAG, "Nav drawer adapter, getting section view...");
        // Image rows bind no per-item data here, so a recycled row is returned unchanged.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nav_drawer_image, parentView, false);
            // set up the holder
            ImageView imageView = (ImageView) convertView.findViewById(R.id.nav_drawer_hero);

            NavigationMenuImageHolder navMenuItemHolder = new NavigationMenuImageHolder();
            navMenuItemHolder.imageView = imageView;

            // store it in the view
            convertView.setTag(navMenuItemHolder);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts, item and image; ListView keeps a separate recycle pool for each.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // ListView needs this value within 0 to getViewTypeCount() - 1, so each type's intValue
        // must be 0 or 1.
        return getItem(position).getType().intValue();
    }

    @Override
    public boolean isEnabled(int position) {
        // ListView does not deliver clicks for rows reported as disabled, so
        // DrawerItemClickListener never sees them.
        return getItem(position).isEnabled();
    }

    /**
     * Caches the child views of one item row so that rebinding a recycled row needs no lookups.
     */
    private static class NavigationMenuItemHolder {
        private TextView labelView;
        private ImageView iconView;
    }

    private class NavigationMenuImageHolder {
        private ImageView imageView;
    }
}
