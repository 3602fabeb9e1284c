/*
 * Wraps the platform's REST endpoints (consumer accounts, devices, offers and offer deliveries,
 * tags, stores, sites, hero images, loyalty, search and beacons) in one method per call. Each
 * method joins the credentials' server URL to a path template and builds a PlatformRequestCallback
 * carrying the calling consumer, channel key, request body and eTag as that call needs them. It
 * pairs the callback with a PlatformResponseExtractor for the expected wrapper class, then hands
 * both to PlatformClient.execute, with trailing arguments listed in the order the template's
 * placeholders appear. GET calls go through the two execGet helpers, which send no body. Some
 * methods unwrap the wrapper into a single resource; others return the whole PlatformResponse so
 * callers can read its ResponseInfo, such as the eTag or a not-modified status.
 */
package com.vallera.podifi.android.lib.platform.comms;

import android.location.Location;
import android.util.Log;

import com.vallera.podifi.android.lib.platform.comms.request.PlatformRequestCallback;
import com.vallera.podifi.android.lib.platform.comms.response.PlatformResponse;
import com.vallera.podifi.android.lib.platform.comms.response.PlatformResponseExtractor;
import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;
import com.vallera.podifi.android.lib.resource.core.AccessTokenResource;
import com.vallera.podifi.android.lib.resource.core.BeaconResource;
import com.vallera.podifi.android.lib.resource.core.BeaconResourceWrapper;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.core.ConsumerResourceWrapper;
import com.vallera.podifi.android.lib.resource.core.DeviceResource;
import com.vallera.podifi.android.lib.resource.core.DeviceResourceWrapper;
import com.vallera.podifi.android.lib.resource.core.HeroImagesResourceWrapper;
import com.vallera.podifi.android.lib.resource.core.LocationResource;
import com.vallera.podifi.android.lib.resource.core.SearchResource;
import com.vallera.podifi.android.lib.resource.core.SearchResultResource;
import com.vallera.podifi.android.lib.resource.core.SitesResourceWrapper;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltyEventResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResourceWrapper;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalancesResourceWrapper;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeResourceWrapper;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemesResourceWrapper;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveriesResourceWrapper;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryBaseResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryResourceWrapper;
import com.vallera.podifi.android.lib.resource.incentifi.OfferDeliveryValidationResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferResourceWrapper;
import com.vallera.podifi.android.lib.resource.incentifi.OffersResourceWrapper;
import com.vallera.podifi.android.lib.resource.incentifi.StoresResourceWrapper;
import com.vallera.podifi.android.lib.resource.incentifi.TagsResourceWrapper;
import com.vallera.podifi.android.sdk.PodifiCredentials;
import com.vallera.podifi.android.sdk.model.Beacon;
import com.vallera.podifi.android.sdk.model.Search;
import com.vallera.podifi.android.sdk.model.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.http.HttpMethod;

/**
 * Platform client utilities.
 */
public class PlatformClientUtils {

    /**
     * Android log tag for every Log.d call in this class.
     */
    private static final String TAG = PlatformClientUtils.class.getSimpleName();

    /**
     * Prefix placed between the server URL and the offer delivery fetch, update and issue
     * templates.
     */
    public static final String OFFERDELIVERYSERVICE_BASE_URI = "incentifi/";

    /**
     * Takes one variable, the location string; downloadOfferDeliveries passes an empty string when
     * it has no Location, so the parameter is sent blank rather than left out.
     */
    public static final String OFFERDELIVERYSERVICE_FETCH_URI = "offerdelivery?status=available&location={location}";

    /**
     * Shared by both updateOffer overloads, which fill it with the delivery's transaction id.
     */
    public static final String OFFERDELIVERYSERVICE_UPDATE_URI = "offerdelivery/{transactionId}";

    public static final String OFFERDELIVERYSERVICE_ISSUE_URI = "offer/{offerKey}/offerdelivery";

    public static final String OFFERDELIVERYSERVICE_RATE = "validation-service-web/offerdelivery";

    /**
     * Appended straight to the server URL with no "core/" prefix; its one variable is the channel
     * key.
     */
    public static final String TAGS_URI = "incentifi/browse/tag?channelKey={channelKey}";

    public static final String BROWSE_OFFERS_URI = "incentifi/browse/offer?channelKey={channelKey}&tag={tagKey}";

    public static final String BROWSE_OFFER_URI = "incentifi/channel/{channelKey}/offer/{offerKey}";

