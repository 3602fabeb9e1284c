/*
 * Converts SDK model objects to and from Android Bundles so they can be passed between components:
 * offers, sites, tags, loyalty schemes and balances, and displayable wrappers that pair one of
 * these with a display site. Each nested bundler class works both ways. One constructor flattens a
 * model into a new Bundle, calling the bundlers of its parts for each nested object. The other
 * constructor wraps a Bundle in an anonymous implementation of the model interface. Most getters
 * of those implementations read the captured Bundle on each call, while numbered lists are decoded
 * once when the Bundle is wrapped. Every bundler turns a null input into a null output in both
 * directions.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.vallera.podifi.android.sdk.model.Address;
import com.vallera.podifi.android.sdk.model.Blackout;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeState;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferAvailabilities;
import com.vallera.podifi.android.sdk.model.OfferAvailability;
import com.vallera.podifi.android.sdk.model.OfferStatus;
import com.vallera.podifi.android.sdk.model.OpeningHour;
import com.vallera.podifi.android.sdk.model.OpeningHours;
import com.vallera.podifi.android.sdk.model.Rating;
import com.vallera.podifi.android.sdk.model.RewardTier;
import com.vallera.podifi.android.sdk.model.RewardTierType;
import com.vallera.podifi.android.sdk.model.Site;
import com.vallera.podifi.android.sdk.model.SiteGroup;
import com.vallera.podifi.android.sdk.model.Tag;
import com.vallera.podifi.android.sdk.model.TermsAndConditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility functions which operate on domain model objects.
 *
 */
public class ModelUtils {

    /**
     * Log tag shared by every nested bundler, so debug and error output from all of them appears
     * under the simple name of the outer class.
     */
    private static final String TAG = ModelUtils.class.getSimpleName();

    /**
     * Returns null for a null offer. Otherwise the Bundle holds the offer's own fields plus nested
     * Bundles for its site, tags, blackouts, terms and availabilities, laid out so that asOffer
     * can read them back.
     */
    public static Bundle asBundle(Offer offer) {
        return new OfferBundler(offer).getBundle();
    }

    /**
     * The returned Offer stays backed by the given Bundle: most of its getters read that Bundle on
     * every call, so later changes to the Bundle show through them. A null Bundle gives a null
     * Offer.
     */
    public static Offer asOffer(Bundle bundle) {
        return new OfferBundler(bundle).getOffer();
    }

    /**
     * Produces the layout that asSite and the site reader in other bundlers expect, or null for a
     * null site.
     */
    public static Bundle asBundle(Site site) {
        return new SiteBundler(site).getBundle();
    }

    /**
     * Most getters of the returned Site read the Bundle lazily, and nested address and opening
     * hours are rebuilt on each call.
     */
    public static Site asSite(Bundle bundle) {
        return new SiteBundler(bundle).getSite();
    }

    /**
     * Expects the two-string layout written by asBundle(Tag); a null Bundle yields a null Tag.
     */
    public static Tag asTag(Bundle bundle) {
        return new TagBundler(bundle).getTag();
    }

    /**
     * Writes the display site and at most one wrapped object, each as its own nested Bundle, so
     * the reader can choose the matching bundler from which key is present.
     */
    public static Bundle asBundle(PodifiResourceDisplayable disp) {
        return new PodifiResourceDisplayableBundler(disp).getBundle();
    }

    /**
     * Stores only the tag's name and key; a null tag gives a null Bundle.
     */
    public static Bundle asBundle(Tag tag) {
        return new TagBundler(tag).getBundle();
    }

    /**
     * Unlike the other readers, the displayable is rebuilt eagerly when the bundler is
     * constructed, including its nested site or offer wrapper.
     */
    public static PodifiResourceDisplayable asPodifiResourceDisplayable(Bundle bundle) {
        return new PodifiResourceDisplayableBundler(bundle).getDisplayble();
    }

    /**
     * An offer with no end date never counts as expired. Otherwise it is expired once now is past
     * the end: an end one second ago gives true, and an end equal to the current instant gives
     * false because Date.before is strict.
     */
    public static boolean isExpired(Offer offer) {
        return (offer.getEnd() != null) && offer.getEnd().before(new Date());
    }

    /**
     * Bundles a displayable wrapper. The display site goes under one fixed key and the wrapped
     * object under a key that names its kind, so no separate type field is needed to pick the
     * bundler when reading.
     */
    private static class PodifiResourceDisplayableBundler {
        private final Bundle bundle;
        private final PodifiResourceDisplayable displayble;

        /**
         * The four object keys below are mutually exclusive: the writer puts at most one of them,
         * and the reader tests them in the same site, offer, scheme, balance order.
         */
        private static final String KEY_DISPLAY_SITE = "prdb.displaySite";
        private static final String KEY_DISPLAY_OBJ_OFFER = "prdb.offer";
        private static final String KEY_DISPLAY_OBJ_SITE = "prdb.site";
        private static final String KEY_DISPLAY_OBJ_SCHEME = "prdb.scheme";
        private static final String KEY_DISPLAY_OBJ_SCHEME_BALANCE = "prdb.schemeBalance";

        public PodifiResourceDisplayableBundler(PodifiResourceDisplayable displayable) {
            this.displayble = displayable;
            if (this.displayble != null) {
                bundle = new Bundle();
                // The display site key is written even when the site is null: SiteBundler(null)
                // yields a null Bundle, so the key exists with a null value, and the reader then
                // gets a null display site back.
                bundle.putBundle(KEY_DISPLAY_SITE, new SiteBundler(displayable.getDisplaySite()).getBundle());
                // Only one object key is written, chosen in the order site, offer, loyalty scheme,
                // loyalty scheme balance. Any other kind writes no object key.
                if (displayable.isSite()) {
                    // The cast depends on getObject matching the kind reported by isSite; the
                    // offer and scheme branches below rely on their own checks in the same way.
                    bundle.putBundle(KEY_DISPLAY_OBJ_SITE, new SiteBundler((Site)displayable.getObject()).getBundle());
                } else if (displayable.isOffer()) {
                    bundle.putBundle(KEY_DISPLAY_OBJ_OFFER, new OfferBundler((Offer)displayable.getObject()).getBundle());
                } else if (displayable.isLoyaltyScheme()) {
                    bundle.putBundle(KEY_DISPLAY_OBJ_SCHEME,
                                     new LoyaltySchemeBundler((LoyaltyScheme)displayable.getObject()).getBundle());
                } else if (displayable.getObject() instanceof LoyaltySchemeBalance) {
                    // The balance case is picked by an instanceof test on the wrapped object
                    // itself rather than by a flag on the displayable.
                    bundle.putBundle(KEY_DISPLAY_OBJ_SCHEME_BALANCE,
                                     new LoyaltySchemeBalanceBundler((LoyaltySchemeBalance)displayable.getObject())
                                             .getBundle());
                }
            } else {
                // A null displayable leaves both fields null, so getBundle returns null.
                bundle = null;
            }
        }

        /**
         * Reverses the other constructor. The display site and the single wrapped object are
         * decoded here first, then combined into one displayable.
         */
        public PodifiResourceDisplayableBundler(Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                // Debug log of the incoming Bundle, which shows which object key arrived.
                Log.d(TAG, "Displayable bundler bundle:" + bundle);
                // Stays null when none of the four object keys is present, so newInstance then
                // receives null.
                Object obj = null;
                com.vallera.podifi.android.sdk.model.Site displaySite = null;

                // containsKey is true even when a null display site was written; getBundle then
                // returns null, SiteBundler gives a null site, and displaySite stays null.
                if (this.bundle.containsKey(KEY_DISPLAY_SITE)) {
                    displaySite = new SiteBundler(this.bundle.getBundle(KEY_DISPLAY_SITE)).getSite();
                }
                // Same precedence as the writer, so a Bundle from the other constructor matches at
                // most one branch here.
                if (this.bundle.containsKey(KEY_DISPLAY_OBJ_SITE)) {
                    obj = new SiteBundler(this.bundle.getBundle(KEY_DISPLAY_OBJ_SITE)).getSite();
                } else if (this.bundle.containsKey(KEY_DISPLAY_OBJ_OFFER)) {
                    obj = new OfferBundler(this.bundle.getBundle(KEY_DISPLAY_OBJ_OFFER)).getOffer();
                } else if (this.bundle.containsKey(KEY_DISPLAY_OBJ_SCHEME)) {
                    obj = new LoyaltySchemeBundler(this.bundle.getBundle(KEY_DISPLAY_OBJ_SCHEME)).getScheme();
                } else if (this.bundle.containsKey(KEY_DISPLAY_OBJ_SCHEME_BALANCE)) {
                    obj = new LoyaltySchemeBalanceBundler(this.bundle.getBundle(KEY_DISPLAY_OBJ_SCHEME_BALANCE))
                                    .getBalance();
                }
                // The object is wrapped first and the display site is added as a second step only
                // when one was recovered; a missing or null display site leaves the
                // single-argument instance as the result.
                PodifiResourceDisplayable disp = PodifiResourceDisplayable.newInstance(obj);
                if (displaySite != null) {
                    disp = PodifiResourceDisplayable.newInstance(disp, displaySite);
                }
                displayble = disp;
            } else {
                displayble = null;
            }
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        public PodifiResourceDisplayable getDisplayble() {
            return this.displayble;
        }

    }

