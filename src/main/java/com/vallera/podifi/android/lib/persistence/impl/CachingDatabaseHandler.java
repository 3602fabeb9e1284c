/*
 * Stores offers, catalog lists, consumer data and loyalty records as serialized byte rows in a
 * key-value SQLite store, each row found by a string key made of a prefix plus an optional id.
 * Offers are also kept in a static in-memory map shared by all instances and guarded by a static
 * lock. The constructor starts a background thread that fills that map from storage, counts down a
 * latch when done and reports to a weakly held listener. Offer writes go to storage first and to
 * the map only after the row is saved. Each list setter saves the whole collection under one key
 * and its ETag under a companion key, and the getters read back the first matching row.
 */
package com.vallera.podifi.android.lib.persistence.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.persistence.OfferProvider;
import com.vallera.podifi.android.lib.platform.comms.ETagAwareCollection;
import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.core.HeroImageResource;
import com.vallera.podifi.android.lib.resource.core.SiteResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltyEventResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.lib.resource.incentifi.StoreResource;
import com.vallera.podifi.android.lib.resource.incentifi.TagResource;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Implements the DatabaseHandler contract; offer reads are served from the shared map, while all
 * other reads go to storage on each call.
 */
public class CachingDatabaseHandler implements DatabaseHandler {
    private static final String TAG = CachingDatabaseHandler.class.getSimpleName();
    /**
     * Offer rows are keyed by this prefix plus the transaction id, for example "offer.42"; the
     * offers ETag row uses "etag." + "offer.".
     */
    private final String OFFER_PREFIX = "offer.";
    /**
     * Used only in front of OFFER_PREFIX, which gives the single offers ETag key "etag.offer.".
     */
    private final String ETAG_PREFIX = "etag.";
    private static final String HEROIMAGES_PREFIX = "heroimages";

    /**
     * Companion key holding the ETag of the hero image list saved under HEROIMAGES_PREFIX.
     */
    private static final String HEROIMAGES_ETAG_PREFIX = "heroimages.etag";

    private static final String STORES_PREFIX = "stores";
    private static final String STORES_ETAG_PREFIX = "stores.etag";
    private static final String SITES_PREFIX = "sites";
    private static final String SITES_ETAG_PREFIX = "sites.etag";
    private static final String TAGS_PREFIX = "tags";
    private static final String TAGS_ETAG_PREFIX = "tags.etag";
    private static final String LOYALTY_SCHEMES_PREFIX = "loyschemes";
    private static final String LOYALTY_SCHEMES_ETAG_PREFIX = "loyschemes.etag";
    private static final String LOYALTY_EVENTS_PREFIX = "loyevents";
    private static final String LOYALTY_BALANCES_PREFIX = "loybalances";
    /**
     * Followed by a loyalty scheme key; the row holds the last successful event time in
     * milliseconds as decimal text.
     */
    private static final String LOYALTY_SCHEME_EVENT_LAST_TIMESTAMP_PREFIX =
        "loyschemelastevent";
    private final String CONSUMER_PREFIX = "user";
    private static final String NEED_SYNC = "needsSync";
    /**
     * Single row holding one serialized device; there is no id suffix, so a new device replaces
     * the previous one.
     */
    private final String TEMPDEVICE_PREFIX = "tempdevice";
    /**
     * Appended to a prefix for lookups whose every returned row is read, such as all offers or all
     * loyalty events.
     */
    private final String WILDCARD = "%";

    /**
     * Static, so every handler instance shares the same offers; keyed by transaction id, and every
     * read or write of it holds the lock.
     */
    private static final Map<String, OfferPrivate> offerCache = new HashMap<>();

    private static final Object lock = new Object();