    /**
     * Appended to the stores host that downloadStores picks, not to the platform server URL.
     */
    public static final String STORES_URI = "{accountKey}.json";

    /**
     * Already carries the "core/" prefix, so downloadSites appends it without CORE_BASE_URI.
     */
    public static final String SITES_URI = "core/channel/{channelKey}/site";

    public static final String CORE_BASE_URI = "core/";

    /**
     * The placeholder is spelled lower case; register fills it with the credentials' channel key
     * as the only variable.
     */
    public static final String ACCOUNTSERVICE_USER_CREATE_URI = "channel/{channelkey}/consumer/";

    public static final String ACCOUNTSERVICE_ACCESSTOKEN_URI = "channel/{channelKey}/consumer/accesstoken";

    /**
     * Has no placeholders, so the password login passes no URI variables.
     */
    public static final String ACCOUNTSERVICE_USER_URI = "consumer";

    /**
     * Used both for the PUT in updateConsumer and the GET in fetchConsumer, with the consumer's
     * user key as the variable.
     */
    private static final String ACCOUNTSERVICE_UPDATE_URI = "consumer/{userKey}";

    public static final String DEVICE_OWNERSHIP_CHANGE_URI = "channel/{channelKey}/device";

    public static final String CONSUMER_DEVICE_UPDATE_URI = "consumerdevice/{consumerDeviceKey}";

    /**
     * Resolves to the same path as ACCOUNTSERVICE_RESET_PW_URI apart from the placeholder
     * spelling; both callers pass user name then channel key in that order.
     */
    public static final String CORE_CONSUMER_RESET_PASSWORD_URI = "consumer/{userName}/channel/{channelKey}/resetpassword";

    public static final String CORE_HEROIMAGES_URI = "channel/{channelKey}/heroimage";

    public static final String FORTIFI_LOYALTY_EVENT_URI = "fortifi/loyaltyevent";

    public static final String FORTIFI_LOYALTY_SCHEMES_URI = "fortifi/browse/loyaltyscheme?channelKey={channelKey}";

    /**
     * Used for a POST in issueLoyaltySchemeBalance and a GET in downloadLoyaltySchemeBalances.
     */
    public static final String FORTIFI_LOYALTY_CONSUMERPOINTS_URI = "fortifi/consumerpoints?location={location}";

    /**
     * Appended straight to the server URL with no prefix.
     */
    public static final String SEARCH_URI = "search";

    private static final String ACCOUNTSERVICE_RESET_PW_URI = "consumer/{username}/channel/{channelKey}/resetpassword";

    /**
     * Six placeholders, which checkBeacon fills in this order: channel key, uuid, major, minor,
     * username, consumer key.
     */
    public static final String CHECK_BEACON_URI = CORE_BASE_URI +
            "channel/{channelkey}/ibeacon?uuid={beaconUuid}&major={beaconMajor}&minor={beaconMinor}&username={username}&consumerKey={consumerKey}";
    /**
     * Client through which every request here is sent, except issueOffer, which uses the client it
     * is given.
     */
    private final PlatformClient podifiClient;

    /**
     * Server URL and channel key are read from this on every call, so each request uses the values
     * held at call time.
     */
    private final PodifiCredentials credentials;

    /**
     * Constructor
     *
     * @param podifiClient podifi client
     * @param credentials  credentials
     */
    public PlatformClientUtils(PlatformClient podifiClient, PodifiCredentials credentials) {
        this.podifiClient = podifiClient;
        this.credentials = credentials;
    }

    public PodifiCredentials getCredentials() {
        return this.credentials;
    }

    public PlatformClient getPodifiClient() {
        return this.podifiClient;
    }

    public void setDebugEnabled(boolean enabled) {
        // Only forwards the flag; the client decides what debug mode changes.
        this.podifiClient.setDebug(enabled);
    }

    /**
     * Method to login.
     *
     * @return return consumer resource.
     * @throws PlatformException
     */
    public ConsumerResource login(ConsumerResource consumerResource) throws PlatformException {
        // The same consumer object fills the first and third callback arguments, which elsewhere
        // carry the calling consumer and the request body.
        Log.d(TAG, "Server url:" + getCredentials().getServerUrl());
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + ACCOUNTSERVICE_USER_URI;
        PlatformRequestCallback<ConsumerResource> requestCallback = new PlatformRequestCallback<ConsumerResource>(consumerResource, credentials.getChannelKey(), consumerResource, null);
        PlatformResponseExtractor<ConsumerResourceWrapper> responseExtractor = new PlatformResponseExtractor<ConsumerResourceWrapper>(ConsumerResourceWrapper.class);

        // No URI variables, as the consumer path has no placeholders.
        PlatformResponse<ConsumerResourceWrapper> resourceWrapper = this.podifiClient.execute(uri, HttpMethod.POST, requestCallback, responseExtractor);

        ConsumerResource user = resourceWrapper.getResource().getConsumer();
        // The server reply may lack the user name; the one the caller sent is put back.
        if (user.getUserName() == null)
            user.setUserName(consumerResource.getUserName());

        // The password is always taken from the input, so the returned consumer carries the
        // caller's password whatever the server returned.
        user.setPassword(consumerResource.getPassword());

        return user;
    }