    /**
     * Transfers one stamp slot of a loyalty balance: its collected flag, the int from getStamp,
     * its stamp image URL and its site as a nested Bundle.
     */
    private static class LoyaltySchemeBalanceStampCollectionBundler {
        private final Bundle bundle;
        private final LoyaltySchemeBalanceStampCollection collection;

        private static final String KEY_STAMP_IMAGE_URL = "lsc.stampImageUrl";
        private static final String KEY_SITE = "lsc.site";
        private static final String KEY_STAMP = "lsc.stamp";
        private static final String KEY_COLLECTED = "lsc.collected";

        public LoyaltySchemeBalanceStampCollectionBundler(LoyaltySchemeBalanceStampCollection collection) {
            this.collection = collection;
            if (this.collection != null) {
                bundle = new Bundle();
                bundle.putBoolean(KEY_COLLECTED, collection.isCollected());
                bundle.putString(KEY_STAMP_IMAGE_URL, collection.getStampImageUrl());
                bundle.putInt(KEY_STAMP, collection.getStamp());
                // A null site produces a null nested Bundle under the key, which reads back as a
                // null site through SiteBundler.
                bundle.putBundle(KEY_SITE, new SiteBundler(collection.getSite()).getBundle());
            } else {
                this.bundle = null;
            }
        }

