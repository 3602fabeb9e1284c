/*
 * Wires a DrawerLayout's left list to a fixed five-entry navigation menu and routes the user's
 * picks to a NavigationDrawerInteractionHandler. The constructor builds a
 * NavigationDrawerConfigHolder holding the menu array, resource ids and a NavigationDrawerAdapter
 * over that same array, then init attaches the adapter and a click listener to the list found by
 * the configured id. A click closes the drawer, waits, maps the row position back into the menu
 * array, dispatches the item's id to the matching handler method and checks the row. The other
 * public methods open, close, toggle, lock or unlock the drawer and hide configured action items
 * while it is open.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.activity.nav;

import android.app.Application;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;

public class NavigationDrawerHelper {

    private static final String TAG = NavigationDrawerHelper.class.getSimpleName();

    /**
     * Menu ids carried by each item and matched in onNavItemSelected; they are not list positions,
     * which follow the array order.
     */
    private static final int NAV_HOME = 1;
    private static final int NAV_MY_STUFF = 2;
    private static final int NAV_BROWSE = 3;
    private static final int NAV_STORE_LOCATOR = 4;
    private static final int NAV_MY_ACCOUNT = 6;

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private NavigationDrawerConfigHolder navConf;
    private final NavigationDrawerInteractionHandler interactionHandler;
    private final Application application;
    private ActionBarDrawerToggle drawerToggle;

    public NavigationDrawerHelper(WhiteLabelApplication application, NavigationDrawerInteractionHandler interactionHandler, DrawerLayout drawerLayout) {
        this.application = application;
        this.interactionHandler = interactionHandler;
        this.drawerLayout = drawerLayout;

        // The configuration must exist before init, which reads the drawer list id, adapter and
        // shadow from it.
        navConf = getNavDrawerConfiguration();
        init(this.drawerLayout);
    }

    public NavigationDrawerConfigHolder getNavConf() {
        return navConf;
    }

    private NavigationDrawerConfigHolder getNavDrawerConfiguration() {

        Context ctx = this.application;
        // The order of this array fixes the on-screen row order; the same array goes to both the
        // config and the adapter, so a list position indexes either.
        NavigationDrawerItem[] menu = new NavigationDrawerItem[] {
            NavigationMenuItem.create(NAV_HOME, ctx.getString(R.string.nav_drawer_sel_home),
                    "podifi_navdrawer_home", ctx),
            NavigationMenuItem.create(NAV_MY_STUFF, ctx.getString(R.string.nav_drawer_sel_my_stuff),
                    "podifi_navdrawer_mystuff", ctx),
            NavigationMenuItem.create(NAV_BROWSE, ctx.getString(R.string.nav_drawer_sel_browse),
                    "podifi_navdrawer_browse", ctx),
            NavigationMenuItem.create(NAV_STORE_LOCATOR,
                    ctx.getString(R.string.nav_drawer_sel_locations), "podifi_navdrawer_storelocator",
                    ctx),
            NavigationMenuItem.create(NAV_MY_ACCOUNT,
                    ctx.getString(R.string.nav_drawer_sel_my_account), "podifi_navdrawer_myaccount",
                    ctx) };

        NavigationDrawerConfigHolder navDrawerActivityConfiguration = new NavigationDrawerConfigHolder();
        // The drawer layout id, open and close descriptions and icon are only stored for callers;
        // init uses just the left drawer id, adapter and shadow.
        navDrawerActivityConfiguration.setDrawerLayoutId(R.id.drawer_layout);
        navDrawerActivityConfiguration.setLeftDrawerId(R.id.left_drawer);
        navDrawerActivityConfiguration.setNavItems(menu);
        navDrawerActivityConfiguration.setDrawerShadow(R.drawable.drawer_shadow);

        navDrawerActivityConfiguration.setDrawerOpenDesc(R.string.nav_drawer_open);
        navDrawerActivityConfiguration.setDrawerCloseDesc(R.string.nav_drawer_close);
        navDrawerActivityConfiguration.setDrawerIcon(R.drawable.ic_drawer);

        LayoutInflater inflater = LayoutInflater.from(ctx);

        NavigationDrawerAdapter navDrawerAdapter = new NavigationDrawerAdapter(ctx, inflater,
                R.layout.nav_drawer_item, menu);
        navDrawerActivityConfiguration.setBaseAdapter(navDrawerAdapter);

        return navDrawerActivityConfiguration;
    }

    /**
     * Any id without a case, that is any value other than the five constants, is logged and
     * ignored.
     */
    private void onNavItemSelected(int id) {

        Log.d(TAG, "onNavItemSelevcted, id:" + id);
        switch (id) {
            case NAV_HOME:
                interactionHandler.onNavDrawerHomeSelected();
                break;
            case NAV_BROWSE:
                interactionHandler.onNavDrawerBrowseSelected();
                break;
            case NAV_STORE_LOCATOR:
                interactionHandler.onNavDrawerLocationsSelected();
                break;
            case NAV_MY_STUFF:
                interactionHandler.onNavDrawerMyStuffSelected();
                break;
            case NAV_MY_ACCOUNT:
                interactionHandler.onNavDrawerMyAccountSelected();
                break;
            default:
                Log.d(TAG, "Unhandled case for menu selection:" + id);
                break;
        }
    }

    /**
     * Refreshing only reverses an earlier lockDrawer call.
     */
    public void refresh() {
        Log.d(TAG, "refresh");
        unlockDrawer();
    }

    private void init(DrawerLayout dLayout) {

        Log.d(TAG, "Setting content view!");

        Log.d(TAG, "Inflating frame layout main");

        // The list is looked up inside the given layout, so that layout must contain a ListView
        // with the configured left drawer id.
        drawerList = (ListView) dLayout.findViewById(navConf.getLeftDrawerId());
        Log.d(TAG, "Drawerlist is:" + drawerList);
        drawerList.setAdapter(navConf.getBaseAdapter());
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // GravityCompat.START applies the shadow to the drawer on the start edge, which is the
        // left edge in left-to-right layouts.
        drawerLayout.setDrawerShadow(navConf.getDrawerShadow(), GravityCompat.START);
    }

    /**
     * Returns the same drawable that the configuration stores as its drawer icon; subclasses can
     * override it.
     */
    protected int getDrawerIcon() {
        return R.drawable.ic_drawer;
    }

    public void handleOnPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu");
        // With no hide list configured the menu is left untouched; otherwise every listed item is
        // hidden while the drawer is open and shown again once it is closed.
        if (navConf.getActionMenuItemsToHideWhenDrawerOpen() != null) {
            boolean drawerOpen = drawerLayout.isDrawerOpen(drawerList);
            for (int iItem : navConf.getActionMenuItemsToHideWhenDrawerOpen()) {
                menu.findItem(iItem).setVisible(!drawerOpen);
            }
        }
    }

    protected DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * The toggle is only stored here for the owning activity to fetch; this class never calls it.
     */
    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
        this.drawerToggle = drawerToggle;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    private void selectItem(int position) {

        // Position is a valid index into the menu array because it comes from a click on the
        // adapter built over that same array.
        NavigationDrawerItem selectedItem = navConf.getNavItems()[position];
        onNavItemSelected(selectedItem.getId());

        // Highlight the selected item and close the drawer
        drawerList.setItemChecked(position, true);

        // The click listener has already asked the drawer to close, so this close runs only if the
        // drawer is still open when the delayed call fires.
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        }
    }

    public void closeDrawer() {
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(drawerList);
        }
    }
    
    public void openDrawer() {
        if (!isDrawerOpen()) {
            drawerLayout.openDrawer(drawerList);
        }
    }

    public void toggleDrawer() {
        if (isDrawerOpen()) {
            Log.d(TAG, "closing drawer");
            drawerLayout.closeDrawer(drawerList);
        } else {
            Log.d(TAG, "opening drawer");
            drawerLayout.openDrawer(drawerList);
        }
    }

    private boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(drawerList);
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED closes the drawer and stops the user opening it by gesture, but
     * openDrawer and toggleDrawer can still open it from code.
     */
    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            // Closing first and running selectItem 300 ms later lets the close animation play
            // before the handler reacts.
            drawerLayout.closeDrawer(drawerList);
            // let the drawer close before handling the selection
            drawerLayout.postDelayed(new Runnable() {

                @Override
                public void run() {
                    selectItem(position);
                }

            }, 300);
        }
    }


}
