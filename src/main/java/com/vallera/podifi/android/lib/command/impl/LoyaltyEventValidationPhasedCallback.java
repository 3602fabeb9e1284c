/*
 * Validates a loyalty stamp collection against a pod and applies the outcome to a loyalty scheme
 * balance, across the announce, validate, report and completion phases of a pod exchange.
 * onPostAnnounce stores the protocol version and pod MAC, and onValidate reads both, so its
 * results depend on the announce phase having run first. onValidate sets the site, frequency and
 * stamp-collection failure flags, and wasLocalValidationSuccess combines them to decide the
 * validity sent in onPreReport. onPostReport turns the pod's answer into a LoyaltyEventResource
 * and, on acceptance, adds a point to the balance and marks one of its stamp collections as
 * collected.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.message.PodMessage;
import com.vallera.podifi.android.lib.pod.comms.ClientPhasedCallback;
import com.vallera.podifi.android.lib.pod.comms.ValidationResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportRequest.Validity;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse.ValidationAcceptance;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportResponse.ValidationAcceptanceReason;
import com.vallera.podifi.android.lib.resource.core.SiteGroupResource;
import com.vallera.podifi.android.lib.resource.core.SiteResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltyEventResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltyEventType;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceResource;
import com.vallera.podifi.android.lib.resource.fortifi.LoyaltySchemeBalanceStampCollectionResource;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalanceStampCollection;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeCollectionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class LoyaltyEventValidationPhasedCallback implements ClientPhasedCallback
{
    private static final String TAG = LoyaltyEventValidationPhasedCallback.class.getSimpleName();
    private static final long MS_SECOND = 1000L;
    private static final long MS_MINUTE = 60000L;
    private static final long MS_HOUR = 3600000L;
    private static final long MS_DAY = 86400000L;

    private final MessageListener<PodMessage> podMessageCallback;
    private final LoyaltySchemeBalanceResource balance;
    /**
     * Signal threshold copied into the validation report request.
     */
    private final int rssi;
    /**
     * Disconnect threshold sent in both the announce and the report requests.
     */
    private final int disconnectRssi;
    /**
     * Time of the previous collection in milliseconds. Any value of -1 or below skips the
     * frequency check in onValidate.
     */
    private final long lastTimestamp;

    /**
     * Pod site group keys gathered in onValidate. Each call appends to this list, and onPostReport
     * attaches it to the loyalty event.
     */
    private List<String> podSitegroupsStore = new ArrayList<String>();
    private boolean frequencyValidationFailed = true; //At first it is true until the pod validation is completed
    /**
     * In non-secure mode this is set in onValidate. In secure mode it is set only when the pod
     * rejects the report with INVALID_SITE.
     */
    private boolean localOrRemoteSiteValidationFailed = false;
    /**
     * These three collection flags are only ever set to true, by validateStampCollections, and
     * nothing in this class clears them.
     */
    private boolean collectionValidationFailedInvalidSite = false;
    private boolean collectionValidationFailedAlreadyCollected = false;
    private boolean collectionValidationFailedInvalidOrder = false;
    private LoyaltyEventResource loyaltyEvent = null;

    /**
     * True when the announce response reports protocol version V2_0. It chooses which flags count
     * in wasLocalValidationSuccess and where site validation happens.
     */
    private boolean handleSecureRedemption = false;
    private String podMacAddressFromAnnounce = null;

    /** Comparator used to sort loyalty scheme stamp collections by their stamp position */
    private final Comparator<LoyaltySchemeBalanceStampCollection> stampCollectionOrderingComparator
            = new Comparator<LoyaltySchemeBalanceStampCollection>() {
        // Orders collections by ascending stamp position. It compares explicitly rather than
        // subtracting the values, so very large or very negative positions cannot overflow the
        // result.
        @Override
        public int compare(final LoyaltySchemeBalanceStampCollection lhs,
                           final LoyaltySchemeBalanceStampCollection rhs) {
            int stampPos1 = lhs.getStamp();
            int stampPos2 = rhs.getStamp();
            return (stampPos1 < stampPos2 ? -1 : (stampPos1 > stampPos2 ? 1 : 0));
        }
    };

    /**
     * The balance is not copied: onPostReport changes its points total and stamp collections in
     * place.
     */
    public LoyaltyEventValidationPhasedCallback(final MessageListener<PodMessage> podMessageCallback, final LoyaltySchemeBalanceResource balance, final int rssi, final int disconnectRssi, final long lastTimestamp)
    {
        this.rssi = rssi;
        this.disconnectRssi = disconnectRssi;
        this.balance = balance;
        this.podMessageCallback = podMessageCallback;
        this.lastTimestamp = lastTimestamp;
    }

    /**
     * Runs the local checks and returns the combined result of wasLocalValidationSuccess. The
     * stamp-collection checks use podMacAddressFromAnnounce, so they need onPostAnnounce to have
     * run first.
     */
    @Override
    public boolean onValidate(final List<String> podSiteGroups)
    {
        List<String> siteGroupKeys = new ArrayList<String>();
        for (SiteGroupResource sgr : balance.getLoyaltyScheme().getSiteGroups()) {
            siteGroupKeys.add(sgr.getSiteGroupKey());
        }

        Log.d(TAG, "Site group keys of balance:"+siteGroupKeys);
        Log.d(TAG, "Site group keys of pod:"+podSiteGroups);

        // Stored so that onPostReport can attach the pod's groups to the event it builds.
        podSitegroupsStore.addAll(podSiteGroups);

        localOrRemoteSiteValidationFailed = false;
        //If we are not secure, then we do the site validation here - otherwise it is
        //done in onPostReport
        if (handleSecureRedemption == false) {
            boolean siteExists = false;
            // The site passes if any pod group key is one of the balance's keys. An empty pod list
            // leaves siteExists false, so the site check fails.
            for (String podSiteGroupKey : podSiteGroups) {
               siteExists = siteGroupKeys.contains(podSiteGroupKey);
               if (siteExists) break;
            }
            localOrRemoteSiteValidationFailed = !siteExists;
        }


        // Check frequency requirement
        frequencyValidationFailed = false;
        // If the frequency type matches no case, the multiplier stays 0. The window is then 0, and
        // the check fails only when the clock is behind lastTimestamp.
        if (lastTimestamp > -1) {
            long frequencyMultiplier = 0;
            switch (balance.getLoyaltyScheme().getDefaultFrequencyType()) {
                case DAY:
                    frequencyMultiplier = MS_DAY;
                    break;
                case HOUR:
                    frequencyMultiplier = MS_HOUR;
                    break;
                case MINUTE:
                    frequencyMultiplier = MS_MINUTE;
                    break;
                case SECOND:
                    frequencyMultiplier = MS_SECOND;
                    break;
            }

            // Example: type HOUR with a default frequency of 2 gives 2 × 3600000 = 7200000 ms. A
            // collection 1 hour after lastTimestamp fails, and one 3 hours after passes.
            long frequencyBlackoutWindow = frequencyMultiplier * balance.getLoyaltyScheme().getDefaultFrequency();
            if (System.currentTimeMillis() < (lastTimestamp + frequencyBlackoutWindow)) {
                frequencyValidationFailed = true;
            }
        }

        // Called whatever the mode, but its flags only count towards local success in secure mode.
        validateStampCollections();

        return wasLocalValidationSuccess();
    }

    @Override
    public void onPreAnnounce(final PodAnnounceRequest.Builder request)
    {
        request.setDisconnectRssiThreshold(disconnectRssi);
    }

    @Override
    public void onPostAnnounce(final PodAnnounceRequest request, final PodAnnounceResponse response, final boolean announceSuccessful)
    {
        PodProtocol.PodProtocolVersion protocolVersion = response.getProtocolVersion();
        // Any protocol version other than exactly V2_0 uses the non-secure path.
        handleSecureRedemption = (protocolVersion==PodProtocol.PodProtocolVersion.V2_0);

        //Kept for the stamp collection validation in onValidate
        podMacAddressFromAnnounce = response.getPodMac();
    }

    @Override
    public void onPreReport(final PodValidationReportRequest.Builder request)
    {
        request.setRssiThreshold(rssi);
        // Reports INVALID if onValidate has not run yet, because frequencyValidationFailed starts
        // out true.
        request.setValidity(wasLocalValidationSuccess() ? Validity.VALID : Validity.INVALID);

        // The offer code is a fixed value and the transaction ID is the loyalty scheme key
        String transactionId = balance.getLoyaltyScheme().getLoyaltySchemeKey();
        String offerCode = "Podifi";

        request.setOfferCode(offerCode);
        // The report's transaction ID is the loyalty scheme key and the offer code is a fixed
        // literal.
        request.setOfferTransactionId(transactionId);

        request.setDisconnectRssiThreshold(disconnectRssi);

        //Pass the server payload from the balance into the report for validation
        request.setServerPayload(balance.getServerPayload());
    }

    /**
     * Does nothing when the report failed. TEMPFAIL sends a CLOSER_RANGE_REQUESTED message to the
     * listener and builds no event. ACCEPTED and REJECTED both build an event, and any other
     * acceptance value is ignored.
     */
    @Override
    public void onPostReport(final PodValidationReportRequest request, final PodValidationReportResponse response, final boolean reportSuccessful)
    {
        if (reportSuccessful == true)
        {
            ValidationAcceptance acceptance = response.getAcceptance();
            ValidationAcceptanceReason reason = response.getAcceptanceReason();

            if (acceptance == ValidationAcceptance.TEMPFAIL) {
                podMessageCallback.onMessage(new PodMessage(PodMessage.Type.CLOSER_RANGE_REQUESTED));
            } else if ((acceptance == ValidationAcceptance.ACCEPTED) ||
                    (acceptance == ValidationAcceptance.REJECTED)) {
                //Build the loyalty event for both accepted and rejected reports
                loyaltyEvent = new LoyaltyEventResource();
                // The event's pod MAC comes from the report response, not from the announce.
                loyaltyEvent.setLoyaltySchemeKey(balance.getLoyaltyScheme().getLoyaltySchemeKey());
                loyaltyEvent.setPodMacAddress(response.getPodMac());
                loyaltyEvent.setSiteGroupKeys(podSitegroupsStore);
                loyaltyEvent.setType(LoyaltyEventType.STAMP);
                loyaltyEvent.setValidatedOn(new Date());
                loyaltyEvent.setPodPayload(response.getPodPayload());

                //Only do site validation at this stage for secure protocol
                if (handleSecureRedemption && (acceptance == ValidationAcceptance.REJECTED)
                        && (reason == ValidationAcceptanceReason.INVALID_SITE)) {
                    // In secure mode wasLocalValidationSuccess ignores the site flag, so the pod's
                    // INVALID_SITE rejection is recorded here and checked separately in the points
                    // condition below.
                    localOrRemoteSiteValidationFailed = true;
                }

                // Are we validated locally?  If so, add 1 to the points total.
                if ((acceptance == ValidationAcceptance.ACCEPTED) &&
                    (!localOrRemoteSiteValidationFailed) &&
                        (wasLocalValidationSuccess())) {
                    // A point is added only for ACCEPTED with no site failure and with local
                    // validation passed; every other accepted or rejected outcome gets FAIL
                    // status. The balance is changed in place.
                    int currentPoints = balance.getPointsTotal();
                    balance.setPointsTotal(currentPoints + 1);

                    if (loyaltyEvent != null) {
                        loyaltyEvent.setClientStatus(LoyaltyEventResource.ClientStatus.SUCCESS);
                    }

                    //Mark the matching stamp collection of the balance as collected
                    LoyaltySchemeCollectionType ct = balance.getLoyaltyScheme().getCollectionType();
                    // Only ORDERED and UNIQUE schemes track stamp collections per pod. For other
                    // types only the points total changes.
                    if (ct != null) {
                        if ((ct == LoyaltySchemeCollectionType.ORDERED) ||
                                (ct == LoyaltySchemeCollectionType.UNIQUE)) {

                            Log.d(TAG, "Now populating the site collection...");
                            String podMac = response.getPodMac();
                            List<? extends LoyaltySchemeBalanceStampCollection> stampCollectionsList =
                                    ResourceUtils.emptyOrList(balance.getStampCollection());
                            // For ORDERED schemes, sorting makes the loop below find the
                            // lowest-position matching collection first.
                            if ((!stampCollectionsList.isEmpty()) &&
                                    (balance.getLoyaltyScheme().getCollectionType() != null) &&
                                    (balance.getLoyaltyScheme().getCollectionType() == LoyaltySchemeCollectionType.ORDERED)) {
                                Collections.sort(stampCollectionsList, stampCollectionOrderingComparator);
                            }

                            // Fallback: the first collection that is uncollected and has no site,
                            // used when no collection lists this pod.
                            LoyaltySchemeBalanceStampCollection emptyPodStampCollection = null;
                            boolean collectionFound = false;

                            Log.d(TAG, "Looking for pod match collection..");
                            // The first collection whose site lists the pod (compared without
                            // case) is marked collected, whether or not it already was. The loop
                            // stops only when that collection is a
                            // LoyaltySchemeBalanceStampCollectionResource; otherwise it logs an
                            // error and keeps looking.
                            for (LoyaltySchemeBalanceStampCollection stampCollection : stampCollectionsList) {
                                //Look for the pod among the pods of the entry's site
                                List<String> pods = new ArrayList<String>();
                                boolean found = false;
                                // A collection without a site has no pods, so it cannot match; the
                                // else branch may keep it as the fallback.
                                if (stampCollection.getSite()!=null)
                                    pods.addAll(ResourceUtils.emptyOrList(stampCollection.getSite().getPods()));
                                for (String pod : pods) {
                                    if (pod.equalsIgnoreCase(podMac)) {
                                        found = true;
                                        break;
                                    }
                                }

                                if (found) {
                                    Log.d(TAG, "The processing found an uncollected stamp collection and changing it now!");
                                    if (LoyaltySchemeBalanceStampCollectionResource.class.isInstance(stampCollection)) {
                                        ((LoyaltySchemeBalanceStampCollectionResource) stampCollection).setCollected(true);
                                        collectionFound = true;
                                        break;
                                    } else {
                                        Log.e(TAG, "Loyalty scheme stamp collection that needs to"
                                            + " be modified is not of proper type: "
                                            + LoyaltySchemeBalanceStampCollection.class.getName());
                                    }
                                } else {
                                    Log.d(TAG, "Stampcollection site is: "+stampCollection.getSite());
                                    Log.d(TAG, "Stampcollection collected: "+stampCollection.isCollected());
                                    // Only the first qualifying site-less collection is kept.
                                    // Later ones are ignored.
                                    if (!stampCollection.isCollected() && (stampCollection.getSite()==null) && (emptyPodStampCollection== null)) {
                                        Log.d(TAG, "The processing found and empty pod stamp collection!");
                                        emptyPodStampCollection = stampCollection;
                                    }
                                }
                            }

                            // The fallback is used only when no matching collection was marked. It
                            // gets this pod as its only pod and is set to collected.
                            if ((!collectionFound) && (emptyPodStampCollection!=null)) {
                                Log.d(TAG, "Populating empty stamp collection");

                                if (LoyaltySchemeBalanceStampCollectionResource.class.isInstance(emptyPodStampCollection)) {
                                    // The fallback was chosen for having no site, so a new
                                    // SiteResource is always attached here before its pods are
                                    // set.
                                    if (emptyPodStampCollection.getSite()==null) {
                                        SiteResource sr = new SiteResource();
                                        ((LoyaltySchemeBalanceStampCollectionResource) emptyPodStampCollection).setSite(sr);
                                    }
                                    List<String> pods = new ArrayList<String>();
                                    pods.add(podMac);
                                    ((LoyaltySchemeBalanceStampCollectionResource) emptyPodStampCollection).getSite().setPods(pods);
                                    ((LoyaltySchemeBalanceStampCollectionResource) emptyPodStampCollection).setCollected(true);
                                } else {
                                    Log.e(TAG, "Loyalty scheme stamp collection that needs to be modified is not of proper type: " + LoyaltySchemeBalanceStampCollection.class.getName());
                                }

                            } else {
                                Log.w(TAG, "Could not find a pod match collection not empty collection, error condition, cannot mark as collected!");
                            }
                        }
                    }
                } else {
                    // Both rejected reports and accepted reports that failed validation end here.
                    loyaltyEvent.setClientStatus(LoyaltyEventResource.ClientStatus.FAIL);
                }
            }
        }
    }

    /**
     * Nothing is done at completion. Callers read the results through the getters below.
     */
    @Override
    public void onComplete(final ValidationResponse response)
    {
        // NO-OP
    }

    /**
     * Secure mode counts frequency and the three collection flags. Non-secure mode counts site and
     * frequency and ignores the collection flags.
     */
    public boolean wasLocalValidationSuccess() {
        boolean success = true;
        if (handleSecureRedemption)  {
                //The secure protocol also requires the stamp collection validations to pass
            if ( (frequencyValidationFailed) ||
                 (collectionValidationFailedAlreadyCollected) ||
                 (collectionValidationFailedInvalidOrder) ||
                 (collectionValidationFailedInvalidSite) ) {
                success = false;
            }
        } else {
            if ( (localOrRemoteSiteValidationFailed) ||
                 (frequencyValidationFailed) ) {
                success = false;
            }
        }

        return success;
    }

    public boolean wasFrequencyValidationSuccess() {
        return !frequencyValidationFailed;
    }

    public boolean wasSiteValidationSuccess() {
        return !localOrRemoteSiteValidationFailed;
    }

    /**
     * True only when none of the three collection flags has been set.
     */
    public boolean wasCollectionValidationSuccess() {
        return (!collectionValidationFailedAlreadyCollected) &&
               (!collectionValidationFailedInvalidOrder) &&
                (!collectionValidationFailedInvalidSite);
    }

    public boolean isCollectionValidationFailedAlreadyCollected() {
        return collectionValidationFailedAlreadyCollected;
    }

    public boolean isCollectionValidationFailedInvalidOrder() {
        return collectionValidationFailedInvalidOrder;
    }

    public boolean isCollectionValidationFailedInvalidSite() {
        return collectionValidationFailedInvalidSite;
    }

    public LoyaltyEventResource getLoyaltyEvent() {
        return loyaltyEvent;
    }

    public LoyaltySchemeBalanceResource getBalance() {
        return balance;
    }


    /**
     * Sets collection failure flags for UNIQUE and ORDERED schemes and does nothing for other or
     * null collection types. It matches the announce pod MAC against each collection's site pods
     * without regard to case; a null MAC matches nothing.
     */
    private void validateStampCollections() {
        //Collection validations, only taken into account by the local validation for the secure protocol
        LoyaltySchemeCollectionType collectionType = balance.getLoyaltyScheme().getCollectionType();

        //This is the pod mac that came from the announce phase
        String podMac = podMacAddressFromAnnounce;

        if (collectionType != null) {
            if (collectionType == LoyaltySchemeCollectionType.UNIQUE) {
                //In this case we check if the pod has been collected before locally, and if not,
                //we check to see if we have empty stamp collections available

                List<? extends LoyaltySchemeBalanceStampCollection> stampCollections = ResourceUtils.emptyOrList(balance.getStampCollection());
                boolean podMatch = false;
                boolean hasUncollectedEmptyPodCollections = false;
                // Stops at the first collection listing the pod and fails as already collected if
                // that collection is collected. Example: collections {pod m1, collected} and {no
                // site, uncollected}: pod m1 fails as already collected, while pod m2 matches
                // nothing and passes because an empty collection is free.
                for (LoyaltySchemeBalanceStampCollection collection : stampCollections) {
                    List<String> podMacs = new ArrayList<String>();
                    if ((collection.getSite()!=null) && (collection.getSite().getPods()!=null)) podMacs.addAll(collection.getSite().getPods());
                    // An uncollected collection without a site can take any pod, so it is noted
                    // and skipped, not matched.
                    if ( (collection.getSite()==null) && (!collection.isCollected()) ) {
                        hasUncollectedEmptyPodCollections = true;
                        continue;
                    }

                    for (String collPodMac : podMacs) {
                        if (collPodMac.equalsIgnoreCase(podMac)) {
                            podMatch = true;
                            break;
                        }
                    }

                    if ((podMatch) && (collection.isCollected())) {
                        collectionValidationFailedAlreadyCollected = true;
                        break;
                    }
                    else if ((podMatch) && (!collection.isCollected())) {
                        //The collection is not considered as failed!
                        break;
                    }
                }

                // The pod fails as invalid site only when it matches no collection and no empty
                // uncollected collection is left.
                if ( (!podMatch) && (!hasUncollectedEmptyPodCollections) ) {
                    collectionValidationFailedInvalidSite = true;
                }

            } else if (collectionType == LoyaltySchemeCollectionType.ORDERED) {
                //Here we check that the stamp that is collected is assigned to the next order array index
                //and that the pod is actually one assigned to that entry
                //or is the next unassigned one. If it is not found otherwise then it is invalid order.

                //First we find the next unassigned and the pod match

                List<LoyaltySchemeBalanceStampCollection> orderedStamps = new ArrayList<LoyaltySchemeBalanceStampCollection>();
                orderedStamps.addAll(ResourceUtils.emptyOrList(balance.getStampCollection()));
                // The copy is sorted by stamp position so the first uncollected entry is the next
                // one due. The balance's own list is left in its order.
                Collections.sort(orderedStamps, stampCollectionOrderingComparator);

                //Find the next order position collection in order (look for first uncollected .. note we know it to be sorted)
                LoyaltySchemeBalanceStampCollection nextCollection = null;

                // Stays null when every collection is collected, including when there are none.
                for (LoyaltySchemeBalanceStampCollection collection : orderedStamps) {
                    if (!collection.isCollected()) {
                        nextCollection = collection;
                        break;
                    }
                }

                //Find the pod match collection
                LoyaltySchemeBalanceStampCollection podMatchColletion = null;
                // The lowest-position collection that lists the pod, whether collected or not.
                for (LoyaltySchemeBalanceStampCollection collection : orderedStamps) {
                    List<String> podMacs = new ArrayList<String>();
                    if ((collection.getSite()!=null) && (collection.getSite().getPods()!=null)) podMacs.addAll(collection.getSite().getPods());

                    for (String collPodMac : podMacs) {
                        if (collPodMac.equalsIgnoreCase(podMac)) {
                            podMatchColletion = collection;
                            break;
                        }
                    }

                    if (podMatchColletion!= null) break;
                }

                //Perform the verification logic
                if (nextCollection == null) {
                    //All are collected
                    Log.d(TAG, "Collection validation all collected");
                    if (podMatchColletion!= null) {
                        collectionValidationFailedAlreadyCollected = true;
                    } else {
                        collectionValidationFailedInvalidSite = true;
                    }
                } else {
                    // The else branches, in order: next collection empty with no pod match passes;
                    // next has a site with no pods fails as invalid site; match is next passes; a
                    // match elsewhere fails as already collected or invalid order. Anything left
                    // fails as invalid site.
                    if ( (nextCollection.getSite()==null) && (podMatchColletion == null)) {
                        //Valid for now, the next collection is empty
                        Log.d(TAG, "Collection validation next is empty and not pod match");
                    } else if ((nextCollection.getSite() != null) && (ResourceUtils.emptyOrList(nextCollection.getSite().getPods()).isEmpty())) {
                        //Invalid since the next collection refers to a site without pods
                        collectionValidationFailedInvalidSite = true;
                    } else if (podMatchColletion == nextCollection) {
                        Log.d(TAG, "Collection validation pod match is next, OK");
                        //then all is good!
                    } else if (podMatchColletion != null) {
                       // Example: positions 1 {m1, collected}, 2 {m2}, 3 {m3}, so next is 2. Pod
                       // m1 fails as already collected, pod m3 fails as invalid order, and pod m2
                       // passes.
                       if (podMatchColletion.isCollected()) {
                           Log.d(TAG, "Collection validation pod match not next, but collected already");
                           //Definitely the collection is already collected!
                           collectionValidationFailedAlreadyCollected = true;
                       } else {
                           Log.d(TAG, "Collection validation pod match and not next, so invalid order");
                           //This is for sure an invalid order
                           collectionValidationFailedInvalidOrder = true;
                       }
                    } else {
                        //Uncollected and is not empty and not pod match
                        Log.d(TAG, "Collection validation and next non empty and no pod match - invalid site");
                        // Reached only when the next collection lists pods and no collection lists
                        // this pod.
                        collectionValidationFailedInvalidSite = true;
                    }
                }
            }
        }

    }

}