    /**
     * Deletes rows whose saved content or ETag must be fetched again after a schema change, using
     * the db handle passed in rather than a fresh one. The blocks add up: a database at version 1
     * runs both, one at version 2 runs only the second.
     */
    private final DefaultKeyValueSQLStorage.UpgradeCallback upgradeCallback =
            new DefaultKeyValueSQLStorage.UpgradeCallback() {
                @Override
                public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                                      final int newVersion) {
                    // Dropping the stored ETags makes the matching getters return "" until a new
                    // collection is saved.
                    if (oldVersion < 2) {
                        storage.remove(ETAG_PREFIX + OFFER_PREFIX, db);
                        storage.remove(SITES_ETAG_PREFIX, db);
                        storage.remove(LOYALTY_SCHEMES_ETAG_PREFIX, db);
                    }
                    // Drops the cached lists as well as their ETags, plus the needsSync row, so
                    // none of them are read back in their old form.
                    if (oldVersion < 3) {
                        storage.remove(ETAG_PREFIX + OFFER_PREFIX, db);
                        storage.remove(SITES_ETAG_PREFIX, db);
                        storage.remove(TAGS_ETAG_PREFIX, db);
                        storage.remove(LOYALTY_SCHEMES_ETAG_PREFIX, db);
                        storage.remove(LOYALTY_SCHEMES_PREFIX, db);
                        storage.remove(SITES_PREFIX, db);
                        storage.remove(HEROIMAGES_PREFIX, db);
                        storage.remove(HEROIMAGES_ETAG_PREFIX, db);
                        storage.remove(TAGS_PREFIX, db);
                        storage.remove(NEED_SYNC, db);
                    }

                }
            };

    private final DefaultKeyValueSQLStorage storage;
    /**
     * Starts at 1 and is counted down once by the loader thread, so isLoading is true until the
     * first full pass over the stored offers ends.
     */
    private final CountDownLatch loadingLatch = new CountDownLatch(1);
    /**
     * Held weakly so this handler does not keep a listener alive. The loader thread reads it
     * inside try blocks that ignore any exception, so callbacks are skipped while no listener is
     * set.
     */
    private WeakReference<LoadingListener> loadingListenerRef;

    /**
     * storage must be assigned before loadOffers, since the loader thread reads it straight away.
     */
    public CachingDatabaseHandler(final Context ctx) {
        super();
        storage = new DefaultKeyValueSQLStorage(ctx, upgradeCallback);
        loadOffers();
    }

    /**
     * The sync state name is passed as attrs, but the stored key depends only on the transaction
     * id.
     */
    @Override
    public boolean update(final OfferPrivate offer) {
        return update(offer, offer.getSynchronizationState().name());
    }

    /**
     * A later offer with the same transaction id replaces the earlier map entry.
     */
    private void updateCache(final OfferPrivate offer) {
        synchronized (lock) {
            Log.d(TAG, "Updating cache:" + offer);
            offerCache.put(offer.getTransactionId(), offer);
        }
    }

    private void removeFromCache(final OfferPrivate offer) {
        synchronized (lock) {
            Log.d(TAG, "Updating cache:" + offer);
            offerCache.remove(offer.getTransactionId());
        }
    }

    /**
     * After the first failed offer no further offers are written, because each later step only
     * sets success to false. For A, B and C where B fails, C is not saved, the ETag is not stored
     * and false is returned. The ETag is saved only when every offer succeeded, so the next fetch
     * still uses the old ETag.
     */
    @Override
    public boolean update(final ETagAwareCollection<OfferPrivate> offers) {
        boolean success = true;
        try {
            for (OfferPrivate offer : offers) {
                if (success) {
                    if (update(offer, offer.getSynchronizationState().name())) {
                        success = true;
                    } else {
                        success = false;
                    }
                } else {
                    success = false;
                }
            }
            if (success && offers.getETag() != null) {
                storage.saveOrUpdate(ETAG_PREFIX + OFFER_PREFIX, offers.getETag().getBytes());
            }
            Log.d(TAG, "Updated offers with size:" + offers.size() + " result:" + success);
        } catch (Exception exp) {
            success = false;
        }
        return success;
    }

    /**
     * Anything that throws, including the logging calls that read the offer's start and end,
     * counts as a failure. The map changes only after saveOrUpdate returns, so a failed write
     * leaves the map as it was.
     */
    private boolean update(final OfferPrivate offer,
                           final String attrs) {
        boolean success = true;
        try {
            Log.d(TAG, "Calling storage update, offer:" + offer.getOffer().getName() + " syncState:" +
                offer.getSynchronizationState());
            Log.d(TAG, "Start:" + offer.getOffer().getStart() + " end:" + offer.getOffer().getEnd());
            storage.saveOrUpdate(OFFER_PREFIX + offer.getTransactionId(), ResourceUtils.serialize(offer));
            updateCache(offer);
        } catch (Exception se) {
            Log.e(TAG, "Could not update offer", se);
            success = false;
        }
        return success;
    }

    /**
     * If the storage delete throws, the map entry stays and false is returned.
     */
    @Override
    public boolean remove(final OfferPrivate offer) {
        boolean success = true;
        try {
            Log.d(TAG, "Calling storage remove");
            storage.remove(OFFER_PREFIX + offer.getTransactionId());
            removeFromCache(offer);
        } catch (Exception se) {
            Log.e(TAG, "Could not remove offer", se);
            success = false;
        }
        return success;
    }

    /**
     * Runs on its own thread, so the constructor returns before any offer is loaded. A row that
     * fails to deserialize is logged and skipped with no progress callback. The latch is counted
     * down after the loop however many rows failed.
     */
    private void loadOffers() {
        new Thread() {
            @Override
            public void run() {
                List<byte[]> dataList =
                        storage.find(OFFER_PREFIX + WILDCARD);
                for (byte[] data: dataList) {
                    OfferPrivate offer;
                    try {
                        // Rows are read back as OfferDeliveryResource, whichever OfferPrivate type
                        // was serialized into them.
                        offer = ResourceUtils.deserialize(data,
                                        OfferDeliveryResource.class);
                        Log.d(TAG, "Loaded offer:" + offer.getOffer().getName() + " syncState:" +
                            offer.getSynchronizationState());
                        Log.d(TAG, "Start:" + offer.getOffer().getStart() + " end:" + offer.getOffer().getEnd());
                        updateCache(offer);
                    } catch (Exception exp) {
                        Log.e(TAG, "Could not load offer", exp);
                        continue;
                    }
                    try {
                        LoadingListener loadingListener =
                                loadingListenerRef.get();
                        if (loadingListener != null) {
                            loadingListener.onLoadProgress(offer);
                        }
                    } catch (Exception exp) {
                        // Ignore
                    }
                }
                // Counted down before onLoadComplete, so a listener that calls isLoading from that
                // callback sees false.
                loadingLatch.countDown();
                try {
                    LoadingListener loadingListener =
                            loadingListenerRef.get();
                    if (loadingListener != null) {
                        loadingListener.onLoadComplete();
                    }
                } catch (Exception exp) {
                    // Ignore
                }
            }
        }.start();
    }

    @Override
    public String getOfferDeliveriesEtag() {
        // Returns "" when no offers ETag has been saved yet.
        return loadString(ETAG_PREFIX + OFFER_PREFIX, "");
    }

    @Override
    public String getStoresEtag() {
        return loadString(STORES_ETAG_PREFIX, "");
    }

    @Override
    public String getTagsEtag() {
        return loadString(TAGS_ETAG_PREFIX, "");
    }

    @Override
    public String getSitesEtag() {
        return loadString(SITES_ETAG_PREFIX, "");
    }

    /**
     * The whole tag list is one serialized row, so only the first match is read; with no row an
     * empty list is returned. A deserialization error is not caught here.
     */
    @Override
    public List<TagResource> getTags() {
        List<byte[]> tagsBytes = storage.find(TAGS_PREFIX);
        List<TagResource> tags = new ArrayList<TagResource>();
        if (!tagsBytes.isEmpty()) {
            tags.addAll(ResourceUtils.deserialize(tagsBytes.get(0),
                    new TypeReference<List<TagResource>>() {

                    }));
        }
        return tags;
    }

    /**
     * The collection row is written before its ETag, so a failure while serializing leaves both
     * rows untouched. A null ETag leaves any earlier ETag row as it was.
     */
    @Override
    public boolean setTags(final ETagAwareCollection<TagResource> tags) {
        boolean result = true;
        try {
            byte[] saveData = ResourceUtils.serialize(tags);
            storage.saveOrUpdate(TAGS_PREFIX, saveData);
            if (tags.getETag() != null) {
                storage.saveOrUpdate(TAGS_ETAG_PREFIX, tags.getETag().getBytes());
            }
        } catch (Exception exp) {
            Log.e(TAG, "Could not set tags", exp);
            result = false;
        }
        return result;
    }

    /**
     * getAsList yields one list per stored row; only the first is used, because the whole store
     * list lives in one row.
     */
    @Override
    public List<StoreResource> getStores() {
        List<List<StoreResource>> resList =
                getAsList(STORES_PREFIX, new TypeReference<List<StoreResource>>() {

                });
        List<StoreResource> result = new ArrayList<StoreResource>();
        if (resList != null && !resList.isEmpty()) {
            result.addAll(resList.get(0));
        }
        return result;
    }

    /**
     * Same two-row pattern as setTags: list first, then the ETag only if one is present.
     */
    @Override
    public boolean setStores(final ETagAwareCollection<StoreResource> stores) {
        boolean result = true;
        try {
            byte[] saveData = ResourceUtils.serialize(stores);
            Log.d(TAG, "Updating stores:" + stores.size());
            storage.saveOrUpdate(STORES_PREFIX, saveData);
            if (stores.getETag() != null) {
                Log.d(TAG, "Updating stores etag:" + stores.getETag());
                storage.saveOrUpdate(STORES_ETAG_PREFIX, stores.getETag().getBytes());
            }
        } catch (Exception exp) {
            Log.e(TAG, "Could not set stores", exp);
            result = false;
        }
        return result;
    }

    /**
     * Same single-row read as getStores, for the site list.
     */
    @Override
    public List<SiteResource> getSites() {
        Log.d(TAG, "Getting sites now!");
        List<List<SiteResource>> resList =
                getAsList(SITES_PREFIX, new TypeReference<List<SiteResource>>() {

                });
        List<SiteResource> result = new ArrayList<SiteResource>();
        if (resList != null && !resList.isEmpty()) {
            result.addAll(resList.get(0));
        }
        return result;
    }

    /**
     * Same two-row pattern as setTags, for sites.
     */
    @Override
    public boolean setSites(final ETagAwareCollection<SiteResource> sites) {
        boolean result = true;
        try {
            byte[] saveData = ResourceUtils.serialize(sites);
            Log.d(TAG, "Updating sites:" + sites.size());
            storage.saveOrUpdate(SITES_PREFIX, saveData);
            if (sites.getETag() != null) {
                Log.d(TAG, "Updating sites etag:" + sites.getETag());
                storage.saveOrUpdate(SITES_ETAG_PREFIX, sites.getETag().getBytes());
            }
        } catch (Exception exp) {
            Log.e(TAG, "Could not set sites", exp);
            result = false;
        }
        return result;
    }

    @Override
    public boolean hasLocalOffers() {
        return cacheHasLocalOffers();
    }

    /**
     * Scans every cached offer under the lock and reports true if at least one is still in the
     * LOCAL sync state.
     */
    private boolean cacheHasLocalOffers() {
        boolean hasOffers = false;
        synchronized (lock) {
            for (Map.Entry<String, OfferPrivate> offerEntry : offerCache.entrySet()) {
                OfferPrivate val = offerEntry.getValue();
                if (val.getSynchronizationState() == SynchronizationState.LOCAL) {
                    hasOffers = true;
                }
            }
        }
        return hasOffers;
    }

    /**
     * Overwrites the single consumer row; any serialization or storage error yields false.
     */
    @Override
    public boolean setConsumer(final Consumer user) {
        boolean success = true;
        try {
            storage.saveOrUpdate(CONSUMER_PREFIX, ResourceUtils.serialize(user));
        } catch (Exception se) {
            Log.e(TAG, "Could not save user", se);
            success = false;
        }
        return success;
    }

    /**
     * Deserialized as ConsumerResource; null when no consumer row exists.
     */
    @Override
    public ConsumerResource getConsumer() {
        List<byte[]> users = storage.find(CONSUMER_PREFIX);
        ConsumerResource user = null;
        if (!users.isEmpty()) {
            user = ResourceUtils.deserialize(users.get(0), ConsumerResource.class);
        }
        return user;
    }

    /**
     * Returns true whatever the outcome of the delete.
     */
    @Override
    public boolean clearConsumer() {
        storage.remove(CONSUMER_PREFIX);
        return true;
    }

    /**
     * Storage and map are cleared while the lock is held, so no updateCache or removeFromCache
     * call can run between the two steps.
     */
    @Override
    public boolean clearAll() {
        Log.d(TAG, "Removing all rows");
        synchronized (lock) {
            // Hack, just removing everything.
            storage.remove(null);
            offerCache.clear();
            return true;
        }
    }

    /**
     * Synchronized on this instance rather than on the static lock; it only reads the latch count.
     */
    @Override
    public synchronized boolean isLoading() {
        return loadingLatch.getCount() > 0;
    }

    /**
     * The provider is built from the shared map while the lock is held. With no statuses a plain
     * provider is returned; otherwise the statuses go to the hiding variant.
     */
    @Override
    public OfferProvider getOfferProvider(final OfferStatus... hiddenStatuses) {
        synchronized (lock) {
            OfferProvider offerProvider;
            if (hiddenStatuses.length == 0) {
                offerProvider = new DetachedOfferProvider(offerCache);
            } else  {
                offerProvider = new HidingDetachedOfferProvider(offerCache, hiddenStatuses);
            }
            return offerProvider;
        }
    }

    /**
     * Decodes the first matching row with the platform default charset. Any exception is logged
     * and defaultValue is returned, which may be null, as getLastLoyaltyEventTimestamp passes.
     */
    @Deprecated
    private String loadString(final String key, final String defaultValue) {
        String result = defaultValue;
        try {
            List<byte[]> res = storage.find(key);
            if (!res.isEmpty()) {
                result = new String(res.get(0));
            }
        } catch (Exception exp) {
            Log.e(TAG, "Exception when fetching for key", exp);
        }
        return result;
    }

    /**
     * Replaces any earlier listener; a listener set after loading has ended gets no further
     * callbacks.
     */
    @Override
    public void setLoadingListener(final LoadingListener loadingListenerIn) {
        loadingListenerRef = new WeakReference<>(loadingListenerIn);
    }

    /**
     * Passing null deletes the temp device row instead of saving one.
     */
    @Override
    public boolean setTempConsumerDevice(final DeviceResource devResource) {
        boolean success = true;
        try {
            if (devResource != null) {
                byte[] data = ResourceUtils.serialize(devResource);
                storage.saveOrUpdate(TEMPDEVICE_PREFIX, data);
            } else {
                storage.remove(TEMPDEVICE_PREFIX);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to set temp device");
            success = false;
        }
        return success;
    }

    /**
     * Returns null both when no row exists and when reading or deserializing it fails.
     */
    @Override
    public DeviceResource getTempConsumerDevice() {
        DeviceResource result = null;
        try {
            List<byte[]> tempdevice = storage.find(TEMPDEVICE_PREFIX);
            if (!tempdevice.isEmpty()) {
                result = ResourceUtils.deserialize(tempdevice.get(0),
                        DeviceResource.class);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to load temp consumer device", e);
        }
        return result;
    }

    /**
     * Both callbacks run on the loader thread, once per loaded offer and then once at the end.
     */
    public interface LoadingListener {
        void onLoadComplete();
        void onLoadProgress(OfferPrivate offer);
    }

    /**
     * Same two-row pattern as setTags, for loyalty schemes.
     */
    @Override
    public boolean setLoyaltySchemes(final ETagAwareCollection<LoyaltySchemeResource> schemes) {
        boolean result = true;
        try {
            byte[] saveData = ResourceUtils.serialize(schemes);
            storage.saveOrUpdate(LOYALTY_SCHEMES_PREFIX, saveData);
            if (schemes.getETag() != null) {
                storage.saveOrUpdate(LOYALTY_SCHEMES_ETAG_PREFIX, schemes.getETag().getBytes());
            }
        } catch (Exception exp) {
            Log.e(TAG, "Could not set loyaltyschemes", exp);
            result = false;
        }
        return result;
    }

    /**
     * One row holds the whole scheme list; only its first match is used.
     */
    @Override
    public List<LoyaltySchemeResource> getLoyaltySchemes() {
        List<List<LoyaltySchemeResource>> schemes =
                getAsList(LOYALTY_SCHEMES_PREFIX, new TypeReference<List<LoyaltySchemeResource>>() {
                });
        List<LoyaltySchemeResource> results = new ArrayList<>();
        if (schemes != null && !schemes.isEmpty()) {
            results.addAll(schemes.get(0));
        }
        return results;
    }

    @Override
    public String getLoyaltySchemesEtag() {
        return loadString(LOYALTY_SCHEMES_ETAG_PREFIX, "");
    }

    /**
     * Returns -1 when no successful event has been stored for the scheme. A stored "1500000000123"
     * gives 1500000000123 ms; text that is not a number makes Long.parseLong throw, and that is
     * not caught here.
     */
    @Override
    public long getLastLoyaltyEventTimestamp(final LoyaltyScheme loyaltyScheme) {
        String lastTimestamp = loadString(LOYALTY_SCHEME_EVENT_LAST_TIMESTAMP_PREFIX +
                loyaltyScheme.getLoyaltySchemeKey(), null);
        return lastTimestamp != null ? Long.parseLong(lastTimestamp) : -1L;
    }

    /**
     * Keyed by the scheme key, so each scheme has one balance row and a newer balance replaces the
     * older.
     */
    @Override
    public boolean update(final LoyaltySchemeBalanceResource loyaltySchemeBalance) {
        boolean success = true;
        try {
            Log.d(TAG, "Saving loyalty scheme balance:" + loyaltySchemeBalance);
            storage.saveOrUpdate(LOYALTY_BALANCES_PREFIX
                    + loyaltySchemeBalance.getLoyaltyScheme().getLoyaltySchemeKey(),
                    ResourceUtils.serialize(loyaltySchemeBalance));
        } catch (Exception se) {
            Log.e(TAG, "Could not save or update loyalty event", se);
            success = false;
        }
        return success;
    }

    @Override
    public boolean update(final LoyaltyEventResource loyaltyEvent) {
        boolean success = true;
        try {
            Log.d(TAG, "Saving loyalty event:" + loyaltyEvent);
            // The event key is "loyevents" followed by the validation time in whole seconds, for
            // example "loyevents1500000000", as the stored event keeps no milliseconds. Two events
            // in the same second share one row, so the later write replaces the earlier one.
            long validatedTime = loyaltyEvent.getValidatedOn().getTime();
            storage.saveOrUpdate(LOYALTY_EVENTS_PREFIX + validatedTime / 1000,
                    ResourceUtils.serialize(loyaltyEvent));
            // Only events with SUCCESS status move the scheme's last timestamp forward; it keeps
            // full milliseconds, so an event validated at 1500000000123 ms stores "1500000000123".
            if (loyaltyEvent.getClientStatus() == LoyaltyEventResource.ClientStatus.SUCCESS) {
                byte[] timeBytes =
                        (validatedTime + "").getBytes();
                try {
                    // Keyed by the event's scheme key, which getLastLoyaltyEventTimestamp rebuilds
                    // from the scheme's own key. A failure here returns false even though the
                    // event row was already saved.
                    storage.saveOrUpdate(LOYALTY_SCHEME_EVENT_LAST_TIMESTAMP_PREFIX
                            + loyaltyEvent.getLoyaltySchemeKey(), timeBytes);
                } catch (Exception ev) {
                    Log.e(TAG, "Failed to save loyakty scheme event last timestamp", ev);
                    success = false;
                }
            }
        } catch (Exception se) {
            Log.e(TAG, "Could not save or update loyalty event", se);
            success = false;
        }
        return success;
    }

    @Override
    public boolean remove(final LoyaltyEventResource loyaltyEvent) {
        boolean success = true;
        try {
            Log.d(TAG, "Calling storage remove for loyalty event:" + loyaltyEvent);
            // The key is rebuilt from the validation time, so this must be the same second the
            // event was saved with.
            storage.remove(LOYALTY_EVENTS_PREFIX + loyaltyEvent.getValidatedOn().getTime() / 1000);
        } catch (Exception se) {
            Log.e(TAG, "Could not remove loyalty event", se);
            success = false;
        }
        return success;
    }

    /**
     * Reads every event row under the prefix, one event per row, in the order storage returns
     * them.
     */
    @Override
    public List<LoyaltyEventResource> getLoyaltyEvents() {
        return getAsList(LOYALTY_EVENTS_PREFIX + WILDCARD, new TypeReference<LoyaltyEventResource>() {

        });
    }

    /**
     * One balance per scheme row, all read back through the wildcard key.
     */
    @Override
    public List<LoyaltySchemeBalanceResource> getLoyaltySchemeBalances() {
        return getAsList(LOYALTY_BALANCES_PREFIX + WILDCARD,
                new TypeReference<LoyaltySchemeBalanceResource>() {

            });
    }

    /**
     * Exact key lookup; returns null when no balance has been stored for that scheme.
     */
    @Override
    public LoyaltySchemeBalanceResource getLoyaltySchemeBalance(final String loyaltySchemeKey) {
        return getAsObject(LOYALTY_BALANCES_PREFIX +
                loyaltySchemeKey, LoyaltySchemeBalanceResource.class);
    }

    /**
     * Deserializes each returned row into one element. An empty list, not null, is returned when
     * nothing matches, and any deserialization error propagates to the caller.
     */
    private <T> List<T> getAsList(final String key, final TypeReference<T> valueType) {
        Log.d(TAG, "Loading as list, looking for:" + key);
        List<byte[]> storedBytes = storage.find(key);
        List<T> resList = new ArrayList<>();
        if (!storedBytes.isEmpty()) {
            for (byte[] data : storedBytes) {
                resList.add(ResourceUtils.deserialize(data, valueType));
            }
        } else {
            Log.d(TAG, "Could not find any entries");
        }
        return resList;
    }

    /**
     * Reads only the first matching row; null when there is none.
     */
    private <T> T getAsObject(final String key, final Class<T> valueType) {
        List<byte[]> storedBytes = storage.find(key);
        T result = null;
        if (!storedBytes.isEmpty()) {
            result = ResourceUtils.deserialize(storedBytes.get(0), valueType);
        }
        return result;
    }

    @Override
    public String getHeroImagesEtag() {
        return loadString(HEROIMAGES_ETAG_PREFIX, "");
    }

    /**
     * Same two-row pattern as setTags, for hero images.
     */
    @Override
    public boolean setHeroImages(final ETagAwareCollection<HeroImageResource> heroImages) {
        boolean result = true;
        try {
            byte[] saveData = ResourceUtils.serialize(heroImages);
            Log.d(TAG, "Updating heroImages:" + heroImages.size());
            storage.saveOrUpdate(HEROIMAGES_PREFIX, saveData);
            if (heroImages.getETag() != null) {
                Log.d(TAG, "Updating heroimages etag:" + heroImages.getETag());
                storage.saveOrUpdate(HEROIMAGES_ETAG_PREFIX, heroImages.getETag().getBytes());
            }
        } catch (Exception exp) {
            Log.e(TAG, "Could not set heroimages", exp);
            result = false;
        }
        return result;
    }

    /**
     * Same single-row read as getStores, for hero images.
     */
    @Override
    public List<HeroImageResource> getHeroImages() {
        List<List<HeroImageResource>> resList =
                getAsList(HEROIMAGES_PREFIX, new TypeReference<List<HeroImageResource>>() {

                });
        List<HeroImageResource> result = new ArrayList<HeroImageResource>();
        if (resList != null && !resList.isEmpty()) {
            result.addAll(resList.get(0));
        }
        return result;
    }
}
