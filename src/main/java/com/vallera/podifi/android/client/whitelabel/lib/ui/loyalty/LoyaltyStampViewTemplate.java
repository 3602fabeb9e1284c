package com.vallera.podifi.android.client.whitelabel.lib.ui.loyalty;

import android.view.View;

import com.vallera.podifi.android.sdk.model.LoyaltyScheme;

/**
 * A way of drawing the stamps of a loyalty scheme.
 */
public interface LoyaltyStampViewTemplate {

    /**
     * @return the view showing the stamps
     */
    View getView();

    /**
     * Takes the stamps of the given scheme.
     */
    void update(LoyaltyScheme scheme);
}
