package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.util.Log;

import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferAvailabilities;
import com.vallera.podifi.android.sdk.model.OfferAvailability;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Collection of reusable operations on offers
 */
public class OfferUtils {

    private static final String TAG = OfferUtils.class.getSimpleName();

    /**
     * boolean wether it is an existing offer and still available
     *
     * @param offer
     * @return
     */
    public static boolean isSavedAndAvailable(Offer offer) {
        boolean result = false;
        if (offer != null) {
            // A transaction id marks the offer as saved in the wallet. Status alone is not enough.
            result = offer.getTransactionId() != null
                    && offer.getStatus() == OfferStatus.AVAILABLE;
        }
        return result;
    }

    /**
     * boolean wether it is an existing offer and already used
     *
     * @param offer
     * @return
     */
    public static boolean isSavedAndUsed(Offer offer) {
        boolean result = false;
        if (offer != null) {
            result = offer.getTransactionId() != null
                    && offer.getStatus() == OfferStatus.USED;
        }
        return result;
    }

    /**
     * given offer and list of offers, return offer from list if there is a saved
     * and available match in wallet, otherwise return null
     *
     * @param offer
     * @param walletOffers
     * @return
     */
    public static Offer findMatch(Offer offer, List<Offer> walletOffers) {
        // A match on transaction id beats a match on offer key. With an initial transaction id,
        // the loop keeps scanning after a key match in case a transaction id match follows, and
        // the last available key match is kept otherwise.
        Offer result = null;
        // Throws an exception on a null offer or a null wallet list. Wallet items must have a
        // non-null offer key.
        boolean initialHasTransId = offer.getTransactionId() != null;
        Log.d(TAG, "initial offer has trans id:" + initialHasTransId);
        for (Offer offerItem : walletOffers) {
            if (initialHasTransId
                    && offer.getTransactionId().equals(offerItem.getTransactionId())
                    && isSavedAndAvailable(offerItem)) {
                //transaction id is same
                result = offerItem;
                Log.d(TAG, "Found offer with same trans id in wallet");
                break;
            } else if (offerItem.getOfferKey().equals(offer.getOfferKey())) {
                //ofer keys is same
                Log.d(TAG, "Found wallet offer:" + offer.getName() + " status:" + offer.getStatus());
                if (isSavedAndAvailable(offerItem)) {
                    result = offerItem;
                    if (!initialHasTransId) {
                        //if initial offer has no transaction id, break now,
                        //otherwise keep looking for a transaction id match
                        break;
                    }

                }
            }
        }

        return result;
    }

    /**
     * Given two offer determine if same
     *
     * @param offer1
     * @param offer2
     * @return
     */
    public static boolean isOfferSame(Offer offer1, Offer offer2) {
        boolean result = false;
        if (offer1 != null && offer2 != null) {
            String offer1TransId = offer1.getTransactionId();
            String offer2TransId = offer2.getTransactionId();
            // When only one offer has a transaction id the result stays false, so a saved offer
            // never equals an unsaved one.
            if (offer1TransId != null && offer2TransId != null) {
                result = offer1TransId.equals(offer2TransId);
            } else if (offer1TransId == null && offer2TransId == null) {
                String offer1Key = offer1.getOfferKey();
                String offer2Key = offer2.getOfferKey();
                result = offer1Key.equals(offer2Key);
            }

            // The site keys must also agree when both sites are present. A missing site on either
            // side skips this check.
            if (result && offer1.getSite() != null && offer2.getSite() != null) {
                result = offer1.getSite().getSiteKey()
                        .equals(offer2.getSite().getSiteKey());
            }
            Log.d(TAG, "Comparing:" + offer1.getName() + " vs " + offer2.getName() +" result:" + result);
        }
        return result;
    }

    /**
     * Method to return indicator if offer has any additional blackout periods
     * This could be used to show a notice on the offer item in the list view
     *
     * @param offerAvailabilities
     * @return
     */
    public static boolean hasAvailabilityBlackoutPeriods(
            OfferAvailabilities offerAvailabilities) {
        // Any day with restricted hours makes the whole offer count as restricted. A null
        // OfferAvailabilities throws an exception.
        boolean containsMonday = containsAdditionalAvailabilities(offerAvailabilities
                .getMonday());
        boolean containsTuesday = containsAdditionalAvailabilities(offerAvailabilities
                .getTuesday());
        boolean containsWednesday = containsAdditionalAvailabilities(offerAvailabilities
                .getWednesday());
        boolean containsThursday = containsAdditionalAvailabilities(offerAvailabilities
                .getThursday());
        boolean containsFriday = containsAdditionalAvailabilities(offerAvailabilities
                .getFriday());
        boolean containsSaturday = containsAdditionalAvailabilities(offerAvailabilities
                .getSaturday());
        boolean containsSunday = containsAdditionalAvailabilities(offerAvailabilities
                .getSunday());
        boolean result = containsMonday || containsTuesday || containsWednesday
                || containsThursday || containsFriday || containsSaturday
                || containsSunday;
        return result;
    }

