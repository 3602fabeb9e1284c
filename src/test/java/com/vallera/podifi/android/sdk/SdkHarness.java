package com.vallera.podifi.android.sdk;

import static org.junit.Assert.assertNotNull;

import com.vallera.podifi.android.lib.common.util.ResourceUtils;
import com.vallera.podifi.android.lib.persistence.impl.CachingDatabaseHandler;
import com.vallera.podifi.android.sdk.message.ConfirmConsumerDeviceMessage;
import com.vallera.podifi.android.sdk.message.LoadOffersMessage;
import com.vallera.podifi.android.sdk.message.LoginConsumerMessage;
import com.vallera.podifi.android.sdk.message.MessageListener;
import com.vallera.podifi.android.sdk.model.Consumer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * What the SDK's tests and the app's harness share: the credentials of the stand-in's channel, a
 * listener that waits for a call's answer, a login that confirms this device, and a new process's
 * empty offer cache and unmade JSON mapper.
 */
public final class SdkHarness {

    private SdkHarness() {
    }

    /** The credentials of the platform stand-in's channel at that URL. */
    public static PodifiCredentials credentials(final String url) {
        // The same fixed channel key for every URL. Only the server address varies.
        return new PodifiCredentials.Builder().setServerUrl(url).setChannelKey("whitelabel-channel").build();
    }

    /**
     * Logs the consumer in, confirming this device when the platform asks (409 code 30); answers the
     * last login's message.
     */
    public static LoginConsumerMessage login(final PodifiSdk sdk, final String userName, final String password)
            throws InterruptedException {
        Consumer consumer = new Consumer.Builder().setUserName(userName).setPassword(password).build();
        Listener<LoginConsumerMessage> login = new Listener<LoginConsumerMessage>();
        sdk.loginConsumer(login, consumer);
        LoginConsumerMessage first = login.last();
        // Anything but a request to confirm the device, failures included, is returned as is.
        if (first.getType() != LoginConsumerMessage.Type.FAILED_DEVICE_CONFIRM_NEEDED) {
            return first;
        }
        Listener<ConfirmConsumerDeviceMessage> confirm = new Listener<ConfirmConsumerDeviceMessage>();
        sdk.confirmConsumerDevice(confirm);
        // The confirmation's result is not checked; the second login's answer shows whether it
        // worked.
        confirm.last();
        // The same listener is reused. Its queue is empty because last() took the first answer.
        sdk.loginConsumer(login, consumer);
        return login.last();
    }

    /**
     * The offer cache outlives an SDK instance in the process (a static map); a new process starts
     * with it empty and fills it from SQLite. The shared JSON mapper is made again on first use, in
     * the device's zone of that time.
     */
    public static void restartProcess() {
        try {
            Field cache = CachingDatabaseHandler.class.getDeclaredField("offerCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            Field mapper = ResourceUtils.class.getDeclaredField("utcTimezoneMapper");
            mapper.setAccessible(true);
            // Set to null so the next use makes a new mapper.
            mapper.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If a field is renamed or missing, the test fails instead of running against a stale
            // cache.
            throw new AssertionError(e);
        }
    }

    /**
     * Collects a call's messages. The dispatcher holds listeners weakly, so the test keeps this one.
     */
    public static final class Listener<M> implements MessageListener<M> {
        /**
         * Unbounded. Messages that come after last() returns stay queued for the next last().
         */
        private final BlockingQueue<M> messages = new LinkedBlockingQueue<M>();

        @Override
        public void onMessage(final M message) {
            messages.add(message);
        }

        /**
         * The call's final message (loadOffers sends IN_PROGRESS ones before it); waits up to 10 s.
         */
        public M last() throws InterruptedException {
            M message;
            do {
                message = messages.poll(10, TimeUnit.SECONDS);
                assertNotNull("no message within 10 s", message);
            } while (message instanceof LoadOffersMessage
                    && ((LoadOffersMessage) message).getType() == LoadOffersMessage.Type.IN_PROGRESS);
            return message;
        }
    }
}
