/*
 * Describes a user's profile: names, contact details, password, sex, birth data, postcode and
 * free-form string attributes. The nested Builder owns one ConsumerResource, either empty or
 * seeded from an existing Consumer. Every chained setter writes straight into that resource, and
 * build hands back the same instance, so the Builder and the result share state.
 */
package com.vallera.podifi.android.sdk.model;

import com.vallera.podifi.android.lib.resource.core.ConsumerResource;

import java.util.Map;

public abstract class Consumer {

    public abstract String getUserName();

    public abstract String getFirstName();

    public abstract String getLastName();

    public abstract String getEmail();

    public abstract String getPassword();

    public abstract String getPhoneNumber();

    public abstract Sex getSex();

    public abstract String getMonthYearOfBirth();

    public abstract Map<String, String> getAttributes();

    public abstract String getPostcode();

    public abstract String getDob();

    public static class Builder {

        private ConsumerResource consumerResource;

        /**
         * Starts from an empty ConsumerResource, so any field never set keeps that class's
         * default.
         */
        public Builder() {
            consumerResource = new ConsumerResource();
        }

        /**
         * Seeds the resource from an existing Consumer, which lets a caller change a few fields of
         * a profile and keep the rest.
         */
        public Builder(Consumer consumer) {
            consumerResource = new ConsumerResource(consumer);
        }

        public Builder setUserName(String userName) {
            consumerResource.setUserName(userName);
            return this;
        }

        public Builder setFirstName(String firstName) {
            consumerResource.setFirstName(firstName);
            return this;
        }

        public Builder setLastName(String lastName) {
            consumerResource.setLastName(lastName);
            return this;
        }

        public Builder setEmail(String email) {
            consumerResource.setEmail(email);
            return this;
        }

        public Builder setPassword(String password) {
            consumerResource.setPassword(password);
            return this;
        }

        public Builder setPhoneNumber(String phoneNumber) {
            consumerResource.setPhoneNumber(phoneNumber);
            return this;
        }

        public Builder setSex(Sex sex) {
            consumerResource.setSex(sex);
            return this;
        }

        public Builder setMonthYearOfBirth(String monthYearOfBirth) {
            consumerResource.setMonthYearOfBirth(monthYearOfBirth);
            return this;
        }

        public Builder setAttributes(Map<String, String> attributes) {
            consumerResource.setAttributes(attributes);
            return this;
        }

        public Builder setPostcode(String postcode) {
            consumerResource.setPostcode(postcode);
            return this;
        }

        public Builder setDob(String dob) {
            consumerResource.setDob(dob);
            return this;
        }

        /**
         * Returns the builder's own resource rather than a new object, so a setter called after
         * build also changes the Consumer already returned; use a fresh Builder for each profile.
         */
        public Consumer build() {
            return consumerResource;
        }
    }

}