    /**
     * Method to login using an access token.
     *
     * @param accessTokenResource
     * @return return consumer resource.
     * @throws PlatformException
     */
    public ConsumerResource login(AccessTokenResource accessTokenResource) throws PlatformException {
        Log.d(TAG, "Server url:" + getCredentials().getServerUrl());
        // Unlike the password login, the path needs the channel key, passed as the URI variable,
        // and the returned consumer is not patched with a user name or password.
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + ACCOUNTSERVICE_ACCESSTOKEN_URI;
        PlatformRequestCallback<AccessTokenResource> requestCallback = new PlatformRequestCallback<AccessTokenResource>(null, credentials.getChannelKey(), accessTokenResource, null);
        PlatformResponseExtractor<ConsumerResourceWrapper> responseExtractor = new PlatformResponseExtractor<ConsumerResourceWrapper>(ConsumerResourceWrapper.class);

        PlatformResponse<ConsumerResourceWrapper> resourceWrapper = this.podifiClient.execute(uri, HttpMethod.POST, requestCallback, responseExtractor, credentials.getChannelKey());

        ConsumerResource user = resourceWrapper.getResource().getConsumer();

        return user;
    }


    public ConsumerResource register(ConsumerResource consumerResource) throws PlatformException {
        Log.d(TAG, "Registering in user...");
        Log.d(TAG, consumerResource.toString());
        Log.d(TAG, getCredentials().getChannelKey());
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + ACCOUNTSERVICE_USER_CREATE_URI;
        Log.d(TAG, "Using uri:" + uri);
        Log.d(TAG, "Using device:" + consumerResource.getDevice());

        // Only the body is set: no calling consumer, channel key or eTag goes with a registration.
        PlatformRequestCallback<ConsumerResource> requestCallback = new PlatformRequestCallback<ConsumerResource>(null, null, consumerResource, null);
        PlatformResponseExtractor<ConsumerResourceWrapper> responseExtractor = new PlatformResponseExtractor<ConsumerResourceWrapper>(ConsumerResourceWrapper.class);
        PlatformResponse<ConsumerResourceWrapper> userResourceWrapper = this.podifiClient.execute(uri, HttpMethod.POST, requestCallback, responseExtractor, getCredentials().getChannelKey());

        ConsumerResource userResource = userResourceWrapper.getResource().getConsumer();
        // Same patching as the password login: the user name is restored if missing and the
        // password is always copied from the input.
        if (userResource.getUserName() == null)
            userResource.setUserName(consumerResource.getUserName());

        userResource.setPassword(consumerResource.getPassword());

        Log.d(TAG, "Got device:" + userResource.getDevice());
        return userResource;
    }

    public ConsumerResource updateConsumer(ConsumerResource existing, ConsumerResource consumer) throws PlatformException {
        Log.d(TAG, "Updating consumer...");
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + ACCOUNTSERVICE_UPDATE_URI;
        Log.d(TAG, "Using uri:" + uri);
        Log.d(TAG, "User key:" + consumer.getUserKey());

        // The existing consumer is the calling consumer and the new one is the body; the user key
        // that fills the path comes from the new one.
        PlatformRequestCallback<ConsumerResource> requestCallback = new PlatformRequestCallback<ConsumerResource>(existing, credentials.getChannelKey(), consumer, null);
        PlatformResponseExtractor<ConsumerResourceWrapper> responseExtractor = new PlatformResponseExtractor<ConsumerResourceWrapper>(ConsumerResourceWrapper.class);

        PlatformResponse<ConsumerResourceWrapper> userResource = this.podifiClient.execute(uri, HttpMethod.PUT, requestCallback, responseExtractor, consumer.getUserKey());

        // Carry the password over to the returned consumer resource
        userResource.getResource().getConsumer().setPassword(consumer.getPassword());

        return userResource.getResource().getConsumer();
    }

