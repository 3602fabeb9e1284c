/*
 * Frames protocol messages as text on byte streams. serialize writes a first line of verb,
 * podifi/version and the byte length of the attribute block, then one "key: value" line per
 * attribute and a closing blank line. deserialize reads that first line, accepts only versions 1.0
 * and 2.0, collects lines up to the first blank line and feeds them as pairs through
 * AttributeBuilder into the response builder chosen by the verb. Only ANNOUNCE-ACK and
 * REPORT-REDEMPTION-ACK are parsed, and malformed input raises PodProtocolException.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class PodProtocol {

    private static final String TAG = PodProtocol.class.getSimpleName();

    /**
     * Each constant carries the text that follows "podifi/" in a header, e.g. V2_0 gives
     * "podifi/2.0".
     */
    public enum PodProtocolVersion {

        V1_0("1.0"), V2_0("2.0");

        private final String versionString;

        PodProtocolVersion(final String version) {
            this.versionString = version;
        }

        public String getVersionString() {
            return this.versionString;
        }

        /**
         * Exact, case-sensitive match; any other string, null included, gives null.
         */
        public static PodProtocolVersion fromVersionString(final String versionStr) {
            for (PodProtocolVersion version : PodProtocolVersion.values()) {
                if (version.getVersionString().equals(versionStr)) {
                    return version;
                }
            }
            return null;
        }
    }

    public static final String PROTOCOL_NAME = "podifi/";

    private static final Pattern PATTERN_MULTILINE = Pattern.compile("\n\t");

    private static final Pattern PATTERN_NEWLINE = Pattern.compile("\n");

    private static final String PROTOCOL_1_0 = getProtocolNameAndVersion(PodProtocolVersion.V1_0);

    private static final String PROTOCOL_2_0 = getProtocolNameAndVersion(PodProtocolVersion.V2_0);

    //
    // Helpers
    //

    private static final int NL = 10; // new line aka \n

    private static final int SPACE = 32;

    private static final int COLON = 58;

    /**
     * Any version other than V1_0, null included, is written as podifi/2.0.
     */
    public static String createHeader(final PodProtocolMessage message) {
        return message.getVerb() + " " + (message.getProtocolVersion() == PodProtocolVersion.V1_0 ? PROTOCOL_1_0 : PROTOCOL_2_0);
    }

    public static String getProtocolNameAndVersion(final PodProtocolVersion protocolVersion) {
        return PROTOCOL_NAME + protocolVersion.getVersionString();
    }

    /**
     * Builds the whole frame in memory, then writes it in one call and flushes without closing the
     * stream. The attribute block is built first because its length goes into the first line: for
     * ANNOUNCE, V1_0 and transactionId=42 the block "transactionId: 42\n\n" is 19 bytes and the
     * output starts "ANNOUNCE podifi/1.0 19\n".
     */
    public static void serialize(final PodProtocolMessage message, final OutputStream osf) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        final ByteArrayOutputStream headers = new ByteArrayOutputStream();
        final Map<String, String> params = message.getAttributes();
        if (params != null) {
            for (final Map.Entry<String, String> entry : params.entrySet()) {
                headers.write(entry.getKey().getBytes());
                Log.d(TAG, "Writing key:" + entry.getKey() + " value:" + entry.getValue());
                headers.write(COLON); // the colon
                headers.write(SPACE); // the space
                // A null value is written as an empty value, which the parser reads back as "".
                headers.write(entry.getValue() != null ? entry.getValue().getBytes() : "".getBytes());
                headers.write(NL); // the line feed
            }
        }
        headers.write(NL);
        final String header = createHeader(message);
        os.write(header.getBytes());
        os.write(SPACE); // space
        Log.d(TAG, "Setting size to:" + headers.size());
        // Counts bytes of the platform default charset encoding, not characters, so non-ASCII text
        // makes the size exceed the string length.
        os.write(String.valueOf(headers.size()).getBytes());
        os.write(NL); // the line feed
        os.write(headers.toByteArray());
        final String outMsg = new String(os.toByteArray());
        Log.d(TAG, "Writing out:" + outMsg);
        osf.write(os.toByteArray());
        osf.flush();
    }

    /**
     * Reads one message and returns a built response; framing or content errors throw the
     * unchecked PodProtocolException, read errors arrive as IOException.
     */
    public static PodProtocolMessage deserialize(final InputStream is) throws IOException {

        Log.d(TAG, "Deserializing now ...");

        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String verb;
        String protocolNameAndVersion;
        PodProtocolMessage message;

        Log.d(TAG, "Reading line ...");
        final String initialLine = br.readLine();
        Log.d(TAG, "Initial line:" + initialLine);
        if (initialLine != null) {
            try {
                // Splits on whitespace runs into at most three parts; the third, the declared
                // size, is not used, since the body is read up to the blank line instead. A line
                // with only one part fails on pcs[1] and is rethrown as "Could not parse initial
                // line".
                final String[] pcs = initialLine.split("\\s+", 3);
                verb = pcs[0].trim();
                protocolNameAndVersion = pcs[1].trim();
            } catch (final Exception e) {
                throw new PodProtocolException("Could not parse initial line", e);
            }
        } else {
            throw new PodProtocolException("Empty message");
        }


        Log.d(TAG, "Protocol1.0:" + PROTOCOL_1_0);
        Log.d(TAG, "Protocol2.0:" + PROTOCOL_2_0);
        Log.d(TAG, "ProtocolNaV:" + protocolNameAndVersion);
        if (!PROTOCOL_1_0.equals(protocolNameAndVersion) && !PROTOCOL_2_0.equals(protocolNameAndVersion)) {
            throw new PodProtocolException("Unkown protocol " + protocolNameAndVersion);
        }
        // Strips the "podifi/" prefix, so "podifi/2.0" gives "2.0" and V2_0; the check above
        // ensures a match.
        final PodProtocolVersion protocolVersion =
                PodProtocolVersion.fromVersionString(protocolNameAndVersion.substring(PROTOCOL_NAME.length()));

        Log.d(TAG, "Will start deserializing ...");
        // The header block is read before the verb is checked, so an unknown verb still consumes
        // its lines before the exception.
        final String[] keyValuePairLines = readKeyValuePairLines(br);
        if (PodAnnounceResponse.VERB.equals(verb)) {
            AttributeBuilder<PodAnnounceResponse> attributeBuilder =
                    new PodAnnounceResponse.Builder(protocolVersion);
            keyValuePairsToBuilder(attributeBuilder, keyValuePairLines);
            message = attributeBuilder.build();
        } else if (PodValidationReportResponse.VERB.equals(verb)) {
            AttributeBuilder<PodValidationReportResponse> attributeBuilder =
                    new PodValidationReportResponse.Builder(protocolVersion);
            keyValuePairsToBuilder(attributeBuilder, keyValuePairLines);
            message = attributeBuilder.build();
        } else {
            throw new PodProtocolException("Unknown verb " + verb);
        }


        return message;
    }

    /**
     * Reads one character at a time until two newlines in a row or end of stream, joins
     * continuation lines and splits into lines. For "reason: A\n\tB\n\n" the join gives "reason:
     * A\tB\n\n" and the result is the single line "reason: A\tB", since the split drops trailing
     * empty strings.
     */
    protected static String[] readKeyValuePairLines(final BufferedReader in) throws IOException {
        final StringBuilder strBuilder = new StringBuilder();
        int c;
        int pc = NL; // the header line's newline was already consumed by readLine
        while ((c = in.read()) != -1) {
            strBuilder.append((char) c);
            // Because pc starts as NL, a newline as the very first character ends the read with an
            // empty block.
            if (c == NL && pc == NL) { // found double new line
                break;
            }
            pc = c;
        }
        String protoStr = strBuilder.toString();
        protoStr = PATTERN_MULTILINE.matcher(protoStr).replaceAll("\t");
        final String[] result = PATTERN_NEWLINE.split(protoStr);
        for (final String resRow : result) {
            Log.d(TAG, "Read line:" + resRow);
        }
        return result;
    }

    /**
     * Adds each line as a pair and stops at the first empty or blank line. The split is on a colon
     * followed by whitespace, at most two parts, so "reason: a: b" gives key "reason" and value
     * "a: b", while "key:value" has no second part and is reported as a malformed line. Keys and
     * values are trimmed.
     */
    private static void keyValuePairsToBuilder(AttributeBuilder<?> abuilder, final String[] keyValuePairLines) {
        for (final String line : keyValuePairLines) {
            String key;
            String value;
            if (line != null && !line.trim().equals("")) {
                try {
                    final String[] pcs = line.split(":\\s+", 2);
                    key = pcs[0].trim();
                    value = pcs[1].trim();
                    abuilder.addAttribute(key, value);
                } catch (final Exception e) {
                    throw new PodProtocolException("Malformed line: " + line, e);
                }
            } else { // no more lines are left - aka new line
                break;
            }
        }
    }
}
