package com.vallera.podifi.android.client.whitelabel.lib.utils;

import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

import java.util.List;

/**
 * Utility class for standard static loyalty scheme based operations
 */
public class LoyaltyUtils {

	/**
	 * Method to determine if two balances are the same
	 *
	 * @param loyaltyBalanceA
	 * @param loyaltyBalanceB
	 * @return
	 */
	public static boolean isSame(LoyaltyScheme loyaltyBalanceA, LoyaltyScheme loyaltyBalanceB) {
		boolean result = false;
		// False when either scheme is null. A null key on the first scheme throws an exception.
		if (loyaltyBalanceA != null && loyaltyBalanceB != null) {
			result = loyaltyBalanceA.getLoyaltySchemeKey().equals(
					loyaltyBalanceB.getLoyaltySchemeKey());
		}
		return result;
	}

    /**
     * Method to fetch the match for displayable poduct, from supplied list of loyalty scheme
     * @param displayable
     * @param schemes
     * @return
     */
    public static LoyaltyScheme findMatch(PodifiResourceDisplayable displayable, List<LoyaltyScheme> schemes) {
        LoyaltyScheme result = null;
        // Returns null for a displayable that is not a loyalty scheme, or when nothing matches.
        // The first matching key wins.
        if (displayable.isLoyaltyScheme()) {
            for (LoyaltyScheme item : schemes) {
                // Schemes with no loyalty points are skipped even when their key matches.
                if (item.getLoyaltyPoints() != null) {
                    if (item.getLoyaltySchemeKey()
                            .equals(displayable.getObject(LoyaltyScheme.class).getLoyaltySchemeKey())) {
                        result = item;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