    public ConsumerResource fetchConsumer(ConsumerResource consumer, String eTag) throws PlatformException {
        Log.d(TAG, "Updating consumer...");
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + ACCOUNTSERVICE_UPDATE_URI;
        Log.d(TAG, "Using uri:" + uri);
        Log.d(TAG, "User key:" + consumer.getUserKey());

        // A GET on the update path; the eTag is handed to the callback so the request can be made
        // conditional.
        PlatformResponse<ConsumerResourceWrapper> wrapper = execGet(uri, credentials.getChannelKey(), eTag, consumer, ConsumerResourceWrapper.class, consumer.getUserKey());
        ConsumerResource result = wrapper.getResource().getConsumer();
        result.setPassword(consumer.getPassword());
        return result;
    }

    /**
     * Method to reset password.
     *
     * @return return consumer resource.
     * @throws PlatformException
     */
    public ConsumerResource passwordReset(String username) throws PlatformException {
        Log.d(TAG, "Reseting password...");
        // Nothing assigns this, so the method returns null whenever execute does not throw;
        // success is only the absence of an exception.
        ConsumerResource user = null;
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + ACCOUNTSERVICE_RESET_PW_URI;
        Log.d(TAG, "Using uri:" + uri);
        // Three nulls in the no-body form used by execGet: no consumer, channel key or eTag.
        PlatformRequestCallback<Void> requestCallback = new PlatformRequestCallback<Void>(null, null, null);
        PlatformResponseExtractor<Void> responseExtractor = new PlatformResponseExtractor<Void>(null);
        // Variables fill {username} then {channelKey}.
        this.podifiClient.execute(uri, HttpMethod.POST, requestCallback, responseExtractor, username, credentials.getChannelKey());
        return user;
    }

    public DeviceResource confirmDevice(DeviceResource device) {
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + DEVICE_OWNERSHIP_CHANGE_URI;

        // The device is the body; no consumer is attached, unlike updateConsumerDevice.
        PlatformRequestCallback<DeviceResource> requestCallback = new PlatformRequestCallback<DeviceResource>(device, null);
        PlatformResponseExtractor<DeviceResourceWrapper> responseExtractor = new PlatformResponseExtractor<DeviceResourceWrapper>(DeviceResourceWrapper.class);

        // This method declares no throws clause yet calls execute, so PlatformException is
        // unchecked and any failure reaches the caller uncaught.
        DeviceResource result = this.execute(uri, HttpMethod.POST, requestCallback, responseExtractor, getCredentials().getChannelKey()).getResource().getDevice();
        Log.d(TAG, "Got wrapper:" + result);
        return result;
    }

    public DeviceResource updateConsumerDevice(ConsumerResource consumer, DeviceResource device) {
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + CONSUMER_DEVICE_UPDATE_URI;

        PlatformRequestCallback<DeviceResource> requestCallback = new PlatformRequestCallback<DeviceResource>(consumer, credentials.getChannelKey(), device, null);
        PlatformResponseExtractor<DeviceResourceWrapper> responseExtractor = new PlatformResponseExtractor<DeviceResourceWrapper>(DeviceResourceWrapper.class);

        // The consumer device key from the device fills {consumerDeviceKey}; the consumer goes
        // with the request as the calling consumer.
        DeviceResource result = this.execute(uri, HttpMethod.PUT, requestCallback, responseExtractor, device.getConsumerDeviceKey()).getResource().getDevice();
        Log.d(TAG, "Got device:" + result);
        return result;
    }

    public PlatformResponse<TagsResourceWrapper> downloadTags(String eTag) {
        Log.d(TAG, "Starting to load tags");
        String uri = getCredentials().getServerUrl() + TAGS_URI;
        Log.d(TAG, "Starting to load tags uri:" + uri);
        // The channel key is used twice: as callback context and as the {channelKey} variable. The
        // whole response is returned so the caller can check the eTag or a not-modified status.
        return execGet(uri, credentials.getChannelKey(), eTag, TagsResourceWrapper.class, credentials.getChannelKey());
    }

