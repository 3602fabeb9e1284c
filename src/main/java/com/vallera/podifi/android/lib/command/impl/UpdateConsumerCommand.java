/*
 * Merges new consumer details into the command's current consumer and refreshes its device data
 * from the Android context. It then sends the merged consumer, together with the stored one, to
 * the platform and saves the platform's answer locally. SUCCESS carries the saved result, while
 * the connection and general failure callbacks send FAILED_NO_CONNECTION or FAILED with no
 * consumer.
 */
package com.vallera.podifi.android.lib.command.impl;

import android.content.Context;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.DatabaseHandler;
import com.vallera.podifi.android.lib.platform.comms.PlatformClientUtils;
import com.vallera.podifi.android.lib.resource.core.ConsumerResource;
import com.vallera.podifi.android.sdk.message.UpdateConsumerMessage;
import com.vallera.podifi.android.sdk.model.Consumer;

/**
 * Represents the core logic for updating the consumer details on the
 * platform
 */
public class UpdateConsumerCommand extends
        BaseCommand<UpdateConsumerMessage, Consumer> {
    private final PlatformClientUtils platformUtils;
    private final ConsumerResource newConsumer;
    private final Context context;

    /**
     * Constructor
     *
     * @param consumer
     *            The specific registered consumer or null
     * @param platformUtil
     *            The platform communication utility
     * @param dbHandler
     *            The utility for managing the persistence operations
     */
    public UpdateConsumerCommand(final Context context,
            final ConsumerResource consumer,
            final PlatformClientUtils platformUtil,
            final DatabaseHandler dbHandler) {
        super(dbHandler);
        this.platformUtils = platformUtil;
        this.newConsumer = consumer;
        this.context = context;
    }

    @Override
    public Consumer onCall() throws Exception {
        // The copy runs before the device refresh, so the refresh acts on the merged consumer and
        // its context-derived values are the ones sent.
        ResourceUtils.copyTo(this.consumer, true, newConsumer);
        ResourceUtils.populateDeviceResource(this.consumer.getDevice(), context);

        // The stored consumer is read before setConsumer replaces it, so the platform call
        // receives both the previous and the updated state.
        ConsumerResource existingConsumer = dbHandler.getConsumer();

        Consumer result = platformUtils.updateConsumer(existingConsumer,
                this.consumer);
        // Local storage changes only after the platform call returns; if that call throws, the
        // stored consumer stays as it was.
        dbHandler.setConsumer(result);
        sendMessage(new UpdateConsumerMessage(UpdateConsumerMessage.Type.SUCCESS, result));
        return result;
    }

    @Override
    protected void onConnectionFailure() {
        sendMessage(new UpdateConsumerMessage(UpdateConsumerMessage.Type.FAILED_NO_CONNECTION, null));
    }

    @Override
    protected void onFailure() {
        sendMessage(new UpdateConsumerMessage(UpdateConsumerMessage.Type.FAILED, null));
    }
}
