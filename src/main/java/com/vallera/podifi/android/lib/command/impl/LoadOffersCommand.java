/*
 * Loads the signed-in consumer's offers through the database handler and reports them as
 * LoadOffersMessage updates. If the handler is still loading, onCall registers a listener and then
 * blocks on a one-count latch. While it waits, the listener appends each matching offer to the
 * shared offersList and sends an in-progress message, and its completion callback releases the
 * latch. After that the list is rebuilt from the offer provider, keeping only AVAILABLE offers
 * whose user key matches the consumer, and a success message carries it. Any exception sends a
 * failed message and returns an empty list.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.util.Log;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.persistence.OfferProvider;
import com.vallera.podifi.android.lib.persistence.impl.CachingDatabaseHandler;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.lib.resource.incentifi.OfferPrivate;
import com.vallera.podifi.android.sdk.message.LoadOffersMessage;
import com.vallera.podifi.android.sdk.model.Offer;
import com.vallera.podifi.android.sdk.model.OfferStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LoadOffersCommand extends BaseCommand<LoadOffersMessage, List<Offer>>
{
    private static String TAG = LoadOffersCommand.class.getSimpleName();
    /**
     * The listener shares offersList and the latch with onCall, and onLoadComplete is the only
     * place the latch is counted down.
     */
    private final CachingDatabaseHandler.LoadingListener loadingListener = new CachingDatabaseHandler.LoadingListener()
    {
        @Override
        public void onLoadProgress(OfferPrivate offer)
        {
            final ConsumerResource consumer = dbHandler.getConsumer();
            // Progress offers are filtered by user key only, not by status, so in-progress
            // messages can include offers that are not AVAILABLE.
            if ( offer.getUserKey().equals( consumer.getUserKey() ) )
            {
                offersList.add( ResourceUtils.asOffer( offer ) );
                sendUpdate();
            }
        }//onLoadProgress

        @Override
        public void onLoadComplete()
        {
            loadingCountdown.countDown();
        }//onLoadComplete
    };
    /**
     * current offers list
     */
    private List<Offer> offersList;
    private CountDownLatch loadingCountdown;

    public LoadOffersCommand(DatabaseHandler dbHandler)
    {
        super(dbHandler);
        // With a count of 1, a single onLoadComplete lets await return. The latch is created once
        // per command, so a later call on the same instance after completion would not wait.
        this.loadingCountdown = new CountDownLatch( 1 );
        this.offersList = new ArrayList<Offer>();
    }

    @Override
    List<Offer> onCall() throws Exception
    {
        List<Offer> offers = null;
        // failed stays true unless every step up to sendComplete finishes. On an exception, offers
        // is still null and is replaced below by an immutable empty list, so callers never get
        // null.
        boolean failed = true;

        try
        {
            if ( dbHandler.isLoading() )
            {
                dbHandler.setLoadingListener( loadingListener );
                try
                {
                    // Blocks until the listener's onLoadComplete. Interruption or any other
                    // exception is swallowed, and the offers are read from the provider anyway.
                    loadingCountdown.await();
                }
                catch (Exception ignored)
                {
                }
            }

            final ConsumerResource consumer = dbHandler.getConsumer();

            final OfferProvider offerProvider = dbHandler.getOfferProvider();
            final Collection<OfferPrivate> offersCollection = offerProvider.getOffers();
            Log.d( TAG, "Got offer provider with:" + offersCollection.size() + " offers" );

            // The offers the listener added during loading are read again here.
            offersList.clear();
            for ( OfferPrivate o : offersCollection )
            {
                // An offer with the consumer's key but a status other than AVAILABLE is logged
                // with the same key-mismatch message as an offer for another user.
                if ( o.getUserKey().equals( consumer.getUserKey() ) &&
                     o.getStatus() == OfferStatus.AVAILABLE )
                {
                    offersList.add( ResourceUtils.asOffer( o ) );
                }
                else
                {
                    Log.d( TAG, "Offer not valid for consumer offer user key:" + o.getUserKey() +
                                " consumer key:" + consumer.getUserKey() );
                }
            }//for..list of offers

            sendComplete();
            failed = false;
            // The returned list is the same offersList instance that was passed to sendComplete.
            offers = offersList;
        }
        catch (Exception exp)
        {
            Log.e( TAG, "Failure loading offers", exp );
            sendFailed();
        }

        if ( failed )
        {
            offers = Collections.emptyList();
        }
        return offers;
    }//onCall

    private void sendUpdate()
    {
        sendMessage( new LoadOffersMessage( LoadOffersMessage.Type.IN_PROGRESS, offersList ) );
    }//sendUpdate

    private void sendComplete()
    {
        sendMessage( new LoadOffersMessage( LoadOffersMessage.Type.SUCCESS, offersList ) );
    }//sendComplete

    private void sendFailed()
    {
        // A failure message carries null, not an empty list.
        sendMessage( new LoadOffersMessage( LoadOffersMessage.Type.FAILED, null ) );
    }//sendFailed

    @Override
    protected void onFailure()
    {
        // Sends the same FAILED message as the catch block in onCall.
        sendFailed();
    }//onFailure
}
