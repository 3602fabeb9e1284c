package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.location.Location;
import android.util.Log;

import com.vallera.podifi.android.client.whitelabel.lib.location.Locatable;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.Site;

/**
 * This is a helper class that wraps an Offer, Scheme, Site, or any other Podifi resource that is displayed by the app.
 * It allows to call the same methods on the item regardless of whether it's an offer or a scheme or something else.
 * 
 */
public class PodifiResourceDisplayable implements Locatable {

    private static final String TAG = PodifiResourceDisplayable.class.getSimpleName();

    /**
     * Create a new instance of {@link PodifiResourceDisplayable}. Helper method that can handle null input and re-wrapping of
     * already wrapped elements, otherwise calls newInstance(Object obj)
     * 
     * @param disp
     *            Displayable whose object is to be wrapped in the resource
     * @return The managed item
     */
    public static PodifiResourceDisplayable newInstance(PodifiResourceDisplayable disp) {
        // Null input yields null, so callers must null-check the result before use.
        PodifiResourceDisplayable dispRes = null;

        if (disp != null) {
            // Re-wraps only the inner object, so the new wrapper starts without the source's
            // display site.
            dispRes = PodifiResourceDisplayable.newInstance(disp.getObject());
        }

        return dispRes;
    }

    /**
     * Create a new instance of {@link PodifiResourceDisplayable}, use the provided display site.
     * <p>
     * <b>WARNING:</b> USE ONLY IF YOU KNOW WHAT YOU'RE DOING. THIS MIGHT BREAK YOUR WALLET
     * 
     * @param disp
     *            Object to be wrapped int the resource
     * @param displaySite
     *            The displaySite to use when rendering
     * @return The managed item
     */
    public static PodifiResourceDisplayable newInstance(PodifiResourceDisplayable disp, Site displaySite) {
        // Wrapping first drops any display site already on disp; only the one passed here is kept.
        PodifiResourceDisplayable dispRes = PodifiResourceDisplayable.newInstance(disp);

        // A null or unsupported inner item gives no wrapper, and no display site is set.
        if (dispRes != null) {
            dispRes.setDisplaySite(displaySite);
        }

        return dispRes;
    }

    /**
     * Create a new instance of {@link PodifiResourceDisplayable}. An already wrapped resource is unwrapped and wrapped again.
     * 
     * @param obj
     *            Object to be wrapped int the resource
     * @return The managed item, null on errors (e.g. for a null or unsupported object)
     */
    public static PodifiResourceDisplayable newInstance(Object obj) {
        Log.d(TAG, "newInstance()");

        PodifiResourceDisplayable dispRes = null;

        if (obj != null) {
            // An already wrapped item is unwrapped and wrapped again, so a wrapper never holds
            // another wrapper as its item.
            if (PodifiResourceDisplayable.class.isInstance(obj)) {
                dispRes = PodifiResourceDisplayable.newInstance(((PodifiResourceDisplayable) obj).getObject());
            } else if (Offer.class.isAssignableFrom(obj.getClass())) {
                Log.d(TAG, "newInstance() for offer");
                dispRes = new PodifiResourceDisplayable(obj);
            } else if (LoyaltyScheme.class.isInstance(obj)) {
                Log.d(TAG, "newInstance() for scheme");
                dispRes = new PodifiResourceDisplayable(obj);
            } else if (Site.class.isInstance(obj)) {
                Log.d(TAG, "newInstance() for site");
                dispRes = new PodifiResourceDisplayable(obj);
            } else {
                // Unsupported types are logged and yield null instead of an exception.
                Log.e(TAG, "Cannot create displayable from class:" + obj + " not implemented?");
            }
        } else {
            Log.e(TAG, "Cannot create resource displayable for null item!");
        }

        return dispRes;
    }

    /** The almighty item that is wrapped by this resource */
    private final Object item;

    /** The site that should be displayed
     * WARNING: DO NOT USE UNLESS YOU KNOW WHAT YOU'RE DOING. THIS MIGHT BREAK YOUR WALLET */
    private Site displaySite;

    /**
     * Create a new instance of {@link PodifiResourceDisplayable}.
     * 
     * @param item
     *            Object to be wrapped int the resource
     */
    private PodifiResourceDisplayable(Object item) {
        this.item = item;
    }

