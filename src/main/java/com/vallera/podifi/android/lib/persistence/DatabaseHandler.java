package com.vallera.podifi.android.lib.persistence;

import com.vallera.podifi.android.lib.persistence.impl.CachingDatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.ETagAwareCollection;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.core.HeroImageResource;
import com.vallera.podifi.android.lib.resource.core.SiteResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltyEventResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.lib.resource.incentifi.StoreResource;
import com.vallera.podifi.android.lib.resource.incentifi.TagResource;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.util.List;

/**
 * API for the service layer implementation regarding database operations.
 * 
 */
public interface DatabaseHandler {
	
	/**
	 * @return true if the database is being updated locally (e.g. offers being fetched, stored).
	 */
	boolean isLoading();
	
	/**
	 * @param loadingListener set a new loading listener.
	 */
	void setLoadingListener(CachingDatabaseHandler.LoadingListener loadingListener);

	/**
	 * @return a provider of the stored offers, leaving out those having one of the given statuses.
	 */
	OfferProvider
        getOfferProvider(final OfferStatus... hiddenStatuses);

	/**
	 * Returns true if the offer was removed.
	 */
	boolean remove(OfferPrivate offer);

	/**
	 * @param offer the offer to update/store.
	 * @return true if the offer was updated/stored.
	 */
	boolean update(OfferPrivate offer);

	/**
	 * Tags, stores, loyalty schemes, hero images and sites each pair a setter taking an
	 * ETagAwareCollection with a getter for its ETag, so a later fetch can send the stored ETag.
	 */
	List<TagResource> getTags();

	boolean setTags(ETagAwareCollection<TagResource> tagCollection);

	String getTagsEtag();

	List<StoreResource> getStores();

	boolean setStores(ETagAwareCollection<StoreResource> storeCollection);

	String getStoresEtag();

	/**
	 * Holds a consumer device kept apart from the persisted consumer until it is confirmed.
	 */
	boolean setTempConsumerDevice(DeviceResource consumerDevice);

	DeviceResource getTempConsumerDevice();

	/**
	 * Returns true if all stored data was cleared.
	 */
	boolean clearAll();

	String getOfferDeliveriesEtag();

    /**
     * @param offerCollection the collection to update the database with, consisting of <code>OfferPrivate</code> instances.
     * @return true if this collection was persisted.
     */
    boolean update(ETagAwareCollection<OfferPrivate> offerCollection);

	List<LoyaltySchemeResource> getLoyaltySchemes();

	boolean setLoyaltySchemes(ETagAwareCollection<LoyaltySchemeResource> loyaltySchemeResources);

	LoyaltySchemeBalanceResource getLoyaltySchemeBalance(String schemeId);

	String getLoyaltySchemesEtag();

    /**
     * @return true if at least one offer is available/active to the consumer.
     */
    boolean hasLocalOffers();

  /**
   * @return the persisted hero images.
   */
  List<HeroImageResource> getHeroImages();

  /**
   * @param resourceCollection a new hero image collection to persist.
   * @return true if the collection was persisted, otherwise false.
   */
  boolean setHeroImages(ETagAwareCollection<HeroImageResource> resourceCollection);

  boolean setSites(ETagAwareCollection<SiteResource> resourceCollection);

  List<SiteResource> getSites();

  String getHeroImagesEtag();

  String getSitesEtag();

  List<LoyaltyEventResource> getLoyaltyEvents();

  boolean update(LoyaltyEventResource loyaltyEventResource);

  /**
   * @param loyaltyEventResource loyalty event to remove.
   * @return true if the loyalty event was removed.
   */
  boolean remove(LoyaltyEventResource loyaltyEventResource);

  /**
   * Clears only the consumer record, unlike clearAll.
   */
  boolean clearConsumer();

  /**
   * Millisecond timestamp of the most recent stored loyalty event for the given scheme, usable as a
   * lower bound when fetching newer events.
   */
  long getLastLoyaltyEventTimestamp(LoyaltyScheme loyaltyScheme);

	boolean setConsumer(Consumer consumer);

	ConsumerResource getConsumer();

	/**
	 * Overloads of update select by argument type; a null argument without a cast will not compile
	 * as the call is ambiguous.
	 */
	boolean update(LoyaltySchemeBalanceResource loyaltySchemeBalanceResource);

	List<LoyaltySchemeBalanceResource> getLoyaltySchemeBalances();

}