    public List<OfferResource> browseOffers(Tag tag) {
        Log.d(TAG, "Starting to browser offers");
        String uri = getCredentials().getServerUrl() + BROWSE_OFFERS_URI;
        Log.d(TAG, "Starting to load offers, uri:" + uri);
        // No eTag is sent, so every call is a full fetch. The variables are channel key then tag
        // key.
        OffersResourceWrapper offersWrap = execGet(uri, credentials.getChannelKey(), null, OffersResourceWrapper.class, credentials.getChannelKey(), tag.getTagKey()).getResource();
        List<OfferResource> offers = offersWrap.getOffers();
        // A missing list becomes Collections.emptyList(), which is immutable, so callers may read
        // but not add to the result.
        if (offers == null)
            offers = Collections.emptyList();
        Log.d(TAG, "Returning offers of size:" + offers.size());
        return offers;
    }

    public OfferResource browseOffer(String offerKey) {
        Log.d(TAG, "Starting to browser single offer");
        String uri = getCredentials().getServerUrl() + BROWSE_OFFER_URI;
        Log.d(TAG, "Starting to load offer, uri:" + uri);
        PlatformResponse<OfferResourceWrapper> offerWrap = execGet(uri, credentials.getChannelKey(), null, OfferResourceWrapper.class, credentials.getChannelKey(), offerKey);
        OfferResource offer = offerWrap.getResource().getOffer();
        return offer;
    }

    public PlatformResponse<StoresResourceWrapper> downloadStores(String eTag) {
        Log.d(TAG, "Starting to download stores");
        String uri = getCredentials().getServerUrl();

        // The host is chosen by substring anywhere in the server URL, with "qa" checked first, so
        // a URL containing both "qa" and "demo" goes to the qa host; a URL with neither gets the
        // production host.
        if (uri.contains("qa")) {
            uri = "https://qa-stores.example/";
        } else if (uri.contains("demo")) {
            uri = "https://demo-stores.example/";
        } else {
            uri = "https://stores.example/";
        }
        uri += STORES_URI;
        return execGet(uri, credentials.getChannelKey(), eTag, StoresResourceWrapper.class);
    }

    public PlatformResponse<SitesResourceWrapper> downloadSites(String eTag) {
        Log.d(TAG, "Starting to download sites");
        // Reads the server URL from the credentials field directly; SITES_URI already contains
        // "core/".
        String uri = credentials.getServerUrl() + SITES_URI;
        return execGet(uri, credentials.getChannelKey(), eTag, SitesResourceWrapper.class, credentials.getChannelKey());
    }

    public PlatformResponse<HeroImagesResourceWrapper> downloadHeroImages(ConsumerResource user, String eTag) {
        Log.d(TAG, "Starting to download heroimages");
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + CORE_HEROIMAGES_URI;
        // Unlike downloadTags, the user is sent as the calling consumer.
        return execGet(uri, credentials.getChannelKey(), eTag, user, HeroImagesResourceWrapper.class, credentials.getChannelKey());
    }

    /**
     * Method to issue an offer.
     *
     * @param client client
     * @return resource wrapper of requested offer.
     * @throws PlatformException
     */
    public PlatformResponse<OfferDeliveryResourceWrapper> issueOffer(
            PlatformClient client, ConsumerResource user,
            OfferResource offer, String eTag) throws PlatformException {

        // Sent through the client parameter, not the field, so the caller chooses the client that
        // performs the POST.
        String uri = getCredentials().getServerUrl() + OFFERDELIVERYSERVICE_BASE_URI + OFFERDELIVERYSERVICE_ISSUE_URI;
        Log.d(TAG, "Using issue offer uri:" + uri);
        // The eTag goes with the offer body; the offer key fills {offerKey}.
        PlatformRequestCallback<OfferResource> requestCallback = new PlatformRequestCallback<OfferResource>(user, credentials.getChannelKey(), offer, eTag);
        PlatformResponseExtractor<OfferDeliveryResourceWrapper> responseExtractor = new PlatformResponseExtractor<OfferDeliveryResourceWrapper>(OfferDeliveryResourceWrapper.class);

        PlatformResponse<OfferDeliveryResourceWrapper> resourceWrapper = client.execute(uri, HttpMethod.POST, requestCallback, responseExtractor, offer.getOfferKey());

        Log.d(TAG, "Got wrapper:" + resourceWrapper);

        return resourceWrapper;
    }