    /**
     * Return whether the managed item is an offer
     * 
     * @return whether the managed object is of type Offer
     */
    public boolean isOffer() {
        // Subclasses of Offer count as offers; null items count as nothing.
        return (item != null && Offer.class.isAssignableFrom(item.getClass()));
    }

    /**
     * Return whether the managed item is a loyalty scheme
     * 
     * @return whether the managed object is of type LoyaltyScheme
     */
    public boolean isLoyaltyScheme() {
        return (item != null && LoyaltyScheme.class.isAssignableFrom(item.getClass()));
    }

    /**
     * Return whether the managed item is a site
     * 
     * @return whether the managed object is of type Site
     */
    public boolean isSite() {
        return (item != null && Site.class.isAssignableFrom(item.getClass()));
    }

    /**
     * Returns the name for the managed item
     * 
     * @return name of the managed item
     */
    public String getName() {
        // Returns null when the item is none of the three supported types.
        String result = null;

        if (isOffer()) {
            result = ((Offer) item).getName();
        } else if (isLoyaltyScheme()) {
            result = ((LoyaltyScheme) item).getName();
        } else if (isSite()) {
            result = ((Site) item).getName();
        }

        return result;
    }

    /**
     * Returns the managed item
     * 
     * @return used to access the managed item directly, use only if you _really_ know what you're doing!
     */
    public Object getObject() {
        return item;
    }

    /**
     * Returns the managed item, cast to the given type. DOES NOT cast it if the type doesn't match the managed item
     * 
     * @return used to access the managed item directly, use only if you _really_ know what you're doing!
     */
    @SuppressWarnings("unchecked")
    public <T> T getObject(Class<T> objectType) {
        // The item is checked against objectType, so a wrong type yields null.
        return (item == null || !objectType.isInstance(item)) ? null : (T) item;
    }

    /**
     * Check whether the manged item is the same as the item passed as an argument. Does NOT do any checks on the individual
     * sites passed
     * 
     * @param displayable
     *            Another displayable to compare to
     * @return whether this and the param are considered the same
     */
    public boolean isSameInWallet(PodifiResourceDisplayable displayable) {
        boolean result = false;

        // Offers match by transaction id only when both have one; otherwise by offer key, which
        // must then be non-null on this offer. Other types fall back to isSame.
        if (isOffer() && displayable.isOffer()) {
            Offer offer1 = (Offer) getObject();
            Offer offer2 = (Offer) displayable.getObject();

            if (offer1.getTransactionId() != null && offer2.getTransactionId() != null) {
                result = offer1.getTransactionId().equals(offer2.getTransactionId());
            } else {
                // Example: a saved offer (id set) and an unsaved copy (id null) are compared by
                // offer key, so both count as the same wallet entry.
                result = offer1.getOfferKey().equals(offer2.getOfferKey());
            }

        } else {
            // A null displayable throws here, since isSame calls methods on it.
            result = this.isSame(displayable);
        }

        return result;

    }

    /**
     * Check whether the manged item is the same as the item passed as an argument
     * 
     * @param displayable
     *            Another displayable to compare to
     * @return whether this and the param are considered the same
     */
    public boolean isSame(PodifiResourceDisplayable displayable) {
        // Items of different types are never the same, giving false.
        boolean result = false;

        if (isOffer() && displayable.isOffer()) {
            result = OfferUtils.isOfferSame((Offer) item, (Offer) displayable.getObject());
        } else if (isLoyaltyScheme() && displayable.isLoyaltyScheme()) {
            result = LoyaltyUtils.isSame((LoyaltyScheme) item, (LoyaltyScheme) displayable.getObject());
        } else if (isSite() && displayable.isSite()) {
            Site site1 = this.getSite();
            Site site2 = displayable.getSite();
            // Both sites' keys are used directly; this site's key must be non-null.
            result = (site1.getSiteKey().equals(site2.getSiteKey()));
        }

        Log.d(TAG, "isSame: " + this + " other:" + displayable + " res:" + result);
        return result;
    }

    /**
     * Set the site that should be displayed for this instance Note: This is useful when adding items to the wallet!! Regardless which
     * offer is added, the offer displayed in the wallet should be the site where it was added last.
     * <p>
     * <b>WARNING:</b> USE ONLY IF YOU KNOW WHAT YOU'RE DOING. THIS MIGHT BREAK YOUR WALLET
     * 
     * @param displaySite
     *            the display site
     */
    public void setDisplaySite(Site displaySite) {
        // Not copied; the caller's Site instance is kept and shared.
        this.displaySite = displaySite;
    }

