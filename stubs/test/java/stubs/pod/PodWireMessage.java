// Stand-in for an in-store pod device: the pod's own reading and writing of its text protocol
// ("VERB podifi/x.y SIZE", then "key: value" lines, then a blank line), written apart from the
// app's protocol classes so that tests exercise those.
package stubs.pod;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One pod protocol message as the pod reads or writes it.
 */
public final class PodWireMessage {

    private static final Charset WIRE_CHARSET = Charset.forName("UTF-8");
    private static final String PROTOCOL_NAME = "podifi/";

    private final String verb;
    private final String version;
    private final Map<String, String> attributes;

    public PodWireMessage(final String verb, final String version, final Map<String, String> attributes) {
        this.verb = verb;
        this.version = version;
        this.attributes = attributes;
    }

    public String getVerb() {
        return verb;
    }

    /** "1.0" or "2.0". */
    public String getVersion() {
        return version;
    }

    public String get(final String key) {
        return attributes.get(key);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Reads one message: the header line, then SIZE bytes of attribute lines (up to a blank line
     * when no SIZE is given). Returns null at end of stream before a header.
     */
    public static PodWireMessage read(final InputStream in) throws IOException {
        final String header = readLine(in);
        if (header == null) {
            return null;
        }
        final String[] parts = header.trim().split("\\s+");
        if (parts.length < 2 || !parts[1].startsWith(PROTOCOL_NAME)) {
            throw new IOException("Bad header: " + header);
        }
        final String version = parts[1].substring(PROTOCOL_NAME.length());
        if (!"1.0".equals(version) && !"2.0".equals(version)) {
            throw new IOException("Unsupported protocol version: " + version);
        }
        final String body;
        if (parts.length > 2) {
            final byte[] bytes = new byte[Integer.parseInt(parts[2])];
            int off = 0;
            while (off < bytes.length) {
                final int n = in.read(bytes, off, bytes.length - off);
                if (n < 0) {
                    throw new EOFException("Message cut short after " + off + " of " + bytes.length + " bytes");
                }
                off += n;
            }
            body = new String(bytes, WIRE_CHARSET);
        } else {
            final StringBuilder sb = new StringBuilder();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                sb.append(line).append('\n');
            }
            body = sb.toString();
        }
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        // A line starting with a tab continues the previous one.
        for (final String line : body.replace("\n\t", "\t").split("\n")) {
            if (line.length() == 0) {
                break;
            }
            final int sep = line.indexOf(": ");
            if (sep < 0) {
                throw new IOException("Malformed attribute line: " + line);
            }
            attributes.put(line.substring(0, sep).trim(), line.substring(sep + 2).trim());
        }
        return new PodWireMessage(parts[0], version, attributes);
    }

    /**
     * Writes the message in one write: header with the byte size of the attribute block
     * (attribute lines plus the closing blank line), then the block.
     */
    public void write(final OutputStream out) throws IOException {
        final StringBuilder block = new StringBuilder();
        for (final Map.Entry<String, String> entry : attributes.entrySet()) {
            block.append(entry.getKey()).append(": ").append(entry.getValue() == null ? "" : entry.getValue()).append('\n');
        }
        block.append('\n');
        final byte[] blockBytes = block.toString().getBytes(WIRE_CHARSET);
        final ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write((verb + " " + PROTOCOL_NAME + version + " " + blockBytes.length + "\n").getBytes(WIRE_CHARSET));
        message.write(blockBytes);
        out.write(message.toByteArray());
        out.flush();
    }

    /** Reads up to '\n' one byte at a time, so nothing after the line is consumed. */
    private static String readLine(final InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), WIRE_CHARSET);
    }

    @Override
    public String toString() {
        return verb + " " + PROTOCOL_NAME + version + " " + attributes;
    }
}
