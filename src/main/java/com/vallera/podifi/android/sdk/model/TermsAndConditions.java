package com.vallera.podifi.android.sdk.model;

/**
 * Terms and conditions of an offer or loyalty scheme.
 */
public interface TermsAndConditions {

    /**
     * accountKey ties the terms to an account.
     */
    String getTermsAndConditionsKey();

    String getName();

    String getDetails();

    String getAccountKey();
}
