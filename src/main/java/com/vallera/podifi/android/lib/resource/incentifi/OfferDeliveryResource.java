/*
 * Extends the base delivery with a list of validation records and a synchronization state;
 * together with the inherited getters these satisfy OfferPrivate.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.lib.platform.comms.SynchronizationState;

import java.util.ArrayList;
import java.util.List;

public class OfferDeliveryResource extends OfferDeliveryBaseResource implements OfferPrivate {

    /**
     * Starts empty so addValidation can append straight away. setValidations swaps in the caller's
     * list, after which addValidation writes into that list.
     */
    private List<OfferDeliveryValidationResource> validations = new ArrayList<OfferDeliveryValidationResource>();

    /**
     * A newly constructed delivery reports SYNCHRONIZED until a caller sets another state.
     */
    private SynchronizationState synchronizationState = SynchronizationState.SYNCHRONIZED;

    @Override
    public SynchronizationState getSynchronizationState() {
        return this.synchronizationState;
    }

    @Override
    public void setSynchronizationState(SynchronizationState syncState) {
        this.synchronizationState = syncState;
    }

    @Override
    public List<OfferDeliveryValidationResource> getValidations() {
        return this.validations;
    }

    public void setValidations(List<OfferDeliveryValidationResource> validations) {
        this.validations = validations;
    }

    public void addValidation(OfferDeliveryValidationResource validation) {
        this.validations.add(validation);
    }

}
