/*
 * Checks PodProtocol's text framing in both directions. An announce acknowledgement is serialized
 * to a byte stream, its first line and trailing blank line are checked, and then it is
 * deserialized back into a PodAnnounceResponse with every field equal. A second test feeds two
 * hand-framed messages, one with an unknown version and one with an unknown verb, and expects
 * deserialize to throw PodProtocolException for each.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vallera.podifi.android.lib.pod.comms.protocol.PodProtocol.PodProtocolVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PodProtocolTest {

    @Test
    public void announceAckRoundTripsThroughTheFraming() throws Exception {
        PodAnnounceResponse sent = new PodAnnounceResponse.Builder(PodProtocolVersion.V1_0)
                .setPodMac("00:11:22:33:44:55").setSiteGroups("sg1,sg2").setTransactionId("tx-1").build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PodProtocol.serialize(sent, out);
        // ByteArrayOutputStream.toString decodes with the platform default charset, which is
        // enough for this ASCII wire text.
        String wire = out.toString();
        // Passing the wire text as the assertion message shows the whole frame when the check
        // fails.
        assertTrue(wire, wire.startsWith("ANNOUNCE-ACK podifi/1.0 "));
        assertTrue(wire, wire.endsWith("\n\n"));

        // The cast holds only because deserialize picks the response type from the frame's verb.
        PodAnnounceResponse read = (PodAnnounceResponse) PodProtocol.deserialize(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(PodProtocolVersion.V1_0, read.getProtocolVersion());
        assertEquals("00:11:22:33:44:55", read.getPodMac());
        assertEquals("sg1,sg2", read.getSiteGroups());
        assertEquals("tx-1", read.getTransactionid());
    }

    @Test
    public void unknownProtocolVersionAndVerbAreRefused() throws Exception {
        // Each message is framed like a real one, so only its version or its verb can be the
        // reason it is refused.
        for (String msg : new String[] {"ANNOUNCE-ACK podifi/3.0 2\n\n", "HELLO podifi/2.0 2\n\n"}) {
            try {
                PodProtocol.deserialize(new ByteArrayInputStream(msg.getBytes()));
                // Reached only if deserialize accepted the message.
                fail("accepted " + msg);
            } catch (PodProtocolException expected) {
                // refused as the framing requires
            }
        }
    }
}
