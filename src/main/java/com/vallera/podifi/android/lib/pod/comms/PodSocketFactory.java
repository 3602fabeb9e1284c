package com.vallera.podifi.android.lib.pod.comms;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PodSocketFactory {

    private static final String TAG = PodSocketFactory.class.getSimpleName();
    private static final SecureRandom secureRandom = new SecureRandom();

    /**
     * Creates a new {@link SocketFactory} instance able to create securely
     * connected sockets.
     *
     * @param ctx the context passed on to the trust managers
     * @return a new {@link SocketFactory} instance able to create securely
     * connected sockets.
     */
    public static SocketFactory newSecureSocketFactory(final Context ctx) {
        return makeSocketFactory(ctx);
    }

    /**
     * Creates a new {@link SocketFactory} instance able to create insecure
     * sockets.
     *
     * @return a new {@link SocketFactory} instance able to create insecure
     * sockets.
     */
    public static SocketFactory newPlainSocketFactory() {
        return SocketFactory.getDefault();
    }

    /**
     * Builds a TLS factory that trusts the certificates in the bundled podcert.bks store. On any
     * failure it falls back to the platform default SSL factory.
     */
    private static SSLSocketFactory makeSocketFactory(final Context ctx) {
        SSLSocketFactory socketFactory;

        try {

            // Trust store containing the server cert
            final KeyStore trustStore = KeyStore.getInstance("BKS");
            // If the resource is missing, fis is null and close throws; the outer catch then falls
            // back to the default factory.
            final InputStream fis = PodSocketFactory.class.getClassLoader()
                    .getResourceAsStream("podcert.bks");
            try {
                trustStore.load(fis, "TRUSTSTORE_PASSWORD".toCharArray());
            } finally {
                fis.close();
            }

            final TrustManagerFactory tmFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());

            tmFactory.init(trustStore);

            TrustManager[] trustManagers = tmFactory.getTrustManagers();

            final List<DelegatingTrustManager> delegatingTrustManagersList = new LinkedList<DelegatingTrustManager>();

            X509TrustManager tm;

            DelegatingTrustManager dtm;

            // Any trust manager that is not an X509TrustManager fails the cast and is skipped.
            for (final TrustManager trustManager : trustManagers) {
                try {
                    tm = (X509TrustManager) trustManager;
                    dtm = new DelegatingTrustManager(tm, ctx);
                    delegatingTrustManagersList.add(dtm);

                } catch (final Exception exp) {
                    Log.w(TAG, "Oops, non suitable trust manager also found",
                            exp);
                }
            }

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // If no X509 managers were found, the raw managers from the factory are used as they
            // are.
            if (delegatingTrustManagersList.size() > 0) {
                sslContext.init(
                        null,
                        delegatingTrustManagersList
                                .toArray(new DelegatingTrustManager[delegatingTrustManagersList
                                        .size()]), secureRandom);

            } else {
                Log.d(TAG, "Fallback trust managers");
                sslContext.init(null, trustManagers, secureRandom);
            }

            socketFactory = sslContext.getSocketFactory();

        } catch (final Exception e) {
            Log.w(TAG, e);
            socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        }

        return socketFactory;
    }

    /**
     * Passes every trust check straight to the wrapped manager and adds no checks of its own.
     */
    private static class DelegatingTrustManager implements X509TrustManager {

        private final X509TrustManager trustManager;

        /**
         * Generates a new {@link DelegatingTrustManager} which delegates the
         * client/server trust discovery to the specified {@link X509TrustManager}
         * instance.
         *
         * @param trustManager the {@link X509TrustManager} instance to delegate to
         *                     for client/server trust retrieval.
         * @param appContext   - our application's {@link Context} (unused)
         */
        public DelegatingTrustManager(final X509TrustManager trustManager,
                                      final Context appContext) {
            this.trustManager = trustManager;
        }

        /**
         * {@inheritDoc}
         */
        public void checkClientTrusted(final X509Certificate[] chain,
                                       final String authType) throws CertificateException {
            // Just delegate to encapsulated instance
            trustManager.checkClientTrusted(chain, authType);
        }

        /**
         * {@inheritDoc}
         */
        public void checkServerTrusted(final X509Certificate[] chain,
                                       final String authType) throws CertificateException {
            // Just delegate to encapsulated instance
            trustManager.checkServerTrusted(chain, authType);
        }

        /**
         * {@inheritDoc}
         */
        public X509Certificate[] getAcceptedIssuers() {
            // Just delegate to encapsulated instance
            return trustManager.getAcceptedIssuers();
        }
    }
}
