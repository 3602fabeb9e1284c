/*
 * Checks that executeSerial runs commands sharing a tag one after another, in the order they were
 * submitted, while a command under another tag runs without waiting for them. Each command appends
 * "start" and "end" events to a shared list. One latch holds the first "sync" command, and another
 * counts the four completions, so the test can see "other" finish while "sync" is still blocked.
 */
package com.vallera.podifi.android.lib.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallera.podifi.android.sdk.message.MessageListener;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PodifiCommandExecutorImplTest {

    /**
     * Commands append from the executor's threads while the test thread reads, so the list must be
     * safe for concurrent use.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Test
    public void sameTagRunsInOrderOneAtATimeWhileOtherTagsGoOn() throws Exception {
        PodifiCommandExecutor executor = new PodifiCommandExecutorImpl();
        // Only s1 gets this latch, so s1 stays blocked until the test counts it down.
        CountDownLatch release = new CountDownLatch(1);
        // One count per command submitted below, so reaching zero means all four have finished.
        CountDownLatch done = new CountDownLatch(4);
        executor.executeSerial(command("s1", release, done), "sync");
        executor.executeSerial(command("s2", null, done), "sync");
        executor.executeSerial(command("s3", null, done), "sync");
        executor.executeSerial(command("other", null, done), "other");

        // "sync" is held up by s1, yet the "other" queue has its own thread
        assertTrue(waitFor("other"));
        // s2 not having started while s1 is blocked shows that the same tag waits.
        assertFalse(events.contains("start s2"));
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The "other" events may fall anywhere between the "sync" ones, so they are removed before
        // the exact order is compared.
        events.removeAll(Arrays.asList("start other", "end other"));
        assertEquals(Arrays.asList("start s1", "end s1", "start s2", "end s2", "start s3", "end s3"), events);
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and checks once more after the loop, so a timeout
     * returns false.
     */
    private boolean waitFor(final String name) throws InterruptedException {
        for (int i = 0; i < 500 && !events.contains("end " + name); i++) {
            Thread.sleep(10);
        }
        return events.contains("end " + name);
    }

    /**
     * A null wait latch means the command does not block.
     */
    private PodifiCommand<String, Object> command(final String name, final CountDownLatch wait,
                                                  final CountDownLatch done) {
        return new PodifiCommand<String, Object>() {
            @Override
            public String call() throws Exception {
                events.add("start " + name);
                if (wait != null) {
                    // The bounded wait keeps a broken executor from hanging the test; the result
                    // is ignored.
                    wait.await(5, TimeUnit.SECONDS);
                }
                // The short sleep widens the window, so two same-tag commands running at once
                // would interleave their start and end events.
                Thread.sleep(20);
                events.add("end " + name);
                // Counting down after the end event is recorded means that once done reaches zero,
                // every end event is already in the list.
                done.countDown();
                return name;
            }

            @Override
            public void addMessageListener(final MessageListener<Object> listener) {
            }

            @Override
            public void removeMessageListener(final MessageListener<Object> listener) {
            }
        };
    }
}