    /**
     * If a display site has been defined, returns this site. The Display site is what should be displayed on the resource.
     * If no display site is returned, getSite() should be used
     * <p>
     * <b>WARNING:</b> DO NOT USE UNLESS YOU KNOW WHAT YOU'RE DOING. THIS MIGHT BREAK YOUR WALLET
     * 
     * @return the display site
     */
    public Site getDisplaySite() {
        // Null unless set via setDisplaySite or the two-argument newInstance.
        return displaySite;
    }

    /**
     * Returns the site of the managed resource.
     * 
     * @return the site of the managed resource
     */
    public Site getSite() {
        // Null for an unsupported item; an offer or scheme may also return null from its own
        // getSite.
        Site res = null;
        if (isOffer()) {
            res = ((Offer) this.getObject()).getSite();
        } else if (isLoyaltyScheme()) {
            res = ((LoyaltyScheme) this.getObject()).getSite();
        } else if (isSite()) {
            res = (Site) this.getObject();
        }
        return res;
    }

    /**
     * Returns the location of the managed resource.
     * 
     * @return the location of the managed resource
     */
    @Override
    public Location getLocation() {
        // Null when the item type is unsupported, as required by the Locatable contract's callers
        // to handle.
        Location result = null;

        if (isOffer()) {
            result = ((Offer) this.getObject()).getLocation();
        } else if (isLoyaltyScheme()) {
            result = ((LoyaltyScheme) this.getObject()).getLocation();
        } else if (isSite()) {
            result = ((Site) this.getObject()).getLocation();
        }

        return result;
    }

    /**
     * Returns whether the managed item is a national resource
     * 
     * @return whether the managed item is a national resource
     */
    public boolean isNational() {
        // Sites are never national; offers and schemes are national when they have no site groups,
        // whether the list is null or empty.
        boolean result = false;

        if (isLoyaltyScheme()) {
            LoyaltyScheme scheme = (LoyaltyScheme) this.getObject();

            if (scheme.getSiteGroups() == null || scheme.getSiteGroups().size() == 0) {
                result = true;
            }
        } else if (isOffer()) {
            Offer offer = (Offer) this.getObject();

            if (offer.getSiteGroups() == null || offer.getSiteGroups().size() == 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the key of the managed item
     * 
     * @return Key of the managed item
     */
    public String getKey() {
        String offerKey;

        if (isOffer()) {
            offerKey = ((Offer) getObject()).getOfferKey();
        } else if (isLoyaltyScheme()) {
            offerKey = ((LoyaltyScheme) getObject()).getLoyaltySchemeKey();
        } else if (isSite()) {
            offerKey = ((Site) getObject()).getSiteKey();
        } else {
            // The item is never null here for a wrapper made by newInstance, so getClass is
            // reached only for types added later without a branch.
            Log.e(TAG, "unhandled object type: " + getObject().getClass() + " cannot return key, might cause errors");
            offerKey = null;
        }
        return offerKey;
    }

    /**
     * Is the managed item saved in the user's account?
     * 
     * @return true if the managed item is saved in the user's account, or false otherwise
     */
    public boolean isSaved() {
        // An offer counts as saved once it has a transaction id; a scheme once it has loyalty
        // points. Sites are never saved.
        boolean saved = false;

        if (isOffer()) {
            saved = ((Offer) getObject()).getTransactionId() != null;
        } else if (isLoyaltyScheme()) {
            saved = ((LoyaltyScheme) getObject()).getLoyaltyPoints() != null;
        }

        return saved;
    }

    /**
     * Only offers print details; other types print just their label, and an unsupported item
     * prints "]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        if (isOffer()) {
            sb.append("Displayable Offer: [");
            Offer offer = (Offer) getObject();
            sb.append("transId: ").append(offer.getTransactionId());
            sb.append(" key: ").append(offer.getOfferKey());
            sb.append(" status: ").append(offer.getStatus());
        } else if (isLoyaltyScheme()) {
            sb.append("Displayable LoyaltyScheme: [");
        } else if (isSite()) {
            sb.append("Displayable Site: [");
        }

        sb.append("]");

        return sb.toString();
    }
}
