/*
 * Turns any Beacon into a mutable resource with its own fields. The static get reads each of the
 * twelve Beacon getters and passes the value to the matching setter. The overriding getters then
 * return these fields, so once a resource is built it answers for itself, whatever the source
 * Beacon does afterwards.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.vallera.podifi.android.sdk.model.Beacon;

/**
 * A beacon as checked with the platform, with the screen it leads to.
 */
public class BeaconResource extends Beacon {

    private String uuid;
    private String major;
    private String minor;
    private String username;
    private String consumerKey;
    private String screen;
    private String screenTitle;
    private String action;
    private String resource;
    private String location;
    private String title;
    private String message;

    /**
     * Copy of any beacon as a resource.
     */
    public static BeaconResource get(final Beacon beacon) {
        // get needs a non-null beacon; with null, the first getter call throws a
        // NullPointerException.
        BeaconResource result = new BeaconResource();
        // The values are copied as string references, and strings are immutable, so later changes
        // to the copy's fields do not reach the source beacon.
        result.setUuid(beacon.getUuid());
        result.setMajor(beacon.getMajor());
        result.setMinor(beacon.getMinor());
        result.setUsername(beacon.getUsername());
        result.setConsumerKey(beacon.getConsumerKey());
        result.setScreen(beacon.getScreen());
        result.setScreenTitle(beacon.getScreenTitle());
        result.setAction(beacon.getAction());
        result.setResource(beacon.getResource());
        result.setLocation(beacon.getLocation());
        result.setTitle(beacon.getTitle());
        result.setMessage(beacon.getMessage());
        return result;
    }

    /**
     * This getter and the ones below override Beacon's and read only this class's fields, so a
     * caller that holds the object as a Beacon sees whatever the setters stored.
     */
    @Override
    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    /**
     * major and minor are kept as strings, so no numeric range is checked here and any text passes
     * through unchanged.
     */
    @Override
    public String getMajor() {
        return this.major;
    }

    public void setMajor(final String major) {
        this.major = major;
    }

    @Override
    public String getMinor() {
        return this.minor;
    }

    public void setMinor(final String minor) {
        this.minor = minor;
    }

    @Override
    public String getUsername() {
        return this.username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    @Override
    public String getConsumerKey() {
        return this.consumerKey;
    }

    public void setConsumerKey(final String consumerKey) {
        this.consumerKey = consumerKey;
    }

    @Override
    public String getScreen() {
        return this.screen;
    }

    public void setScreen(final String screen) {
        this.screen = screen;
    }

    @Override
    public String getScreenTitle() {
        return this.screenTitle;
    }

    public void setScreenTitle(final String screenTitle) {
        this.screenTitle = screenTitle;
    }

    @Override
    public String getAction() {
        return this.action;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    @Override
    public String getResource() {
        return this.resource;
    }

    public void setResource(final String resource) {
        this.resource = resource;
    }

    @Override
    public String getLocation() {
        return this.location;
    }

    public void setLocation(final String location) {
        this.location = location;
    }

    /**
     * title and message are copied like the other fields, with no default when the source returns
     * null.
     */
    @Override
    public String getTitle() {
        return this.title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
}