    public OfferDeliveryResource updateOffer(OfferPrivate offer, ConsumerResource user) throws PlatformException {
        String uri = getCredentials().getServerUrl() + OFFERDELIVERYSERVICE_BASE_URI + OFFERDELIVERYSERVICE_UPDATE_URI;
        Log.d(TAG, "Using update offer uri:" + uri);
        // The cast requires the passed OfferPrivate to be an OfferDeliveryBaseResource at run
        // time, otherwise a ClassCastException is thrown before any request; the copy built here
        // is what is sent as the body.
        OfferDeliveryBaseResource resource = new OfferDeliveryBaseResource((OfferDeliveryBaseResource) offer);
        Log.d(TAG, "Resource class:" + resource.getClass());

        Log.d(TAG, "Offer etag:" + offer.getETag());
        Log.d(TAG, "Offer key:" + offer.getTransactionId());

        // The offer's own eTag is sent with the PUT.
        PlatformRequestCallback<OfferDeliveryBaseResource> requestCallback = new PlatformRequestCallback<OfferDeliveryBaseResource>(user, credentials.getChannelKey(), resource, offer.getETag());
        PlatformResponseExtractor<OfferDeliveryResourceWrapper> responseExtractor = new PlatformResponseExtractor<OfferDeliveryResourceWrapper>(OfferDeliveryResourceWrapper.class);

        PlatformResponse<OfferDeliveryResourceWrapper> response = execute(uri, HttpMethod.PUT, requestCallback, responseExtractor, offer.getTransactionId());

        ResponseInfo respInfo = response.getResponseInfo();
        Log.d(TAG, "Sync response info:" + respInfo);
        // The delivery is marked SYNCHRONIZED only when response info exists and its status is
        // successful; otherwise its state is left as the server sent it and the delivery is still
        // returned.
        if (respInfo != null && respInfo.getStatusCode().isSuccessful())
            response.getResource().getOfferDelivery().setSynchronizationState(SynchronizationState.SYNCHRONIZED);
        return response.getResource().getOfferDelivery();
    }

    public OfferDeliveryResource updateOffer(ConsumerResource consumer, OfferDeliveryValidationResource validation, String transactionId, String eTag) throws PlatformException {
        String uri = getCredentials().getServerUrl() + OFFERDELIVERYSERVICE_BASE_URI + OFFERDELIVERYSERVICE_UPDATE_URI;
        Log.d(TAG, "Using update offer uri:" + uri + " eTag:" + eTag);

        // Same PUT as the other overload, but the body is a validation resource and the
        // transaction id and eTag come in as arguments.
        PlatformRequestCallback<OfferDeliveryValidationResource> requestCallback = new PlatformRequestCallback<OfferDeliveryValidationResource>(consumer, credentials.getChannelKey(), validation, eTag);
        PlatformResponseExtractor<OfferDeliveryResourceWrapper> responseExtractor = new PlatformResponseExtractor<OfferDeliveryResourceWrapper>(OfferDeliveryResourceWrapper.class);

        PlatformResponse<OfferDeliveryResourceWrapper> response = execute(uri, HttpMethod.PUT, requestCallback, responseExtractor, transactionId);

        ResponseInfo respInfo = response.getResponseInfo();
        Log.d(TAG, "Sync response info:" + respInfo);
        if (respInfo != null && respInfo.getStatusCode().isSuccessful())
            response.getResource().getOfferDelivery().setSynchronizationState(SynchronizationState.SYNCHRONIZED);
        return response.getResource().getOfferDelivery();
    }


    public PlatformResponse<OfferDeliveriesResourceWrapper> downloadOfferDeliveries(ConsumerResource consumer, String eTag, Location location) throws PlatformException {
        String uri = getCredentials().getServerUrl() + OFFERDELIVERYSERVICE_BASE_URI + OFFERDELIVERYSERVICE_FETCH_URI;
        // Stays empty when location is null, so the request still goes out with a blank location
        // parameter.
        String locationStr = "";
        if (location != null) {
            locationStr = LocationResource.get(location).getLocationStr();
        }
        // The raw response is returned, so the caller handles a not-modified reply and reads the
        // new eTag.
        PlatformResponse<OfferDeliveriesResourceWrapper> response = execGet(uri, credentials.getChannelKey(), eTag, consumer, OfferDeliveriesResourceWrapper.class, locationStr);
        return response;
    }

