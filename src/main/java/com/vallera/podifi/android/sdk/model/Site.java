/*
 * Describes a site: its key, name, description, pods, location, account key, image, opening
 * details and hours, address, contact details and the keys of its site groups.
 */
package com.vallera.podifi.android.sdk.model;

import android.location.Location;

import java.util.List;

public interface Site {

    String getSiteKey();

    String getName();

    String getDescription();

    List<String> getPods();

    Location getLocation();

    String getAccountKey();

    String getImageUrl();

    String getOpeningDetails();

    OpeningHours getOpeningHours();

    Address getAddress();

    String getContactName();

    String getContactEmail();

    String getContactPhone();

    List<String> getSiteGroupKeys();

}
