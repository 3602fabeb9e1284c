// Stand-in for an in-store pod device: a TLS server on 127.0.0.1 answering ANNOUNCE and
// REPORT-REDEMPTION (protocol versions 1.0 and 2.0) from its own state and what the handset sends.
package stubs.pod;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A pod on a local port. Its certificate is the one the app's podcert.bks trusts.
 * <ul>
 * <li>ANNOUNCE is answered with the pod's protocol version, PMAC and site groups.</li>
 * <li>REPORT-REDEMPTION is answered in the request's version. The pod senses the handset's signal
 * (as a positive dB loss, smaller is closer); while it is weaker than the handset's
 * {@code rssiThreshold} the answer is TEMPFAIL / RSSI_LOW, and each repeat of the same report finds
 * the handset a configurable step closer. In range, a voucher already redeemed here is REJECTED /
 * VALIDATION_FAILURE (loyalty reports, offer code "Podifi", can repeat). A 1.0 pod accepts the
 * handset's own verdict as it is (ACCEPTED / PASS when the handset says INVALID); a 2.0 pod does the
 * checks itself: handset INVALID gives REJECTED / HANDSET_PASSED_INVALID, and a server payload listing
 * site groups (comma separated) none of which is the pod's gives REJECTED / INVALID_SITE.</li>
 * </ul>
 */
public final class PodStandIn implements Closeable {

    public static final String LOYALTY_OFFER_CODE = "Podifi";
    private static final String KEY_STORE = "stubs/pod/podserver.p12";
    private static final char[] KEY_STORE_PASSWORD = "podserver".toCharArray();

    private final ServerSocket serverSocket;
    private final Thread acceptor;
    private final List<Socket> connections = Collections.synchronizedList(new ArrayList<Socket>());
    private final List<PodWireMessage> received = Collections.synchronizedList(new ArrayList<PodWireMessage>());
    private final Set<String> redeemedVouchers = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, Integer> reportAttempts = Collections.synchronizedMap(new HashMap<String, Integer>());
    private int announceCount = 0;

    private volatile String version = "1.0";
    private volatile String podMac = "00:50:C2:00:00:01";
    private volatile List<String> siteGroups = Arrays.asList("sg-1");
    private volatile int firstSensedRssi = 40;
    private volatile int approachStep = 5;

    public PodStandIn() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        final InputStream in = PodStandIn.class.getClassLoader().getResourceAsStream(KEY_STORE);
        try {
            keyStore.load(in, KEY_STORE_PASSWORD);
        } finally {
            in.close();
        }
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        this.serverSocket = sslContext.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        this.acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "pod-stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String getHostAddress() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** "1.0" or "2.0": the version of this pod's ANNOUNCE-ACK. */
    public void setVersion(final String version) {
        this.version = version;
    }

    public void setPodMac(final String podMac) {
        this.podMac = podMac;
    }

    public String getPodMac() {
        return podMac;
    }

    public void setSiteGroups(final String... siteGroups) {
        this.siteGroups = Arrays.asList(siteGroups);
    }

    /**
     * Signal loss sensed on the first report of a voucher, and how much closer the handset is on
     * each repeat of it.
     */
    public void setApproach(final int firstSensedRssi, final int approachStep) {
        this.firstSensedRssi = firstSensedRssi;
        this.approachStep = approachStep;
    }

    /** Messages received so far, in order. */
    public List<PodWireMessage> getReceived() {
        synchronized (received) {
            return new ArrayList<PodWireMessage>(received);
        }
    }

    public boolean isRedeemed(final String voucherNumber) {
        return redeemedVouchers.contains(voucherNumber);
    }

