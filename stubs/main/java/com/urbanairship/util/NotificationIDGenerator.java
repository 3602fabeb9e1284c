// Stand-in for Urban Airship's NotificationIDGenerator: hands out increasing notification ids (from
// 1000, wrapping back there before overflow) for this process.
package com.urbanairship.util;

public final class NotificationIDGenerator {

    private static final int START = 1000;

    private static int nextId = START;

    private NotificationIDGenerator() {
    }

    public static synchronized int nextID() {
        int id = nextId;
        nextId = (nextId == Integer.MAX_VALUE) ? START : nextId + 1;
        return id;
    }
}