    /**
     * Method to determine if availabilities list contains items which indicate the
     * offer is not anytime based but rather during specific blackout period
     * only
     *
     * @param availabilities
     * @return
     */
    public static boolean containsAdditionalAvailabilities(
            List<OfferAvailability> availabilities) {
        // A single slot from 00:00 to 23:59 means available all day. Anything else, or more than
        // one slot, counts as restricted.
        String defaultStart = "00:00";
        String defaultEnd = "23:59";
        boolean res = false;
        // A null or empty list counts as no restrictions.
        if (availabilities != null && !availabilities.isEmpty()) {
            if (availabilities.size() > 1) {
                res = true;
            } else {//check if the only blackout is the whole day's blackout (at least 23:59)
                OfferAvailability availability = availabilities.get(0);
                if (!availability.getStartTime().equals(defaultStart)
                        || !availability.getEndTime().equals(defaultEnd)) {
                    res = true;
                }
            }
            return res;
        }
        return res;
    }

    public static boolean isAvailableAtCurrentHour(Offer offer) {
        boolean available = false;
        Log.d(TAG, "isAvailable at current hour check");
        Date currDate = new Date();
        // The slot times are the offer's local times, so the current day and hour are taken in
        // the offer's time zone (UTC when it has none).
        TimeZone offerZone = TimeZone.getTimeZone(offer.getTimeZone() != null ? offer.getTimeZone() : "UTC");
        GregorianCalendar cCurrent = new GregorianCalendar(offerZone);
        cCurrent.setTime(currDate);

        OfferAvailabilities availabilities = offer.getAvailability();
        if (availabilities != null) {
            Log.d(TAG, "has availabilities!");
            List<OfferAvailability> lstOfAvailabilities;
            switch (cCurrent.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    lstOfAvailabilities = availabilities.getMonday();
                    break;
                case Calendar.TUESDAY:
                    lstOfAvailabilities = availabilities.getTuesday();
                    break;
                case Calendar.WEDNESDAY:
                    lstOfAvailabilities = availabilities.getWednesday();
                    break;
                case Calendar.THURSDAY:
                    lstOfAvailabilities = availabilities.getThursday();
                    break;
                case Calendar.FRIDAY:
                    lstOfAvailabilities = availabilities.getFriday();
                    break;
                case Calendar.SATURDAY:
                    lstOfAvailabilities = availabilities.getSaturday();
                    break;
                case Calendar.SUNDAY:
                    lstOfAvailabilities = availabilities.getSunday();
                    break;
                default:
                    lstOfAvailabilities = new ArrayList<OfferAvailability>();
                    break;
            }

            // The start and end calendars are copied from now so that only the time of day changes
            // and the date stays today.
            GregorianCalendar cStart = new GregorianCalendar(offerZone);
            cStart.setTime(currDate);
            GregorianCalendar cEnd = new GregorianCalendar(offerZone);
            cEnd.setTime(currDate);

            for (OfferAvailability availability : lstOfAvailabilities) {
                // Times must be in "HH:mm" form. Any other format throws an exception while
                // parsing.
                String st[] = availability.getStartTime().split(":");
                String en[] = availability.getEndTime().split(":");
                cStart.set(Calendar.HOUR_OF_DAY, Integer.parseInt(st[0]));
                cStart.set(Calendar.MINUTE, Integer.parseInt(st[1]));
                cStart.set(Calendar.SECOND, 0);

                cEnd.set(Calendar.HOUR_OF_DAY, Integer.parseInt(en[0]));
                cEnd.set(Calendar.MINUTE, Integer.parseInt(en[1]));
                cEnd.set(Calendar.SECOND, 0);

                // Both bounds are exclusive. At 09:00:00 exactly, a slot from 09:00 to 17:00 is
                // not available, and a slot ending at 23:59 misses the final minute.
                if (cCurrent.after(cStart) && cCurrent.before(cEnd)) {
                    available = true;
                } else {
                    available = false;
                }

                // The first matching slot wins. A later non-matching slot does not reset the
                // result.
                if (available) {
                    break;
                }
            }

        }
        Log.d(TAG, "Available check result isAvailable? :" + available);
        return available;
    }

}
