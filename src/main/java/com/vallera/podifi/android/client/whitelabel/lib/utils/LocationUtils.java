package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.content.res.Resources;
import android.location.Location;
import android.util.Log;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.WhiteLabelApplication;
import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.Offer;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Utility class for using location data
 */
public class LocationUtils {

	private static final String TAG = LocationUtils.class.getSimpleName();

	/**
	 * Uses 0.00062137 miles per metre, so 1000 m gives about 0.621 miles and 1609 m gives about
	 * 1.0 mile.
	 */
	public static double metersToMiles(double meters) {
		return meters * 0.00062137;
	}

	/**
	 * Great-circle distance in miles (haversine formula)
	 * @param lat1
	 * @param lng1
	 * @param lat2
	 * @param lng2
	 * @return
	 */
	public static double milesBetween(double lat1, double lng1, double lat2,
									  double lng2) {
		// The radius is in miles, so the result is in miles. Using 6371.0 here would give
		// kilometres without any other change.
		double earthRadius = 3958.75; // miles (or 6371.0kilometers)
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double sindLat = Math.sin(dLat / 2);
		double sindLng = Math.sin(dLng / 2);
		double a = sindLat * sindLat
					+ Math.cos(Math.toRadians(lat1))
					* Math.cos(Math.toRadians(lat2))
					* sindLng * sindLng;
		// atan2 of sqrt(a) and sqrt(1 - a) stays defined when rounding pushes a slightly outside
		// 0..1. For example, 0 degrees to 1 degree of longitude on the equator gives about 69.1
		// miles.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = earthRadius * c;
		return dist;
	}

	/**
	 * Determine if location is recent enough not to request new one
	 * @param currentPeriod
	 * @param shopLocation
	 * @return
	 */
	public static boolean isLocationTimely(int currentPeriod,
			Location shopLocation) {
		// A null location never counts as timely, so the caller will request a fresh one.
		boolean result = false;
		if (shopLocation != null) {
			long shopLocationTime = shopLocation.getTime();
			long currentTimeStamp = System.currentTimeMillis();
			// currentPeriod is in milliseconds, the same unit as Location.getTime(). A fix taken
			// 30000 ms ago with a period of 60000 is timely, and one with a period of 30000 is
			// not, because the test is strict.
			if ((shopLocationTime + currentPeriod) > currentTimeStamp) {
				result = true;
			}
		}
		Log.d(TAG, "Location timely:" + result);
		return result;
	}

	/**
	 * Sort by location to nearest, mutate list in place
	 * @param resources
	 * @param currentLocation
	 */
	public static void sortByLocation(List<PodifiResourceDisplayable> resources,
									  Location currentLocation) {
		Log.d(TAG, "Sorting by location, current location:" + currentLocation);
		// With no current location the list keeps its order. The comparator is not used to fall
		// back to date ordering here.
		if (currentLocation != null) {
			Collections.sort(resources,
					new PodifiResourceDisplayableLocationComparator(
							currentLocation));
		}
		Log.d(TAG, "Sorted by location, current location:" + currentLocation);
	}