        /**
         * The anonymous collection reads every field from the captured Bundle on each call;
         * getSite builds a new Site wrapper each time, so two calls return distinct objects over
         * the same nested Bundle.
         */
        public LoyaltySchemeBalanceStampCollectionBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.collection = new LoyaltySchemeBalanceStampCollection() {
                    @Override
                    public boolean isCollected() {
                        // Missing keys read as defaults, false here and 0 in getStamp, so a Bundle
                        // that lacks them looks the same as one that stored those values.
                        return bundle.getBoolean(KEY_COLLECTED);
                    }

                    @Override
                    public String getStampImageUrl() {
                        return bundle.getString(KEY_STAMP_IMAGE_URL);
                    }

                    @Override
                    public int getStamp() {
                        return bundle.getInt(KEY_STAMP);
                    }

                    @Override
                    public Site getSite() {
                        return new SiteBundler(bundle.getBundle(KEY_SITE)).getSite();
                    }
                };
            } else {
                this.collection = null;
            }
        }

        public LoyaltySchemeBalanceStampCollection getCollection() {
            return this.collection;
        }

        public Bundle getBundle() {
            return this.bundle;
        }
    }

    /**
     * Transfers a loyalty balance: its transaction ID, its points total and an ordered list of
     * stamp collections stored under numbered keys.
     */
    private static class LoyaltySchemeBalanceBundler {
        private final Bundle bundle;
        private final LoyaltySchemeBalance balance;

        private static final String KEY_TRANSACTION_ID = "lb.transactionId";
        /**
         * Used as a prefix with a zero-based index appended, giving lb.collection0, lb.collection1
         * and so on. No count is stored, so the list length comes from the first missing index.
         */
        private static final String KEY_COLLECTION = "lb.collection";
        private static final String KEY_POINTS_TOTAL = "lb.pointsTotal";
        private static final String KEY_SCHEME = "lb.scheme";

        public LoyaltySchemeBalanceBundler(LoyaltySchemeBalance balance) {
            this.balance = balance;
            if (this.balance != null) {
                this.bundle = new Bundle();
                this.bundle.putString(KEY_TRANSACTION_ID, balance.getTransactionId());

                // counter gives each element its own key and keeps the order; a list of three
                // collections writes indices 0, 1 and 2.
                int counter = 0;
                // A null list writes no numbered keys, so it reads back as an empty list rather
                // than null.
                if (balance.getStampCollection() != null) {
                    for (LoyaltySchemeBalanceStampCollection collection : balance.getStampCollection()) {
                        // A null element gives a null Bundle but its key is still written, so the
                        // reader finds the index, keeps counting and adds a null collection at the
                        // same position.
                        this.bundle.putBundle(KEY_COLLECTION + counter,
                                              new LoyaltySchemeBalanceStampCollectionBundler(collection).getBundle());
                        counter++;
                    }
                }
                // getPointsTotal returns a primitive int, so there is no null case to handle; a
                // Bundle without this key reads back 0.
                this.bundle.putInt(KEY_POINTS_TOTAL, balance.getPointsTotal());
            } else {
                this.bundle = null;
            }
        }

        /**
         * Stamp collections are decoded once here and the same list is returned on every
         * getStampCollection call, while the transaction ID and points are read from the Bundle on
         * demand.
         */
        public LoyaltySchemeBalanceBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                Log.d(TAG, "Scheme balance init bundle is:" + bundle);
                List<LoyaltySchemeBalanceStampCollection> cList = new ArrayList<>();
                // The scan stops at the first missing index: with keys 0, 1 and 3 present, only
                // two collections are read and index 3 is never reached.
                for (int i = 0; this.bundle.containsKey(KEY_COLLECTION + i); i++) {
                    Bundle collBundle = this.bundle.getBundle(KEY_COLLECTION + i);
                    LoyaltySchemeBalanceStampCollectionBundler stc = new LoyaltySchemeBalanceStampCollectionBundler(
                                                                         collBundle);
                    cList.add(stc.getCollection());
                }

                // cList is effectively final, which lets the anonymous class capture it without
                // copying.
                this.balance = new LoyaltySchemeBalance() {
                    @Override
                    public String getTransactionId() {
                        return bundle.getString(KEY_TRANSACTION_ID);
                    }

                    @Override
                    public List<LoyaltySchemeBalanceStampCollection> getStampCollection() {
                        // Returns the constructor's list itself, so a caller that modifies it
                        // changes what later calls see.
                        return cList;
                    }

                    @Override
                    public int getPointsTotal() {
                        return bundle.getInt(KEY_POINTS_TOTAL);
                    }
                };
            } else {
                this.balance = null;
            }
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        public LoyaltySchemeBalance getBalance() {
            return this.balance;
        }
    }

    /**
     * Transfers a reward tier's point value and type. The type enum is stored as its constant name
     * and parsed back on each getType call.
     */
    public static class RewardTierBundler {
        /**
         * Both fields are public as well as exposed through getters; each is final and set once by
         * whichever constructor ran.
         */
        public final Bundle bundle;
        public final RewardTier rewardTier;

        private static final String KEY_POINT_VALUE = "rwt.pointValue";
        private static final String KEY_TYPE = "rwt.type";

        public RewardTierBundler(RewardTier rewardTier) {
            this.rewardTier = rewardTier;
            if (rewardTier != null) {
                this.bundle = new Bundle();
                this.bundle.putInt(KEY_POINT_VALUE, rewardTier.getPointValue());
                // A null type is stored as a null string; the reader's valueOf then fails on it,
                // so the tier reads back with a null type.
                this.bundle.putString(KEY_TYPE, rewardTier.getType() != null ?
                                      rewardTier.getType().name() : null);
            } else {
                this.bundle = null;
            }
        }

        /**
         * The anonymous tier keeps no state of its own: both getters read the captured Bundle on
         * every call.
         */
        public RewardTierBundler(Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.rewardTier = new RewardTier() {
                    @Override
                    public RewardTierType getType() {
                        RewardTierType rtt = null;
                        String rts = bundle.getString(KEY_TYPE);
                        // Enum.valueOf throws NullPointerException for a null name and
                        // IllegalArgumentException for a name with no matching constant. Both are
                        // caught and logged and null is returned; because nothing is cached, the
                        // error is logged again on every call.
                        try {
                            rtt = RewardTierType.valueOf(rts);
                        } catch (Exception exp) {
                            Log.e(TAG, "Could not unbundle reward tier type", exp);
                        }
                        return rtt;
                    }

                    @Override
                    public int getPointValue() {
                        // Yields 0 when the key is absent, the same as a tier stored with a point
                        // value of 0.
                        return bundle.getInt(KEY_POINT_VALUE);
                    }
                };
            } else {
                this.rewardTier = null;
            }
        }

        public RewardTier getRewardTier() {
            return this.rewardTier;
        }

        public Bundle getBundle() {
            return bundle;
        }
    }

    /**
     * Transfers a site group, which carries only its key string.
     */
    public static class SiteGroupBundler {

        private final Bundle bundle;
        private final SiteGroup siteGroup;

        private static final String KEY_SITE_GROUP_KEY = "sg.key";

        public SiteGroupBundler(SiteGroup siteGroup) {
            this.siteGroup = siteGroup;
            if (this.siteGroup != null) {
                bundle = new Bundle();
                bundle.putString(KEY_SITE_GROUP_KEY, siteGroup.getSiteGroupKey());
            } else {
                bundle = null;
            }
        }

        /**
         * The anonymous group reads its key from the captured Bundle on each call; a missing key
         * gives null.
         */
        public SiteGroupBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.siteGroup = new SiteGroup() {
                    @Override
                    public String getSiteGroupKey() {
                        return bundle.getString(KEY_SITE_GROUP_KEY);
                    }
                };
            } else {
                this.siteGroup = null;
            }
        }

        public SiteGroup getSiteGroup() {
            return this.siteGroup;
        }

        public Bundle getBundle() {
            return this.bundle;
        }
    }


    /**
     * Transfers a loyalty scheme with its nested terms, site, tags, site groups, reward tiers and
     * optional balance. Enums are stored by name, the state change time as epoch milliseconds and
     * the location as a Parcelable.
     */
    public static class LoyaltySchemeBundler {
        private final Bundle bundle;
        private final LoyaltyScheme scheme;

        private static final String KEY_TERMS_AND_CONDITIONS = "ls.termsAndConditions";
        /**
         * KEY_TAG, KEY_SITE_GROUP and KEY_REWARDTITER are prefixes that take a zero-based index
         * suffix, such as ls.tag0, ls.siteGroup0 and ls.rewardTier0; the others are plain keys.
         */
        private static final String KEY_TAG = "ls.tag";
        private static final String KEY_STATE_CHANGED_ON = "ls.stateChangedOn";
        private static final String KEY_SCHEME_STATE = "ls.schemeState";
        private static final String KEY_STAMP_IMAGE_URL = "ls.stampImageUrl";
        private static final String KEY_SITE_GROUP = "ls.siteGroup";
        private static final String KEY_SITE = "ls.site";
        private static final String KEY_REWARDTITER = "ls.rewardTier";
        private static final String KEY_NAME = "ls.name";
        private static final String KEY_LOYALTY_SCHEME_KEY = "ls.loyaltySchemeKey";
        private static final String KEY_LOCATION = "ls.location";
        private static final String KEY_DESCRIPTION = "ls.description";
        private static final String KEY_COLLECTION_TYPE = "ls.collectionType";
        private static final String KEY_CLOSED_MESSAGE = "ls.closedMessage";
        private static final String KEY_CARD_IMAGE_URL = "ls.cardImageUrl";
        private static final String KEY_ACCOUNT_NAME = "ls.accountName";
        private static final String KEY_LOYALTY_POINTS = "ls.loyaltyPoints";

        public LoyaltySchemeBundler(LoyaltyScheme scheme) {
            this.scheme = scheme;
            if (this.scheme != null) {
                this.bundle = new Bundle();
                // Terms are always written, with a null nested Bundle when the scheme has none,
                // which reads back as null terms.
                this.bundle.putBundle(KEY_TERMS_AND_CONDITIONS, new TermsAndConditionsBundler(scheme
                                                                                              .getTermsAndConditions
                                                                                              ()).getBundle());
                // counter is reset to 0 before each list, so the indices for every prefix start at
                // 0 and the reader's scan for that prefix finds them.
                int counter = 0;
                if (scheme.getTags() != null) {
                    for (Tag tag : scheme.getTags()) {
                        this.bundle.putBundle(KEY_TAG + counter, new TagBundler(tag).getBundle());
                        counter++;
                    }
                }

                // Only a non-null date is written, and the reader uses the key's presence to
                // return null otherwise. A date 1500 ms after the epoch is stored as 1500L and
                // read back as new Date(1500).
                if (scheme.getStateChangedOn() != null) {
                    this.bundle.putLong(KEY_STATE_CHANGED_ON, scheme.getStateChangedOn().getTime());
                }
                // The state is stored as its enum name or as null; the reader turns null back into
                // a null state after logging the valueOf failure.
                String state = null;
                if (scheme.getState() != null) {
                    state = scheme.getState().name();
                }
                this.bundle.putString(KEY_SCHEME_STATE, state);
                this.bundle.putString(KEY_STAMP_IMAGE_URL, scheme.getStampImageUrl());

                counter = 0;
                if (scheme.getSiteGroups() != null) {
                    for (SiteGroup sg : scheme.getSiteGroups()) {
                        this.bundle.putBundle(KEY_SITE_GROUP + counter, new SiteGroupBundler(sg).getBundle());
                        counter++;
                    }
                }
                // The site is always written; a null site leaves a null nested Bundle, which reads
                // back as a null site.
                this.bundle.putBundle(KEY_SITE, new SiteBundler(scheme.getSite()).getBundle());

                counter = 0;
                if (scheme.getRewardTiers() != null) {
                    for (RewardTier rt : scheme.getRewardTiers()) {
                        this.bundle.putBundle(KEY_REWARDTITER + counter, new RewardTierBundler(rt).getBundle());
                        counter++;
                    }
                }

                this.bundle.putString(KEY_NAME, scheme.getName());
                this.bundle.putString(KEY_LOYALTY_SCHEME_KEY, scheme.getLoyaltySchemeKey());
                // Location is put directly as a Parcelable; a null location is stored as a null
                // value and reads back as null.
                this.bundle.putParcelable(KEY_LOCATION, scheme.getLocation());
                this.bundle.putString(KEY_DESCRIPTION, scheme.getDescription());
                // Stored by constant name so the reader can parse it with valueOf; null stays null
                // after the logged failure on reading.
                this.bundle.putString(
                    KEY_COLLECTION_TYPE,
                    scheme.getCollectionType() != null ?
                    scheme.getCollectionType().name() : null);
                this.bundle.putString(KEY_CLOSED_MESSAGE, scheme.getClosedMessage());
                this.bundle.putString(KEY_CARD_IMAGE_URL, scheme.getCardImageUrl());
                this.bundle.putString(KEY_ACCOUNT_NAME, scheme.getAccountName());

                // The balance key is written only when points exist, so the reader can use
                // containsKey to return null otherwise.
                if (scheme.getLoyaltyPoints() != null) {
                    this.bundle.putBundle(KEY_LOYALTY_POINTS,
                                          new LoyaltySchemeBalanceBundler(scheme.getLoyaltyPoints()).getBundle());
                }
            } else {
                this.bundle = null;
            }
        }

        /**
         * Tags, site groups and reward tiers are decoded once into lists here; everything else,
         * including terms, site and balance, is rebuilt from the Bundle on each getter call.
         */
        public LoyaltySchemeBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                List<Tag> tagsList = new ArrayList<>();
                // Same zero-based scan as the writer: a scheme bundled with two tags has ls.tag0
                // and ls.tag1, and the loop ends when ls.tag2 is not found.
                for (int i = 0; bundle.containsKey(KEY_TAG + i); i++) {
                    Bundle tagBundle = bundle.getBundle(KEY_TAG + i);
                    TagBundler tagBundler = new TagBundler(tagBundle);
                    tagsList.add(tagBundler.getTag());
                }

                final List<SiteGroup> siteGroupsList = new ArrayList<>();
                // Site groups are scanned the same way under their own prefix; a null group stored
                // at an index becomes a null entry at that position.
                for (int i = 0; bundle.containsKey(KEY_SITE_GROUP + i); i++) {
                    Bundle sgBundle = bundle.getBundle(KEY_SITE_GROUP + i);
                    SiteGroupBundler sgb = new SiteGroupBundler(sgBundle);
                    siteGroupsList.add(sgb.getSiteGroup());
                }

                final List<RewardTier> rtList = new ArrayList<>();
                // Reward tiers are scanned the same way; each element is a wrapper that parses its
                // type lazily.
                for (int i = 0; bundle.containsKey(KEY_REWARDTITER + i); i++) {
                    Bundle rtBundle = bundle.getBundle(KEY_REWARDTITER + i);
                    RewardTierBundler rtb = new RewardTierBundler(rtBundle);
                    rtList.add(rtb.getRewardTier());
                }

                this.scheme = new LoyaltyScheme() {
                    @Override
                    public TermsAndConditions getTermsAndConditions() {
                        // A new terms wrapper is built on each call; a null nested Bundle gives
                        // null terms.
                        return new TermsAndConditionsBundler(bundle.getBundle(KEY_TERMS_AND_CONDITIONS))
                                .getTermsAndConditions();
                    }

                    @Override
                    public List<Tag> getTags() {
                        return tagsList;
                    }

                    @Override
                    public Date getStateChangedOn() {
                        // Returns null when no time was stored, otherwise a new Date built from
                        // the stored milliseconds on every call.
                        return bundle.containsKey(KEY_STATE_CHANGED_ON) ?
                               new Date(bundle.getLong(KEY_STATE_CHANGED_ON)) : null;
                    }

                    @Override
                    public LoyaltySchemeState getState() {
                        LoyaltySchemeState state = null;
                        String stateName = bundle.getString(KEY_SCHEME_STATE);
                        // valueOf throws for a null or unknown name; the exception is caught and
                        // logged, and null is returned.
                        try {
                            state = LoyaltySchemeState.valueOf(stateName);
                        } catch (Exception exp) {
                            Log.e(TAG, "Exception when creating loyalty state", exp);
                        }

                        return state;
                    }

                    @Override
                    public String getStampImageUrl() {
                        return bundle.getString(KEY_STAMP_IMAGE_URL);
                    }

                    @Override
                    public List<? extends SiteGroup> getSiteGroups() {
                        return siteGroupsList;
                    }

                    @Override
                    public Site getSite() {
                        // A new Site wrapper on each call over the nested Bundle, or null when the
                        // scheme had no site.
                        return new SiteBundler(bundle.getBundle(KEY_SITE)).getSite();
                    }

                    @Override
                    public List<? extends RewardTier> getRewardTiers() {
                        return rtList;
                    }

                    @Override
                    public String getName() {
                        return bundle.getString(KEY_NAME);
                    }

                    @Override
                    public String getLoyaltySchemeKey() {
                        return bundle.getString(KEY_LOYALTY_SCHEME_KEY);
                    }

                    @Override
                    public Location getLocation() {
                        // Returns null when the key is absent or a null location was stored.
                        return bundle.getParcelable(KEY_LOCATION);
                    }

                    @Override
                    public String getDescription() {
                        return bundle.getString(KEY_DESCRIPTION);
                    }

                    @Override
                    public LoyaltySchemeCollectionType getCollectionType() {
                        LoyaltySchemeCollectionType ct = null;
                        String cts = bundle.getString(KEY_COLLECTION_TYPE);
                        // Same handling as getState: a null or unknown name is logged and gives a
                        // null collection type.
                        try {
                            ct = LoyaltySchemeCollectionType.valueOf(cts);
                        } catch (Exception exp) {
                            Log.e(TAG, "Could not unbundle collection type", exp);
                        }
                        return ct;
                    }

                    @Override
                    public String getClosedMessage() {
                        return bundle.getString(KEY_CLOSED_MESSAGE);
                    }

                    @Override
                    public String getCardImageUrl() {
                        return bundle.getString(KEY_CARD_IMAGE_URL);
                    }

                    @Override
                    public String getAccountName() {
                        return bundle.getString(KEY_ACCOUNT_NAME);
                    }

                    @Override
                    public LoyaltySchemeBalance getLoyaltyPoints() {
                        // A new balance wrapper on each call; an absent key gives null rather than
                        // an empty balance.
                        LoyaltySchemeBalance balance = null;
                        if (bundle.containsKey(KEY_LOYALTY_POINTS)) {
                            balance = new LoyaltySchemeBalanceBundler(
                                bundle.getBundle(KEY_LOYALTY_POINTS)).getBalance();
                        }
                        return balance;
                    }

                };
            } else {
                this.scheme = null;
            }
        }

        public Bundle getBundle() {
            return bundle;
        }

        public LoyaltyScheme getScheme() {
            return scheme;
        }
    }

    /**
     * Helper class to handle transport of OfferAvailability objects in Bundles.
     *
     */
    private static class OfferAvailabilityBundler {
        private final Bundle bundle;
        private final OfferAvailability offerAvailability;

        private static final String KEY_ENDTIME = "oa.endtime";
        private static final String KEY_DAY = "oa.key";
        private static final String KEY_STARTTIME = "oa.starttime";

        /**
         * Each slot is stored as three strings, start time, end time and day, copied as they are
         * with no parsing.
         */
        public OfferAvailabilityBundler(OfferAvailability offerAvailability) {
            this.offerAvailability = offerAvailability;
            if (this.offerAvailability != null) {
                this.bundle = new Bundle();
                this.bundle.putString(KEY_STARTTIME, offerAvailability.getStartTime());
                this.bundle.putString(KEY_ENDTIME, offerAvailability.getEndTime());
                this.bundle.putString(KEY_DAY, offerAvailability.getDay());
            } else {
                this.bundle = null;
            }
        }

        /**
         * Every getter of the anonymous availability reads the captured Bundle on demand; absent
         * keys give null.
         */
        public OfferAvailabilityBundler(final Bundle bundle) {
            this.bundle = bundle;
            Log.d(TAG, "Tag bundler bundle :" + bundle);
            if (this.bundle != null) {
                Log.d(TAG, "Tag bundler bundle creating new tag");
                this.offerAvailability = new OfferAvailability() {

                    @Override
                    public String getStartTime() {
                        return bundle.getString(KEY_STARTTIME);
                    }

                    @Override
                    public String getEndTime() {
                        return bundle.getString(KEY_ENDTIME);
                    }

                    @Override
                    public String getDay() {
                        return bundle.getString(KEY_DAY);
                    }
                };
            } else {
                this.offerAvailability = null;
            }
            Log.d(TAG, "Tag bundler DONE");
        }

        public OfferAvailability getOfferAvailability() {
            return this.offerAvailability;
        }

        public Bundle getBundle() {
            return this.bundle;
        }
    }

    /**
     * Helper class to handle transport of OfferAvailabilities objects in Bundles.
     *
     */
    public static class OfferAvailabilitiesBundler {
        private final Bundle bundle;
        private final OfferAvailabilities offerAvailabilities;

        /**
         * Keys for the seven day lists, each holding an ArrayList of per-slot Bundles. They live
         * in their own nested Bundle inside the offer, so sharing the o. prefix with the offer's
         * keys causes no clash.
         */
        private static final String KEY_MON = "o.mon";
        private static final String KEY_TUE = "o.tue";
        private static final String KEY_WED = "o.wed";
        private static final String KEY_THU = "o.thu";
        private static final String KEY_FRI = "o.fri";
        private static final String KEY_SAT = "o.sat";
        private static final String KEY_SUN = "o.sun";

        public OfferAvailabilitiesBundler(OfferAvailabilities offerAvailabilities) {
            this.offerAvailabilities = offerAvailabilities;
            if (this.offerAvailabilities != null) {
                this.bundle = new Bundle();
                // All seven days are always written, and each day's list keeps the order of its
                // source list.
                this.bundle.putParcelableArrayList(KEY_MON, getBundleList(offerAvailabilities.getMonday()));
                this.bundle.putParcelableArrayList(KEY_TUE, getBundleList(offerAvailabilities.getTuesday()));
                this.bundle.putParcelableArrayList(KEY_WED, getBundleList(offerAvailabilities.getWednesday()));
                this.bundle.putParcelableArrayList(KEY_THU, getBundleList(offerAvailabilities.getThursday()));
                this.bundle.putParcelableArrayList(KEY_FRI, getBundleList(offerAvailabilities.getFriday()));
                this.bundle.putParcelableArrayList(KEY_SAT, getBundleList(offerAvailabilities.getSaturday()));
                this.bundle.putParcelableArrayList(KEY_SUN, getBundleList(offerAvailabilities.getSunday()));
            } else {
                this.bundle = null;
            }

        }

        /**
         * Converts one day's slots into Bundles in list order; an empty day gives an empty list.
         */
        private ArrayList<Bundle> getBundleList(List<OfferAvailability> offerAvailabilities) {
            ArrayList<Bundle> availabilityBundlerList = new ArrayList<>();
            for (OfferAvailability of : offerAvailabilities) {
                availabilityBundlerList.add(new OfferAvailabilityBundler(of).getBundle());
            }
            return availabilityBundlerList;
        }

        /**
         * Reverses getBundleList: each element is cast to Bundle and wrapped, so the returned list
         * has the stored order.
         */
        private List<OfferAvailability> getAvailabilityList(ArrayList<Parcelable> bundleList) {
            List<OfferAvailability> availabilityList = new ArrayList<>();
            for (Parcelable p : bundleList) {
                availabilityList.add(new OfferAvailabilityBundler((Bundle)p).getOfferAvailability());
            }
            return availabilityList;
        }

        /**
         * Day lists are decoded again on every getter call, giving new lists and new wrappers each
         * time, unlike the tag lists that are decoded once.
         */
        public OfferAvailabilitiesBundler(final Bundle bundle) {
            this.bundle = bundle;
            Log.d(TAG, "Offeravailabilities bundler bundle :" + bundle);
            if (this.bundle != null) {
                Log.d(TAG, "Offeravailabilities bundler bundle creating new tag");
                this.offerAvailabilities = new OfferAvailabilities() {

                    @Override
                    public List<OfferAvailability> getWednesday() {
                        return getAvailabilityList(bundle.getParcelableArrayList(KEY_WED));

                    }

                    @Override
                    public List<OfferAvailability> getTuesday() {
                        return getAvailabilityList(bundle.getParcelableArrayList(KEY_TUE));
                    }

                    @Override
                    public List<OfferAvailability> getThursday() {
                        return getAvailabilityList(bundle.getParcelableArrayList(KEY_THU));
                    }

                    @Override
                    public List<OfferAvailability> getSunday() {
                        return getAvailabilityList(bundle.getParcelableArrayList(KEY_SUN));
                    }

                    @Override
                    public List<OfferAvailability> getSaturday() {
                        return getAvailabilityList(bundle.getParcelableArrayList(KEY_SAT));
                    }

                    @Override
                    public List<OfferAvailability> getMonday() {
                        return getAvailabilityList(bundle.getParcelableArrayList(KEY_MON));
                    }

                    @Override
                    public List<OfferAvailability> getFriday() {
                        return getAvailabilityList(bundle.getParcelableArrayList(KEY_FRI));
                    }
                };
            } else {
                this.offerAvailabilities = null;
            }
            Log.d(TAG, "Offeravailabilities bundler DONE");
        }

        public OfferAvailabilities getOfferAvailabilities() {
            return this.offerAvailabilities;
        }

        public Bundle getBundle() {
            return this.bundle;
        }
    }


    /**
     * Helper class to handle transport of Tag objects in Bundles.
     *
     */
    private static final class TagBundler {
        /**
         * A tag is stored as two strings, its name and its tag key.
         */
        private final Bundle bundle;
        private final Tag tag;

        private static final String KEY_NAME = "t.name";
        private static final String KEY_KEY = "t.key";

        public TagBundler(Tag tag) {
            this.tag = tag;
            if (this.tag != null) {
                this.bundle = new Bundle();

                this.bundle.putString(KEY_NAME, tag.getName());
                this.bundle.putString(KEY_KEY, tag.getTagKey());
            } else {
                this.bundle = null;
            }
        }

        /**
         * The anonymous tag reads name and key from the captured Bundle on each call; absent keys
         * give null.
         */
        public TagBundler(final Bundle bundle) {
            this.bundle = bundle;
            Log.d(TAG, "Tag bundler bundle :" + bundle);
            if (this.bundle != null) {
                Log.d(TAG, "Tag bundler bundle creating new tag");
                this.tag = new Tag() {

                    @Override
                    public String getName() {
                        return bundle.getString(KEY_NAME);
                    }

                    @Override
                    public String getTagKey() {
                        return bundle.getString(KEY_KEY);
                    }
                };
            } else {
                this.tag = null;
            }
            Log.d(TAG, "Tag bundler DONE");
        }

        public Tag getTag() {
            return this.tag;
        }

        public Bundle getBundle() {
            return this.bundle;
        }
    }

    /**
     * Helper class to handle transport of OpeningHour objects in Bundles.
     *
     */
    private static class OpeningHourBundler {
        private final Bundle bundle;
        private final OpeningHour openingHour;
        /**
         * The key strings differ from the getter names: the end time goes under d.close and the
         * start time under d.open.
         */
        private static final String KEY_END = "d.close";
        private static final String KEY_START = "d.open";
        private static final String KEY_DAY = "d.day";

        public OpeningHourBundler(OpeningHour openingHour) {
            this.openingHour = openingHour;
            // All three values are strings copied without parsing; null values are stored as null.
            if (this.openingHour != null) {
                this.bundle = new Bundle();
                this.bundle.putString(KEY_START, this.openingHour.getStartTime());
                this.bundle.putString(KEY_END, this.openingHour.getEndTime());
                this.bundle.putString(KEY_DAY, this.openingHour.getDay());
            } else {
                this.bundle = null;
            }
        }

        /**
         * Getters read the captured Bundle on each call, so a missing key gives null.
         */
        public OpeningHourBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.openingHour = new OpeningHour() {
                    @Override
                    public String getStartTime() {
                        return bundle.getString(KEY_START);
                    }

                    @Override
                    public String getDay() {
                        return bundle.getString(KEY_DAY);
                    }

                    @Override
                    public String getEndTime() {
                        return bundle.getString(KEY_END);
                    }
                };
            } else {
                this.openingHour = null;
            }
        }

        public OpeningHour getOpeningHour() {
            return this.openingHour;
        }

        public Bundle getBundle() {
            return this.bundle;
        }
    }

    /**
     * Helper class to handle transport of OpeningHours objects in Bundles.
     *
     */
    private static class OpeningHoursBundler {
        /**
         * Eight lists are stored, one per weekday plus bank holidays, each as an ArrayList of
         * single-hour Bundles.
         */
        private final Bundle bundle;
        private final OpeningHours openingHours;
        private static final String KEY_BANK = "ot.ban";
        private static final String KEY_FRI = "ot.fri";
        private static final String KEY_MON = "ot.mon";
        private static final String KEY_SAT = "ot.sat";
        private static final String KEY_SUN = "ot.sun";
        private static final String KEY_THU = "ot.thu";
        private static final String KEY_TUE = "ot.tue";
        private static final String KEY_WED = "ot.wed";

        public OpeningHoursBundler(OpeningHours ohs) {
            this.openingHours = ohs;
            if (this.openingHours != null) {
                this.bundle = new Bundle();
                // A null day list is written as a null value through getHourBundleList, and
                // getBundles later turns it into an empty list: a null getMonday writes ot.mon as
                // null, and the reader returns an empty list.
                this.bundle.putParcelableArrayList(KEY_MON, getHourBundleList(ohs.getMonday()));
                this.bundle.putParcelableArrayList(KEY_TUE, getHourBundleList(ohs.getTuesday()));
                this.bundle.putParcelableArrayList(KEY_WED, getHourBundleList(ohs.getWednesday()));
                this.bundle.putParcelableArrayList(KEY_THU, getHourBundleList(ohs.getThursday()));
                this.bundle.putParcelableArrayList(KEY_FRI, getHourBundleList(ohs.getFriday()));
                this.bundle.putParcelableArrayList(KEY_SAT, getHourBundleList(ohs.getSaturday()));
                this.bundle.putParcelableArrayList(KEY_SUN, getHourBundleList(ohs.getSunday()));
                this.bundle.putParcelableArrayList(KEY_BANK, getHourBundleList(ohs.getBankHolidays()));
            } else {
                this.bundle = null;
            }
        }

        /**
         * Every getter delegates to getBundles, which rebuilds that day's list from the captured
         * Bundle on each call.
         */
        public OpeningHoursBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.openingHours = new OpeningHours() {
                    @Override
                    public List<OpeningHour> getWednesday() {
                        return getBundles(KEY_WED);
                    }

                    @Override
                    public List<OpeningHour> getTuesday() {
                        return getBundles(KEY_TUE);
                    }

                    @Override
                    public List<OpeningHour> getThursday() {
                        return getBundles(KEY_THU);
                    }

                    @Override
                    public List<OpeningHour> getSunday() {
                        return getBundles(KEY_SUN);
                    }

                    @Override
                    public List<OpeningHour> getSaturday() {
                        return getBundles(KEY_SAT);
                    }

                    @Override
                    public List<OpeningHour> getMonday() {
                        return getBundles(KEY_MON);
                    }

                    @Override
                    public List<OpeningHour> getFriday() {
                        return getBundles(KEY_FRI);
                    }

                    @Override
                    public List<OpeningHour> getBankHolidays() {
                        return getBundles(KEY_BANK);
                    }
                };
            } else {
                this.openingHours = null;
            }
        }

        /**
         * Static because it needs no instance state; it returns null rather than an empty list for
         * a null input.
         */
        private static ArrayList<Bundle> getHourBundleList(List<? extends OpeningHour> openingHours) {
            ArrayList<Bundle> bundleList = null;
            if (openingHours != null) {
                bundleList = new ArrayList<>();
                for (OpeningHour oh : openingHours) {
                    bundleList.add(new OpeningHourBundler(oh).getBundle());
                }
            }
            return bundleList;
        }

        /**
         * Reads the instance's bundle field, which is non-null whenever the anonymous OpeningHours
         * exists; a missing or null list yields an empty list, never null.
         */
        private List<OpeningHour> getBundles(String key) {
            List<Bundle> bundledHours = bundle.getParcelableArrayList(key);
            List<OpeningHour> ohl = new ArrayList<>();
            if (bundledHours != null) {
                for (Bundle b : bundledHours) {
                    OpeningHour oh = new OpeningHourBundler(b).getOpeningHour();
                    ohl.add(oh);
                }
            }
            return ohl;
        }

        public OpeningHours getOpeningHours() {
            return this.openingHours;
        }

        public Bundle getBundle() {
            return this.bundle;
        }
    }

    /**
     * Helper class to handle transport of Address objects in Bundles.
     *
     */
    private static class AddressBundler {
        private final Bundle bundle;
        private final Address address;

        /**
         * Lines, city and post code are strings; latitude and longitude are primitive doubles, so
         * a Bundle without them reads back 0.0 for both.
         */
        private static final String KEY_ADD1 = "a.l1";
        private static final String KEY_ADD2 = "a.l2";
        private static final String KEY_CITY = "a.city";
        private static final String KEY_LAT = "a.lat";
        private static final String KEY_LON = "a.lon";
        private static final String KEY_POSTCODE = "a.postCode";

        /**
         * The anonymous address reads every field from the captured Bundle on each call.
         */
        public AddressBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.address = new Address() {
                    @Override
                    public String getAddressLineOne() {
                        return bundle.getString(KEY_ADD1);
                    }

                    @Override
                    public String getAddressLineTwo() {
                        return bundle.getString(KEY_ADD2);
                    }

                    @Override
                    public String getCity() {
                        return bundle.getString(KEY_CITY);
                    }

                    @Override
                    public double getLatitude() {
                        return bundle.getDouble(KEY_LAT);
                    }

                    @Override
                    public double getLongitude() {
                        return bundle.getDouble(KEY_LON);
                    }

                    @Override
                    public String getPostCode() {
                        return bundle.getString(KEY_POSTCODE);
                    }
                };
            } else {
                this.address = null;
            }
        }

        /**
         * Stores all six fields; null strings are stored as null values and read back as null.
         */
        public AddressBundler(Address address) {
            this.address = address;
            if (this.address != null) {
                this.bundle = new Bundle();
                this.bundle.putString(KEY_ADD1, address.getAddressLineOne());
                this.bundle.putString(KEY_ADD2, address.getAddressLineTwo());
                this.bundle.putString(KEY_CITY, address.getCity());
                this.bundle.putDouble(KEY_LAT, address.getLatitude());
                this.bundle.putDouble(KEY_LON, address.getLongitude());
                this.bundle.putString(KEY_POSTCODE, address.getPostCode());
            } else {
                this.bundle = null;
            }
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        public Address getAddress() {
            return this.address;
        }
    }

    /**
     * Helper class to handle transport of Site objects in Bundles.
     *
     */
    private static class SiteBundler {
        /**
         * These fields are not final, unlike in the other bundlers, but each constructor still
         * assigns both once.
         */
        private Bundle bundle;
        private Site site;

        private static final String KEY_ACCOUNT = "s.accountkey";
        private static final String KEY_ADDRESS = "s.address";
        private static final String KEY_CONTACTNAME = "s.contactname";
        private static final String KEY_DESCRIPTION = "s.desc";
        private static final String KEY_EMAIL = "s.email";
        private static final String KEY_IMAGEURL = "s.imageurl";
        private static final String KEY_LOCATION = "s.location";
        private static final String KEY_NAME = "s.name";
        private static final String KEY_OPENINGHOURS = "s.ohours";
        private static final String KEY_SITEGROUP = "s.sg";
        private static final String KEY_TELEPHONE = "s.tel";
        private static final String KEY_OPENINGDETAILS = "s.openingdetails";
        private static final String KEY_SITEKEY = "s.sitekey";
        private static final String KEY_PODS = "s.pods";

        public SiteBundler(final Site site) {
            this.site = site;
            if (this.site != null) {
                this.bundle = new Bundle();
                // Address and opening hours are stored as nested Bundles, each null when the site
                // has none.
                this.bundle.putBundle(KEY_ADDRESS, new AddressBundler(this.site.getAddress()).getBundle());
                this.bundle.putString(KEY_DESCRIPTION, this.site.getDescription());
                this.bundle.putString(KEY_IMAGEURL, this.site.getImageUrl());
                this.bundle.putString(KEY_NAME, this.site.getName());
                this.bundle.putBundle(KEY_OPENINGHOURS, new OpeningHoursBundler(this.site.getOpeningHours()).getBundle());
                // Site group keys are copied into an ArrayList because putStringArrayList takes
                // that type; a null list writes nothing and reads back as an empty list.
                if (site.getSiteGroupKeys() != null) {
                    this.bundle.putStringArrayList(KEY_SITEGROUP, new ArrayList<>(site.getSiteGroupKeys()));
                }
                this.bundle.putString(KEY_TELEPHONE, this.site.getContactPhone());
                this.bundle.putString(KEY_ACCOUNT, this.site.getAccountKey());
                this.bundle.putString(KEY_EMAIL, this.site.getContactEmail());
                this.bundle.putString(KEY_CONTACTNAME, this.site.getContactName());
                this.bundle.putString(KEY_OPENINGDETAILS, this.site.getOpeningDetails());
                this.bundle.putString(KEY_SITEKEY, this.site.getSiteKey());
                // Location is stored as a Parcelable, null when absent.
                this.bundle.putParcelable(KEY_LOCATION, this.site.getLocation());
                // Pods follow the same rule as site group keys: copied into an ArrayList, omitted
                // when null, read back as an empty list.
                if (this.site.getPods() != null) {
                    this.bundle.putStringArrayList(KEY_PODS, new ArrayList<>(this.site.getPods()));
                }
            } else {
                this.bundle = null;
            }
        }

        /**
         * The anonymous site reads scalars from the captured Bundle on each call and rebuilds
         * nested objects each time.
         */
        public SiteBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.site = new Site() {
                    @Override
                    public Address getAddress() {
                        // A new Address wrapper on each call; null when the site was bundled
                        // without an address.
                        return new AddressBundler(bundle.getBundle(KEY_ADDRESS)).getAddress();
                    }

                    @Override
                    public String getDescription() {
                        return bundle.getString(KEY_DESCRIPTION);
                    }

                    @Override
                    public String getImageUrl() {
                        return bundle.getString(KEY_IMAGEURL);
                    }

                    @Override
                    public String getName() {
                        return bundle.getString(KEY_NAME);
                    }

                    @Override
                    public OpeningHours getOpeningHours() {
                        // A new OpeningHours wrapper on each call, whose day getters in turn
                        // decode their lists afresh.
                        return new OpeningHoursBundler(bundle.getBundle(KEY_OPENINGHOURS)).getOpeningHours();
                    }

                    @Override
                    public List<String> getSiteGroupKeys() {
                        // containsKey decides between the stored ArrayList and an immutable empty
                        // list, so a list that was never written comes back empty rather than
                        // null.
                        return bundle.containsKey(KEY_SITEGROUP) ?
                               bundle.getStringArrayList(KEY_SITEGROUP) : Collections.<String>emptyList();
                    }

                    @Override
                    public String getContactPhone() {
                        return bundle.getString(KEY_TELEPHONE);
                    }

                    @Override
                    public String getAccountKey() {
                        return bundle.getString(KEY_ACCOUNT);
                    }

                    @Override
                    public String getContactEmail() {
                        return bundle.getString(KEY_EMAIL);
                    }

                    @Override
                    public String getContactName() {
                        return bundle.getString(KEY_CONTACTNAME);
                    }

                    @Override
                    public String getOpeningDetails() {
                        return bundle.getString(KEY_OPENINGDETAILS);
                    }

                    @Override
                    public String getSiteKey() {
                        return bundle.getString(KEY_SITEKEY);
                    }

                    @Override
                    public Location getLocation() {
                        return bundle.getParcelable(KEY_LOCATION);
                    }

                    @Override
                    public List<String> getPods() {
                        return bundle.containsKey(KEY_PODS) ?
                               bundle.getStringArrayList(KEY_PODS) : Collections.<String>emptyList();
                    }
                };
            } else {
                this.site = null;
            }
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        public Site getSite() {
            return this.site;
        }

    }

    /**
     * Helper class to handle transport of TermsAndConditions objects in Bundles.
     *
     */
    private static class TermsAndConditionsBundler {
        private final TermsAndConditions termsAndConditions;
        private final Bundle bundle;

        /**
         * KEY_TC holds the terms key; all four values are plain strings.
         */
        private static final String KEY_ACCOUNT = "tc.account";
        private static final String KEY_DETAILS = "tc.details";
        private static final String KEY_NAME = "tc.name";
        private static final String KEY_TC = "tc.tc";

        /**
         * Getters read the captured Bundle on each call; absent keys give null.
         */
        public TermsAndConditionsBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.termsAndConditions = new TermsAndConditions() {
                    @Override
                    public String getTermsAndConditionsKey() {
                        return bundle.getString(KEY_TC);
                    }

                    @Override
                    public String getName() {
                        return bundle.getString(KEY_NAME);
                    }

                    @Override
                    public String getDetails() {
                        return bundle.getString(KEY_DETAILS);
                    }

                    @Override
                    public String getAccountKey() {
                        return bundle.getString(KEY_ACCOUNT);
                    }
                };
            } else {
                this.termsAndConditions = null;
            }
        }

        /**
         * A null terms object gives a null Bundle, which the offer and scheme writers store as a
         * null nested value.
         */
        public TermsAndConditionsBundler(TermsAndConditions tc) {
            this.termsAndConditions = tc;
            if (this.termsAndConditions != null) {
                this.bundle = new Bundle();
                this.bundle.putString(KEY_TC, tc.getTermsAndConditionsKey());
                this.bundle.putString(KEY_NAME, tc.getName());
                this.bundle.putString(KEY_DETAILS, tc.getDetails());
                this.bundle.putString(KEY_ACCOUNT, tc.getAccountKey());
            } else {
                this.bundle = null;
            }
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        public TermsAndConditions getTermsAndConditions() {
            return this.termsAndConditions;
        }
    }

    /**
     * Helper class to handle transport of Blackout objects in Bundles.
     *
     */
    private static class BlackoutBundler {
        private final Blackout blackout;
        private final Bundle bundle;
        /**
         * key holds the map key the blackout had in its offer. It is stored inside the blackout's
         * own Bundle so the map can be rebuilt from numbered entries.
         */
        private final String key;

        private final static String KEY_DAY = "b.day";
        private final static String KEY_END = "b.end";
        private final static String KEY_START = "b.start";
        private final static String KEY_KEY = "b.key";

        /**
         * The map key is read once here, while day and times are read lazily by the anonymous
         * blackout.
         */
        public BlackoutBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                this.key = this.bundle.getString(KEY_KEY);
                this.blackout = new Blackout() {
                    @Override
                    public String getDay() {
                        return bundle.getString(KEY_DAY);
                    }

                    @Override
                    public String getEndTime() {
                        return bundle.getString(KEY_END);
                    }

                    @Override
                    public String getStartTime() {
                        return bundle.getString(KEY_START);
                    }
                };
            } else {
                this.blackout = null;
                this.key = null;
            }
        }

        /**
         * A null blackout gives a null Bundle, so its key is not kept; reading that entry back
         * gives a null key and a null blackout.
         */
        public BlackoutBundler(String key, Blackout blackout) {
            this.blackout = blackout;
            this.key = key;
            if (this.blackout != null) {
                this.bundle = new Bundle();
                this.bundle.putString(KEY_KEY, this.key);
                this.bundle.putString(KEY_DAY, this.blackout.getDay());
                this.bundle.putString(KEY_START, this.blackout.getStartTime());
                this.bundle.putString(KEY_END, this.blackout.getEndTime());
            } else {
                this.bundle = null;
            }
        }

        public String getKey() {
            return this.key;
        }

        public Bundle getBundle() {
            return this.bundle;
        }

        public Blackout getBlackout() {
            return this.blackout;
        }
    }

    /**
     * Helper class to handle transport
     * of Offer objects in Bundles.
     *
     */
    private static class OfferBundler {
        /**
         * Transfers an offer. Scalars go straight into the Bundle, dates as epoch milliseconds,
         * enums by name, and blackouts and tags under numbered keys; site, terms and
         * availabilities become nested Bundles.
         */
        private final Offer offer;
        private final Bundle bundle;
        private static final String KEY_AMOUNT = "o.amount";
        private static final String KEY_BLACKOUTS = "o.blackouts";
        private static final String KEY_SITE = "o.site";
        private static final String KEY_TAG = "o.tag";
        private static final String KEY_LOCATION = "o.location";
        private static final String KEY_AVAILABILITIES = "o.availabilities";
        private static final String KEY_CODE = "o.code";
        private static final String KEY_REWARDOFFER = "o.rewardOffer";
        private static final String KEY_PUBLISHEDON = "o.publishedOn";

        private static final String KEY_CREATED = "o.created";
        private static final String KEY_DESCRIPTION = "o.description";
        private static final String KEY_END = "o.end";
        private static final String KEY_IMAGEURL = "o.imageUrl";
        private static final String KEY_NAME = "o.name";
        private static final String KEY_OFFERKEY = "o.offerKey";
        private static final String KEY_OFFERRATING = "o.offerRating";
        private static final String KEY_SITEGROUPS = "o.siteGroups";
        private static final String KEY_START = "o.start";
        private static final String KEY_STATUS = "o.status";
        private static final String KEY_TERMSANDCONDITIONS = "o.terms";
        private static final String KEY_TIMEZONE = "o.timezone";
        private static final String KEY_TRANSACTIONID = "o.transactionId";
        private static final String KEY_ISMULTIPLE = "o.isMultiple";
        private static final String KEY_ISWITHDRAWN = "o.isWithdrawn";

        public OfferBundler(Offer of) {
            this.offer = of;
            if (this.offer != null) {
                this.bundle = new Bundle();
                // Amount is written only when non-null, so the reader can restore null: 2.5 is
                // stored and read back as 2.5, while a null amount leaves the key out.
                if (of.getAmount() != null) {
                    this.bundle.putDouble(KEY_AMOUNT, offer.getAmount());
                }

                // Blackout entries are numbered in the map's iteration order. Entries under map
                // keys A and B become o.blackouts0 and o.blackouts1, each holding its own key in
                // b.key.
                int counter = 0;
                for (Map.Entry<String, ? extends Blackout> entry : offer.getBlackouts().entrySet()) {
                    String key = entry.getKey();
                    Blackout blackout = entry.getValue();
                    BlackoutBundler bundler = new BlackoutBundler(key, blackout);
                    this.bundle.putBundle(KEY_BLACKOUTS + counter, bundler.getBundle());
                    counter++;
                }

                counter = 0;
                // Tags are numbered from 0 like the other lists; a null tags list writes no keys
                // and reads back as an empty list.
                if (offer.getTags() != null) {
                    for (Tag tag : offer.getTags()) {
                        this.bundle.putBundle(KEY_TAG + counter, new TagBundler(tag).getBundle());
                        counter++;
                    }
                }

                // The site key is always written; a null site leaves a null nested Bundle, which
                // reads back as a null site.
                this.bundle.putBundle(KEY_SITE, new SiteBundler(offer.getSite()).getBundle());
                this.bundle.putString(KEY_DESCRIPTION, offer.getDescription());
                // Dates are stored only when present; the reader restores null from the missing
                // key.
                if (offer.getEnd() != null) {
                    this.bundle.putLong(KEY_END, offer.getEnd().getTime());
                }

                if (offer.getCreatedOn() != null) {
                    this.bundle.putLong(KEY_CREATED, offer.getCreatedOn().getTime());
                }
                this.bundle.putString(KEY_IMAGEURL, offer.getImageUri());
                this.bundle.putString(KEY_NAME, offer.getName());
                this.bundle.putString(KEY_OFFERKEY, offer.getOfferKey());
                // The rating is stored as its enum name, or null when there is none.
                String rating = null;
                if (offer.getOfferRating() != null) {
                    rating = offer.getOfferRating().name();
                }
                this.bundle.putString(KEY_OFFERRATING, rating);
                //make sure that siteGroups is an ArrayList
                this.bundle.putStringArrayList(KEY_SITEGROUPS, new ArrayList<>(offer.getSiteGroups()));
                // Start is handled like end: epoch milliseconds, omitted when null.
                if (offer.getStart() != null) {
                    this.bundle.putLong(KEY_START, offer.getStart().getTime());
                }
                // Status is stored as its enum name or null; the reader parses only non-null
                // names.
                this.bundle.putString(KEY_STATUS, offer.getStatus() != null ? offer.getStatus().name() : null);
                this.bundle.putBundle(KEY_TERMSANDCONDITIONS, new TermsAndConditionsBundler(offer.getTermsAndConditions())
                                          .getBundle());
                this.bundle.putString(KEY_TIMEZONE, offer.getTimeZone());
                this.bundle.putString(KEY_TRANSACTIONID, offer.getTransactionId());
                // Booleans are always written; a missing key would also read back as false.
                this.bundle.putBoolean(KEY_ISMULTIPLE, offer.isMultiple());
                this.bundle.putBoolean(KEY_ISWITHDRAWN, offer.isWithdrawn());
                this.bundle.putParcelable(KEY_LOCATION, offer.getLocation());
                // Availabilities become a nested Bundle with one list per weekday, or null when
                // the offer has none.
                this.bundle.putBundle(KEY_AVAILABILITIES,
                                      new OfferAvailabilitiesBundler(offer.getAvailability()).getBundle());
                this.bundle.putString(KEY_CODE, offer.getCode());
                this.bundle.putBoolean(KEY_REWARDOFFER, offer.isRewardOffer());

                // The published date follows the same rule as the other dates, with presence of
                // the key standing for non-null.
                if(offer.getPublishedOn() != null) {
                    this.bundle.putLong(KEY_PUBLISHEDON, offer.getPublishedOn().getTime());
                }

            } else {
                this.bundle = null;
            }
        }

        /**
         * Blackouts and tags are decoded once here into a HashMap and a list; all other getters
         * read the Bundle on each call.
         */
        public OfferBundler(final Bundle bundle) {
            this.bundle = bundle;
            if (this.bundle != null) {
                final Map<String, Blackout> blackoutMap = new HashMap<>();
                // Scans o.blackouts0, o.blackouts1 and so on until the first gap; the source map's
                // iteration order is not kept because the result is a HashMap.
                for (int i = 0; this.bundle.containsKey(KEY_BLACKOUTS + i); i++) {
                    Bundle blackoutBundle = this.bundle.getBundle(KEY_BLACKOUTS + i);
                    BlackoutBundler bundler = new BlackoutBundler(blackoutBundle);
                    // Each entry's stored key becomes the map key. A null blackout comes back as a
                    // null key mapped to null, so several such entries collapse into one.
                    blackoutMap.put(bundler.getKey(), bundler.getBlackout());
                }

                final List<Tag> tagsList = new ArrayList<>();
                for (int i = 0; this.bundle.containsKey(KEY_TAG + i); i++) {
                    Bundle tagBundle = this.bundle.getBundle(KEY_TAG + i);
                    TagBundler tagBundler = new TagBundler(tagBundle);
                    tagsList.add(tagBundler.getTag());
                }
                this.offer = new Offer() {

                    @Override
                    public Double getAmount() {
                        // Returns null when the key is absent; otherwise the stored double is
                        // boxed into a Double.
                        return bundle.containsKey(KEY_AMOUNT) ? bundle.getDouble(KEY_AMOUNT) : null;
                    }

                    @Override
                    public Map<String, Blackout> getBlackouts() {
                        return blackoutMap;
                    }

                    @Override
                    public String getDescription() {
                        return bundle.getString(KEY_DESCRIPTION);
                    }

                    @Override
                    public Date getEnd() {
                        // Returns a new Date from the stored milliseconds on each call, or null
                        // when no end was written.
                        return bundle.containsKey(KEY_END) ? new Date(bundle.getLong(KEY_END)) : null;
                    }

                    @Override
                    public Date getCreatedOn() {
                        return bundle.containsKey(KEY_CREATED) ? new Date(bundle.getLong(KEY_CREATED)) : null;
                    }

                    @Override
                    public String getImageUri() {
                        return bundle.getString(KEY_IMAGEURL);
                    }

                    @Override
                    public String getName() {
                        return bundle.getString(KEY_NAME);
                    }

                    @Override
                    public String getOfferKey() {
                        return bundle.getString(KEY_OFFERKEY);
                    }

                    @Override
                    public Rating getOfferRating() {
                        // Only a non-null name is parsed; a name with no matching Rating constant
                        // makes valueOf throw IllegalArgumentException, which is not caught here.
                        String ratingStr = bundle.getString(KEY_OFFERRATING);
                        Rating rating = null;
                        if (ratingStr != null) {
                            rating = Rating.valueOf(ratingStr);
                        }
                        return rating;
                    }

                    @Override
                    public List<String> getSiteGroups() {
                        // Returns the stored ArrayList itself, or null if the key is absent.
                        return bundle.getStringArrayList(KEY_SITEGROUPS);
                    }

                    @Override
                    public Date getStart() {
                        return bundle.containsKey(KEY_START) ? new Date(bundle.getLong(KEY_START)) : null;
                    }

                    @Override
                    public OfferStatus getStatus() {
                        String status = bundle.getString(KEY_STATUS);
                        // A null status name gives null; an unknown name makes valueOf throw, as
                        // with the rating.
                        return status != null ? OfferStatus.valueOf(status) : null;
                    }

                    @Override
                    public TermsAndConditions getTermsAndConditions() {
                        // A new terms wrapper on each call, null when the offer was bundled
                        // without terms.
                        return new TermsAndConditionsBundler(bundle.getBundle(KEY_TERMSANDCONDITIONS)).getTermsAndConditions();
                    }

                    @Override
                    public String getTimeZone() {
                        return bundle.getString(KEY_TIMEZONE);
                    }

                    @Override
                    public String getTransactionId() {
                        return bundle.getString(KEY_TRANSACTIONID);
                    }

                    @Override
                    public boolean isMultiple() {
                        // Absent boolean keys read as false.
                        return bundle.getBoolean(KEY_ISMULTIPLE);
                    }

                    @Override
                    public boolean isWithdrawn() {
                        return bundle.getBoolean(KEY_ISWITHDRAWN);
                    }

                    @Override
                    public Site getSite() {
                        // A new Site wrapper on each call over the nested Bundle.
                        return new SiteBundler(bundle.getBundle(KEY_SITE)).getSite();
                    }

                    @Override
                    public List<Tag> getTags() {
                        // Returns the list decoded in the constructor, the same instance on every
                        // call.
                        return tagsList;
                    }

                    @Override
                    public Location getLocation() {
                        return bundle.getParcelable(KEY_LOCATION);
                    }

                    @Override
                    public OfferAvailabilities getAvailability() {
                        // A new availabilities wrapper on each call, whose day getters decode
                        // their lists afresh.
                        return new OfferAvailabilitiesBundler(bundle.getBundle(KEY_AVAILABILITIES)).getOfferAvailabilities();
                    }

                    @Override
                    public String getCode() {
                        return bundle.getString(KEY_CODE);
                    }

                    @Override
                    public boolean isRewardOffer() {
                        return bundle.getBoolean(KEY_REWARDOFFER);
                    }

                    @Override
                    public Date getPublishedOn() {
                        // Returns null when no published time was stored, otherwise a new Date
                        // from the stored milliseconds.
                        return bundle.containsKey(KEY_PUBLISHEDON) ? new Date(bundle.getLong(KEY_PUBLISHEDON)) : null;
                    }

                };
            } else {
                this.offer = null;
            }
        }

        public Offer getOffer() {
            return this.offer;
        }

        public Bundle getBundle() {
            return this.bundle;
        }
    }

}