    /**
     * Stops listening and closes every connection. Waits for the accept loop to end: until then the
     * listening socket lives on, and a handset dialing just after would still reach this pod.
     */
    @Override
    public void close() throws IOException {
        serverSocket.close();
        try {
            acceptor.join(5000);
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (connections) {
            for (final Socket socket : connections) {
                socket.close();
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                connections.add(socket);
                final Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "pod-stand-in-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (final IOException e) {
                // closed
            }
        }
    }

    /** Answers requests on one connection until the handset closes it. */
    private void serve(final Socket socket) {
        try {
            PodWireMessage request;
            while ((request = PodWireMessage.read(socket.getInputStream())) != null) {
                received.add(request);
                final PodWireMessage reply;
                if ("ANNOUNCE".equals(request.getVerb())) {
                    reply = onAnnounce(request);
                } else if ("REPORT-REDEMPTION".equals(request.getVerb())) {
                    reply = onReport(request);
                } else {
                    break;
                }
                reply.write(socket.getOutputStream());
            }
        } catch (final Exception e) {
            // The handset went away or sent something unreadable: drop the connection.
        } finally {
            try {
                socket.close();
            } catch (final IOException e) {
                // already closed
            }
            connections.remove(socket);
        }
    }

    private synchronized PodWireMessage onAnnounce(final PodWireMessage request) {
        announceCount++;
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("PMAC", podMac);
        attributes.put("siteGroups", join("\t", siteGroups));
        attributes.put("CMAC", request.get("AP-BSSID"));
        attributes.put("swVersion", "stand-in-" + version);
        attributes.put("serialNumber", serialNumber());
        attributes.put("transactionId", String.valueOf(announceCount));
        return new PodWireMessage("ANNOUNCE-ACK", version, attributes);
    }

    private synchronized PodWireMessage onReport(final PodWireMessage request) throws Exception {
        final String voucher = request.get("voucherNumber");
        final boolean loyalty = LOYALTY_OFFER_CODE.equals(request.get("offerCode"));
        final boolean secure = "2.0".equals(request.getVersion());
        final String attemptKey = request.get("CUID") + "|" + voucher;
        final Integer previous = reportAttempts.get(attemptKey);
        final int attempt = previous == null ? 0 : previous;
        final int sensedRssi = Math.max(0, firstSensedRssi - attempt * approachStep);
        final int threshold = Integer.parseInt(request.get("rssiThreshold"));

        final String acceptance;
        final String reason;
        if (sensedRssi > threshold) {
            reportAttempts.put(attemptKey, attempt + 1);
            acceptance = "TEMPFAIL";
            reason = "RSSI_LOW";
        } else {
            reportAttempts.remove(attemptKey);
            final boolean handsetValid = "VALID".equals(request.get("validity"));
            if (!loyalty && redeemedVouchers.contains(voucher)) {
                acceptance = "REJECTED";
                reason = "VALIDATION_FAILURE";
            } else if (secure && !handsetValid) {
                acceptance = "REJECTED";
                reason = "HANDSET_PASSED_INVALID";
            } else if (secure && !payloadAllowsSite(request.get("serverPayload"))) {
                acceptance = "REJECTED";
                reason = "INVALID_SITE";
            } else if (!handsetValid) {
                acceptance = "ACCEPTED";
                reason = "PASS";
            } else {
                acceptance = "ACCEPTED";
                reason = "ACCEPTED";
                if (!loyalty) {
                    redeemedVouchers.add(voucher);
                }
            }
        }

        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("acceptance", acceptance);
        attributes.put("reason", reason);
        attributes.put("voucherNumber", voucher);
        attributes.put("PMAC", podMac);
        attributes.put("sensedRssi", String.valueOf(sensedRssi));
        attributes.put("serialNumber", serialNumber());
        attributes.put("podPayload", sha256Hex(voucher + "|" + request.get("CUID") + "|"
                + request.get("handsetTime") + "|" + acceptance));
        return new PodWireMessage("REPORT-REDEMPTION-ACK", request.getVersion(), attributes);
    }

    private boolean payloadAllowsSite(final String serverPayload) {
        if (serverPayload == null || serverPayload.trim().length() == 0) {
            return true;
        }
        for (final String group : serverPayload.split(",")) {
            if (siteGroups.contains(group.trim())) {
                return true;
            }
        }
        return false;
    }

    private String serialNumber() {
        return "POD-" + podMac.replace(":", "");
    }

    private static String join(final String separator, final List<String> values) {
        final StringBuilder sb = new StringBuilder();
        for (final String value : values) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    private static String sha256Hex(final String text) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        final StringBuilder sb = new StringBuilder();
        for (final byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