	/**
	 * Orders items nearest first. Items without a location go after all located items. Ties in
	 * distance, and pairs where neither item has a location, fall back to newest first.
	 */
	public static class PodifiResourceDisplayableLocationComparator implements
			Comparator<PodifiResourceDisplayable> {

		private final Location currentLocation;

		public PodifiResourceDisplayableLocationComparator(
				Location currentLocation) {
			this.currentLocation = currentLocation;
		}

		@Override
		public int compare(PodifiResourceDisplayable lhs,
				PodifiResourceDisplayable rhs) {
			Location lhsLocation = lhs.getLocation();
			Location rhsLocation = rhs.getLocation();

			int result = 0;
			// With a null current location every pair is ordered by date alone, so null item
			// locations are not pushed to the end in that case.
			if ((lhsLocation == null && rhsLocation == null) || (this.currentLocation == null)) {
				result = this.createdSort(lhs, rhs);
			}
			else if (lhsLocation == null) {
				//lhs must be lower in order
				Log.d(TAG, "Location is null for an item:" + lhs.getName());
				result = 1;
			} else if (rhsLocation == null) {
				//rhs must be lower in order
				Log.d(TAG, "Location is null for an item:" + rhs.getName());
				result = -1;
			} else {
				// Find how close each item is to the current location
				float lhsDistance = this.currentLocation
						.distanceTo(lhsLocation);
				float rhsDistance = this.currentLocation
						.distanceTo(rhsLocation);
				// Distances are compared directly instead of subtracted, so a float difference is
				// never truncated to an int of 0.
				if (lhsDistance < rhsDistance) {
					//LHS must be higher in order
					result = -1;
				} else if (lhsDistance > rhsDistance) {
					//RHS must be higher in order
					result = 1;
				}
				else {
					result = this.createdSort(lhs, rhs);
				}
			}
			return result;
		}

		/**
		 * Returns 0 when either date is null or the item is neither an offer nor a loyalty scheme.
		 * Such items count as equal to everything, which can leave the sort order of dated items
		 * uneven around them.
		 */
		private int createdSort(PodifiResourceDisplayable lhs, PodifiResourceDisplayable rhs){
				// Newest first, by published date for offers and
				// state change date for loyalty schemes
				Date lhsStateChangedOn = null;
				// Offers use the published date and loyalty schemes use the state change date.
				// Both are compared on one timeline.
				if (lhs.isOffer()){
					lhsStateChangedOn = ((Offer) lhs.getObject()).getPublishedOn();

				}
				else if (lhs.isLoyaltyScheme()){
					lhsStateChangedOn = ((LoyaltyScheme) lhs.getObject()).getStateChangedOn();
				}
				Date rhsStateChangedOn = null;
				if (rhs.isOffer()){
					rhsStateChangedOn = ((Offer) rhs.getObject()).getPublishedOn();

				}
				else if (rhs.isLoyaltyScheme()){
					LoyaltyScheme scheme = (LoyaltyScheme) rhs.getObject();
					rhsStateChangedOn = scheme.getStateChangedOn();
					Log.d(TAG, "State changed on for :" + scheme.getName() + " date:" + scheme.getStateChangedOn());
				}

				int result = 0;
				if (lhsStateChangedOn != null && rhsStateChangedOn != null) {
					// The arguments are reversed, rhs against lhs, so later dates sort first.
					result = rhsStateChangedOn.compareTo(lhsStateChangedOn);
				}
				return result;
		}
	}

	public static String distanceUnit(WhiteLabelApplication podifiApplication) {
		String result = null;
		Resources resources = podifiApplication.getResources();
		boolean metricSystem = resources
				.getBoolean(R.bool.system_of_measurement_metric);
		// The unit label follows the same R.bool.system_of_measurement_metric flag as
		// distanceToLocation, so the number and the label always agree.
		if (metricSystem) {
			result = resources.getString(R.string.generic_unit_kilometres);
		} else {
			result = resources.getString(R.string.generic_unit_miles);
		}
		return result;
	}

	/**
	 * From offer location to users current location
	 * @param whiteLabelApplication
	 * @param offerLocation
	 * @return
	 */
	public static String distanceToLocation(
			WhiteLabelApplication whiteLabelApplication, Location offerLocation) {
		String result = null;
		// Returns null only when the offer has no location. A missing current location still
		// yields a formatted "0".
		if (offerLocation != null) {
			Location currentLocation = whiteLabelApplication
					.getLastKnownLocation();

			double distance = 0;
			if (currentLocation != null) {
				distance = currentLocation.distanceTo(offerLocation);
				Resources resources = whiteLabelApplication.getResources();
				// distanceTo returns metres. The non-metric branch converts to miles and the
				// metric branch converts to kilometres, matching the label.
				boolean miles = !resources
						.getBoolean(R.bool.system_of_measurement_metric);
				if (miles) {
					distance = LocationUtils.metersToMiles(distance);
				} else {
					distance = distance / 1000;
				}
			}

			BigDecimal distanceDecimal = new BigDecimal(distance);
			// Rounds up to two significant digits. For example, 1234.5 becomes 1300 and 0.4321
			// becomes 0.44, so a displayed distance is never shorter than the real one.
			distanceDecimal = distanceDecimal.round(new MathContext(2,
					RoundingMode.CEILING));

			// Grouping is off so that 1300 prints as "1300", not "1,300". Up to two decimals are
			// kept and trailing zeros are dropped.
			DecimalFormat format = new DecimalFormat();
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(0);
			format.setGroupingUsed(false);
			result = format.format(distanceDecimal);
		}
		return result;
	}

	/**
	 * Method to return a readable textual representation of location
	 *
	 * @param currentLocation
	 * @return
	 */
	public static String toString(Location currentLocation) {
		// Safe to call in log lines with a null location.
		String result = "(null)";
		if (currentLocation != null) {
			result = "[Location: (" + currentLocation.getLatitude() + ","
					+ currentLocation.getLongitude() + ") @"
					+ new Date(currentLocation.getTime()) + " acc:"
					+ currentLocation.getAccuracy() + " from:"
					+ currentLocation.getProvider() + "]";
		}
		return result;
	}

}
