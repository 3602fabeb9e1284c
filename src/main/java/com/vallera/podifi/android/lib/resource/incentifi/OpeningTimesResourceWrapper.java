/*
 * Implements OpeningTimes with eight slots, one per weekday plus bank, each holding an
 * OpeningTimesResource. Every getter overrides the interface method with the concrete resource
 * type and returns the field exactly as stored. An unset day therefore comes back as null; unlike
 * OfferAvailabilitiesResource, no empty value is substituted.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.sdk.model.OpeningTimes;

public class OpeningTimesResourceWrapper implements OpeningTimes {
    /**
     * Thursday's field and accessors use the four-letter thur, unlike the three-letter names of
     * the other days, so code matching these names must use getThur and setThur.
     */
    private OpeningTimesResource mon;
    
    private OpeningTimesResource tue;
    
    private OpeningTimesResource wed;
    
    private OpeningTimesResource thur;
    
    private OpeningTimesResource fri;
    
    private OpeningTimesResource sat;
    
    private OpeningTimesResource sun;
    
    /**
     * The eighth slot, bank, is not a weekday and is read only through getBank.
     */
    private OpeningTimesResource bank;


    @Override
    public OpeningTimesResource getMon() {
        return this.mon;
    }

    public void setMon(OpeningTimesResource mon) {
        this.mon = mon;
    }

    @Override
    public OpeningTimesResource getTue() {
        return this.tue;
    }

    public void setTue(OpeningTimesResource tue) {
        this.tue = tue;
    }

    @Override
    public OpeningTimesResource getWed() {
        return this.wed;
    }

    public void setWed(OpeningTimesResource wed) {
        this.wed = wed;
    }

    @Override
    public OpeningTimesResource getThur() {
        return this.thur;
    }

    public void setThur(OpeningTimesResource thur) {
        this.thur = thur;
    }

    @Override
    public OpeningTimesResource getFri() {
        return this.fri;
    }

    public void setFri(OpeningTimesResource fri) {
        this.fri = fri;
    }

    @Override
    public OpeningTimesResource getSat() {
        return this.sat;
    }

    public void setSat(OpeningTimesResource sat) {
        this.sat = sat;
    }

    @Override
    public OpeningTimesResource getSun() {
        return this.sun;
    }

    public void setSun(OpeningTimesResource sun) {
        this.sun = sun;
    }

    @Override
    public OpeningTimesResource getBank() {
        return this.bank;
    }

    public void setBank(OpeningTimesResource bank) {
        this.bank = bank;
    }
}