    /**
     * The eTag is kept only when a scheme list came back. Otherwise it is null, so the next call
     * is sent without a condition. A 304 returns null, so the caller keeps the schemes it stored.
     */
    public ETagAwareCollection<LoyaltySchemeResource> downloadLoyaltySchemes(ConsumerResource consumer, String eTagIn) {
        String uri = getCredentials().getServerUrl() + FORTIFI_LOYALTY_SCHEMES_URI;
        PlatformResponse<LoyaltySchemesResourceWrapper> response = execGet(uri, credentials.getChannelKey(), eTagIn, consumer, LoyaltySchemesResourceWrapper.class, credentials.getChannelKey());
        // Assumes the response always carries response info; a not-modified reply returns before
        // the body is read.
        if (response.getResponseInfo().isNotModified()) {
            return null;
        }
        String eTag = null;
        // A new list is built, so the result does not share the wrapper's list and is empty, not
        // null, when nothing came back.
        List<LoyaltySchemeResource> loyaltySchemeList = new ArrayList<LoyaltySchemeResource>();
        if (response.getResource() != null && response.getResource().getLoyaltySchemes() != null) {
            loyaltySchemeList.addAll(response.getResource().getLoyaltySchemes());
            eTag = response.getResponseInfo().getETag();
        }
        return new ETagAwareCollection<LoyaltySchemeResource>(loyaltySchemeList, eTag);
    }

    /**
     * return the loyalty scheme balance (think "consumer points") for the current location
     */
    public LoyaltySchemeBalanceResource issueLoyaltySchemeBalance(ConsumerResource consumer, LoyaltySchemeResource loyaltyScheme, Location location) {
        String uri = getCredentials().getServerUrl() + FORTIFI_LOYALTY_CONSUMERPOINTS_URI;
        // Empty when no Location is given, as in the other location calls.
        String locationStr = "";
        if (location != null) {
            locationStr = LocationResource.get(location).getLocationStr();
        }
        // The scheme is wrapped before sending, so the body is the wrapper, not the bare scheme.
        LoyaltySchemeResourceWrapper loyaltyWrapper = new LoyaltySchemeResourceWrapper();
        loyaltyWrapper.setLoyaltyScheme(loyaltyScheme);
        PlatformRequestCallback<LoyaltySchemeResourceWrapper> requestCallback = new PlatformRequestCallback<LoyaltySchemeResourceWrapper>(consumer, credentials.getChannelKey(), loyaltyWrapper, null);
        PlatformResponseExtractor<LoyaltySchemeBalanceResourceWrapper> responseExtractor = new PlatformResponseExtractor<LoyaltySchemeBalanceResourceWrapper>(LoyaltySchemeBalanceResourceWrapper.class);
        // A POST to the consumer points path; the location string fills {location}.
        PlatformResponse<LoyaltySchemeBalanceResourceWrapper> response = podifiClient.execute(uri, HttpMethod.POST, requestCallback, responseExtractor, locationStr);
        return response.getResource().getConsumerPoints();
    }

    /**
     * Downloads the list of loyalty scheme balances for the given user at the given location.
     */
    public List<LoyaltySchemeBalanceResource> downloadLoyaltySchemeBalances(ConsumerResource consumer, Location location) {
        String uri = getCredentials().getServerUrl() + FORTIFI_LOYALTY_CONSUMERPOINTS_URI;
        String locationStr = "";
        if (location != null) {
            locationStr = LocationResource.get(location).getLocationStr();
        }
        // No eTag is passed, so each call is a full fetch.
        PlatformResponse<LoyaltySchemeBalancesResourceWrapper> response = this.execGet(uri, credentials.getChannelKey(), null, consumer,
                LoyaltySchemeBalancesResourceWrapper.class, locationStr);
        // Never null: an absent resource or balance list yields an empty list.
        List<LoyaltySchemeBalanceResource> loyaltySchemeBalanceList = new ArrayList<LoyaltySchemeBalanceResource>();
        if (response.getResource() != null && response.getResource().getConsumerPoints() != null) {
            loyaltySchemeBalanceList.addAll(response.getResource().getConsumerPoints());
        }
        return loyaltySchemeBalanceList;
    }

