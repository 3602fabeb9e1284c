/*
 * Mutable bean implementing TermsAndConditions with four strings: a key, a name, the full details
 * text and the owning account key. Each is null until its setter runs and is returned exactly as
 * stored, with no validation or trimming.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.sdk.model.TermsAndConditions;

/**
 * Terms and conditions of an offer or loyalty scheme.
 */
public class TermsAndConditionsResource implements TermsAndConditions {

    private String termsAndConditionsKey;
    private String name;
    private String details;
    /**
     * Returned through the interface, so any holder of a TermsAndConditions can read which account
     * it belongs to.
     */
    private String accountKey;

    @Override
    public String getTermsAndConditionsKey() {
        return this.termsAndConditionsKey;
    }

    public void setTermsAndConditionsKey(final String termsAndConditionsKey) {
        this.termsAndConditionsKey = termsAndConditionsKey;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getDetails() {
        return this.details;
    }

    public void setDetails(final String details) {
        this.details = details;
    }

    @Override
    public String getAccountKey() {
        return this.accountKey;
    }

    public void setAccountKey(final String accountKey) {
        this.accountKey = accountKey;
    }
}
