/*
 * Holds a consumer's profile as mutable fields behind the Consumer getters. It also carries two
 * things Consumer's getters here do not cover: the userKey and the device. It can start empty, or
 * copied from another Consumer through ResourceUtils. The sync helper sets the device on it and
 * stores the whole object through DatabaseHandler.setConsumer.
 */
package com.vallera.podifi.android.lib.resource.core;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.sdk.model.Consumer;
import com.vallera.podifi.android.sdk.model.Sex;

import java.util.Collections;
import java.util.Map;

/**
 * A consumer as exchanged with the platform and stored on the device, including its password and device.
 */
public class ConsumerResource extends Consumer {

    /**
     * userKey has no Consumer override, so it is reachable only through this class's own getter.
     */
    private String userKey;
    private String userName;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private Sex sex;
    /**
     * monthYearOfBirth and dob are separate strings; nothing here derives one from the other or
     * checks their format.
     */
    private String monthYearOfBirth;
    private Map<String, String> attributes;
    private String postcode;
    private String dob;
    /**
     * execUpdateConsumerDevice sets this to the device the platform returns, or to the device it
     * sent when the platform returns none.
     */
    private DeviceResource device;

    /**
     * An empty consumer whose fields are all null until set, so it can be filled field by field
     * through the setters.
     */
    public ConsumerResource() {
    }

    /**
     * Copies the consumer's profile fields (not its key or device).
     */
    public ConsumerResource(final Consumer consumer) {
        ResourceUtils.copyTo(this, false, consumer);
    }

    public String getUserKey() {
        return this.userKey;
    }

    public void setUserKey(final String userKey) {
        this.userKey = userKey;
    }

    @Override
    public String getUserName() {
        return this.userName;
    }

    public void setUserName(final String userName) {
        this.userName = userName;
    }

    @Override
    public String getPassword() {
        return this.password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    @Override
    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    @Override
    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String getEmail() {
        return this.email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    @Override
    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public void setPhoneNumber(final String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public Sex getSex() {
        return this.sex;
    }

    public void setSex(final Sex sex) {
        this.sex = sex;
    }

    @Override
    public String getMonthYearOfBirth() {
        return this.monthYearOfBirth;
    }

    public void setMonthYearOfBirth(final String monthYearOfBirth) {
        this.monthYearOfBirth = monthYearOfBirth;
    }

    @Override
    public Map<String, String> getAttributes() {
        // a consumer the platform sends with no attributes reads as one with none
        return this.attributes != null ? this.attributes : Collections.<String, String>emptyMap();
    }

    /**
     * The given map is kept by reference, so later changes to it show through getAttributes.
     * Passing null stores null, and the getter then reports an empty map.
     */
    public void setAttributes(final Map<String, String> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String getPostcode() {
        return this.postcode;
    }

    public void setPostcode(final String postcode) {
        this.postcode = postcode;
    }

    @Override
    public String getDob() {
        return this.dob;
    }

    public void setDob(final String dob) {
        this.dob = dob;
    }

    public DeviceResource getDevice() {
        return this.device;
    }

    public void setDevice(final DeviceResource device) {
        this.device = device;
    }
}
