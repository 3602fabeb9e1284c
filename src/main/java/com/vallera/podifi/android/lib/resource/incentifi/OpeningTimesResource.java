package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.sdk.model.OpeningHour;

/**
 * Opening period of a store on one day.
 */
public class OpeningTimesResource implements OpeningHour {

    private String day;
    private String startTime;
    private String endTime;

    @Override
    public String getDay() {
        return this.day;
    }

    public void setDay(final String day) {
        this.day = day;
    }

    @Override
    public String getStartTime() {
        return this.startTime;
    }

    public void setStartTime(final String startTime) {
        this.startTime = startTime;
    }

    @Override
    public String getEndTime() {
        return this.endTime;
    }

    public void setEndTime(final String endTime) {
        this.endTime = endTime;
    }
}
