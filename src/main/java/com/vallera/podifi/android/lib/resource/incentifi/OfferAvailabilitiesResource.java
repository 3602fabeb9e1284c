/*
 * Stores one list of OfferAvailabilityResource per weekday and exposes them through the
 * OfferAvailabilities interface. Setters store the resource-typed lists as given. Each interface
 * getter passes its day's list and OfferAvailability.class to ResourceUtils.emptyOrList and
 * returns the result typed as List<OfferAvailability>. So the stored field type and the returned
 * interface type differ, and that conversion runs on every read rather than once on write.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.sdk.model.OfferAvailabilities;
import com.vallera.podifi.android.sdk.model.OfferAvailability;

import java.util.List;

public class OfferAvailabilitiesResource implements OfferAvailabilities {

    /**
     * The fields are package-private, so code in the same package can read or replace a day's list
     * directly, bypassing both the setters and the emptyOrList call in the getters.
     */
    List<OfferAvailabilityResource> monday;
    
    List<OfferAvailabilityResource> tuesday;
    
    List<OfferAvailabilityResource> wednesday;
    
    List<OfferAvailabilityResource> thursday;
    
    List<OfferAvailabilityResource> friday;
    
    List<OfferAvailabilityResource> saturday;
    
    List<OfferAvailabilityResource> sunday;

    @Override
    public List<OfferAvailability> getMonday() {
        // All seven getters follow this same pattern; a change to how one day's list is produced
        // has to be repeated in the other six to keep the days consistent.
        return ResourceUtils.emptyOrList(monday, OfferAvailability.class);
    }

    public void setMonday(List<OfferAvailabilityResource> monday) {
        this.monday = monday;
    }

    @Override
    public List<OfferAvailability> getTuesday() {
        return ResourceUtils.emptyOrList(tuesday, OfferAvailability.class);
    }

    public void setTuesday(List<OfferAvailabilityResource> tuesday) {
        this.tuesday = tuesday;
    }

    @Override
    public List<OfferAvailability> getWednesday() {
        return ResourceUtils.emptyOrList(wednesday, OfferAvailability.class);
    }

    public void setWednesday(List<OfferAvailabilityResource> wednesday) {
        this.wednesday = wednesday;
    }

    @Override
    public List<OfferAvailability> getThursday() {
        return ResourceUtils.emptyOrList(thursday, OfferAvailability.class);
    }

    public void setThursday(List<OfferAvailabilityResource> thursday) {
        this.thursday = thursday;
    }

    @Override
    public List<OfferAvailability> getFriday() {
        return ResourceUtils.emptyOrList(friday, OfferAvailability.class);
    }

    public void setFriday(List<OfferAvailabilityResource> friday) {
        this.friday = friday;
    }

    @Override
    public List<OfferAvailability> getSaturday() {
        return ResourceUtils.emptyOrList(saturday, OfferAvailability.class);
    }

    public void setSaturday(List<OfferAvailabilityResource> saturday) {
        this.saturday = saturday;
    }

    @Override
    public List<OfferAvailability> getSunday() {
        return ResourceUtils.emptyOrList(sunday, OfferAvailability.class);
    }

    public void setSunday(List<OfferAvailabilityResource> sunday) {
        this.sunday = sunday;
    }

}
