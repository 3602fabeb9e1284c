/*
 * Handles pod protocol exchanges over a Bluetooth LE link through a BtLePodManager. Every exchange
 * first requires connect to succeed within 15 seconds. An announce request is answered locally
 * with a version 2.0 announce response, without using the link. A validation report request is
 * serialized, sent, and its reply deserialized, while any other verb yields null.
 */
package com.vallera.podifi.android.lib.pod.comms;

import android.util.Log;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceRequest;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodAnnounceResponse;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocolException;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocolMessage;
import com.vallera.podifi.android.lib.pod.comms.protocol.PodValidationReportRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class BtLePodClient implements PodClient {
    private static final String TAG = BtLePodClient.class.getSimpleName();

    /**
     * Milliseconds, passed to BtLePodManager.connect(int).
     */
    private static final int CONNECTION_TIMEOUT = 15000;

    private final BtLePodManager podManager;

    public BtLePodClient(final BtLePodManager podManager) {
        this.podManager = podManager;
    }

    @Override
    public PodProtocolMessage exchange(PodProtocolMessage msg) throws Exception {
        // A false result becomes a PodProtocolException, so a failed connection never shows up as
        // a null reply.
        if(!podManager.connect(CONNECTION_TIMEOUT)) {
            throw new PodProtocolException("Could not connect!");
        }

        PodProtocolMessage podResponse = null;

        if(msg.getVerb().equals(PodAnnounceRequest.VERB)) {
            Log.d(TAG, "Got announce, responding with dummy announce!");
            final PodAnnounceResponse.Builder builder =
                    new PodAnnounceResponse.Builder(PodProtocol.PodProtocolVersion.V2_0);
            podResponse = builder.build();
        } else if(msg.getVerb().equals(PodValidationReportRequest.VERB)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            PodProtocol.serialize(msg, out);
            byte[] resBytes = podManager.sendAndReceive(out.toByteArray());

            // A null reply from the manager leaves podResponse null rather than raising an error.
            if(resBytes != null)
                podResponse = PodProtocol.deserialize(new BufferedInputStream(new ByteArrayInputStream(resBytes)));

            // Arrays.toString prints "null" when no bytes came back.
            Log.d(TAG, "Got result:" + Arrays.toString(resBytes));
        }

        return podResponse;
    }

    @Override
    public boolean isPodConnected() {
        // Delegates to the manager and makes no connection attempt.
        return this.podManager.isConnected();
    }

    @Override
    public void close() {
        //NOT IMPLEMENTED
    }
}