    public Boolean sendLoyaltyEvent(ConsumerResource consumer, LoyaltyEventResource event) {
        String uri = getCredentials().getServerUrl() + PlatformClientUtils.FORTIFI_LOYALTY_EVENT_URI;
        PlatformRequestCallback<LoyaltyEventResource> requestCallback = new PlatformRequestCallback<LoyaltyEventResource>(consumer, credentials.getChannelKey(), event, null);
        PlatformResponseExtractor<Void> responseExtractor = new PlatformResponseExtractor<Void>(null);
        // No URI variables, as the event path has no placeholders.
        PlatformResponse<Void> resourceWrapper = this.podifiClient.execute(uri, HttpMethod.POST, requestCallback, responseExtractor);
        // TRUE only when the response info reports OK; any other status gives FALSE, while a
        // thrown PlatformException reaches the caller.
        Boolean result = Boolean.FALSE;
        if (resourceWrapper.getResponseInfo().isOk()) {
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * Allow consumer to reset their password.
     *
     * @param userName
     */
    public boolean resetConsumerPassword(String userName) {
        // Same path as passwordReset, but the result reports whether the response info was OK
        // instead of always being null.
        String uri = getCredentials().getServerUrl() + CORE_BASE_URI + PlatformClientUtils.CORE_CONSUMER_RESET_PASSWORD_URI;
        boolean result = false;
        // Two-argument form with no body and no eTag; the variables below fill user name then
        // channel key.
        PlatformRequestCallback<Void> requestCallback = new PlatformRequestCallback<Void>(null, null);
        PlatformResponseExtractor<Void> responseExtractor = new PlatformResponseExtractor<Void>(null);
        PlatformResponse<Void> resourceWrapper = this.podifiClient.execute(uri, HttpMethod.POST, requestCallback, responseExtractor, userName, credentials.getChannelKey());
        if (resourceWrapper.getResponseInfo().isOk()) {
            result = true;
        }
        return result;
    }

    public SearchResultResource search(SearchResource search) {
        String uri = getCredentials().getServerUrl() + PlatformClientUtils.SEARCH_URI;
        // The search is the body and no eTag is sent; no consumer or channel key goes with it.
        PlatformRequestCallback<Search> reqCallback = new PlatformRequestCallback<Search>(search, null);
        PlatformResponseExtractor<SearchResultResource> respExtractor = new PlatformResponseExtractor<SearchResultResource>(SearchResultResource.class);
        PlatformResponse<SearchResultResource> podifiSearchResult = this.execute(uri, HttpMethod.POST, reqCallback, respExtractor);
        SearchResultResource result = null;
        // Returns null when there is no response; otherwise whatever resource the response holds,
        // which may itself be null.
        if (podifiSearchResult != null) {
            result = podifiSearchResult.getResource();
        }
        return result;
    }

    public BeaconResource checkBeacon(Beacon beacon) {
        String uri = getCredentials().getServerUrl() + PlatformClientUtils.CHECK_BEACON_URI;
        BeaconResource beaconResource = null;
        // Null consumer key and username become empty strings, so their query parameters are sent
        // blank instead of as missing values.
        String consumerKey = beacon.getConsumerKey() != null ? beacon.getConsumerKey() : "";
        String username = beacon.getUsername() != null ? beacon.getUsername() : "";
        // No eTag is sent, so each beacon check is a full request.
        PlatformResponse<BeaconResourceWrapper> beaconsWrap = execGet(uri, credentials.getChannelKey(), null, BeaconResourceWrapper.class,
                credentials.getChannelKey(), beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), username, consumerKey);
        // The request's uuid, major and minor are copied onto the result, so the returned beacon
        // always matches the beacon that was checked. If the wrapper holds no beacon, null is
        // returned.
        if (beaconsWrap.getResponseInfo().isOk() && beaconsWrap.getResource() != null
                && beaconsWrap.getResource().getBeacon() != null) {
            beaconResource = beaconsWrap.getResource().getBeacon();
            beaconResource.setUuid(beacon.getUuid());
            beaconResource.setMajor(beacon.getMajor());
            beaconResource.setMinor(beacon.getMinor());
        }
        return beaconResource;
    }

    /**
     * Delegates with a null consumer, for GETs that need no calling consumer.
     */
    private <T> PlatformResponse<T> execGet(String uri, String channelKey, String eTag, Class<T> responseClass, Object... vars) {
        return execGet(uri, channelKey, eTag, null, responseClass, vars);
    }

    private <T> PlatformResponse<T> execGet(String uri, String channelKey, String eTag,
                                            ConsumerResource consumer, Class<T> responseClass, Object... vars) {
        // The three-argument callback carries consumer, channel key and eTag but no body, matching
        // a GET; vars is passed on as the URI variables.
        PlatformResponse<T> response = execute(uri, HttpMethod.GET,
                new PlatformRequestCallback<Void>(consumer, channelKey, eTag),
                new PlatformResponseExtractor<T>(responseClass), vars);
        return response;
    }

    /**
     * Public pass-through to the client, also used by the methods above; callers can send requests
     * not covered here with their own callback and extractor.
     */
    public <T> PlatformResponse<T> execute(String uri, HttpMethod httpMethod,
                                           PlatformRequestCallback<?> requestCallback,
                                           PlatformResponseExtractor<T> responseExtractor, Object... uriVariables) throws PlatformException {
        return podifiClient.execute(uri, httpMethod, requestCallback, responseExtractor, uriVariables);
    }

}
