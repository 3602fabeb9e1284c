/*
 * Holds a site's address and map position as a mutable bean. Each Address getter returns the field
 * its matching setter last stored; nothing is checked, formatted or derived.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.vallera.podifi.android.sdk.model.Address;

/**
 * Postal address and position of a site.
 */
public class AddressResource implements Address {

    private String addressLineOne;
    private String addressLineTwo;
    private String city;
    private String postCode;
    /**
     * Latitude and longitude are primitive doubles, so a position that was never set reads as 0.0,
     * 0.0 rather than null. Code that checks whether a position is present cannot tell it apart
     * from a real point at zero.
     */
    private double latitude;
    private double longitude;

    @Override
    public String getAddressLineOne() {
        return this.addressLineOne;
    }

    public void setAddressLineOne(final String addressLineOne) {
        this.addressLineOne = addressLineOne;
    }

    @Override
    public String getAddressLineTwo() {
        return this.addressLineTwo;
    }

    public void setAddressLineTwo(final String addressLineTwo) {
        this.addressLineTwo = addressLineTwo;
    }

    @Override
    public String getCity() {
        return this.city;
    }

    public void setCity(final String city) {
        this.city = city;
    }

    @Override
    public String getPostCode() {
        return this.postCode;
    }

    public void setPostCode(final String postCode) {
        this.postCode = postCode;
    }

    @Override
    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    @Override
    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }
}
