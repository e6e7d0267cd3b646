/*
 * Builds a TLSv1.2 SSLContext from optional JKS key and trust store files. Each store given by
 * path is loaded with its password and turned into key or trust managers by the JVM's default
 * factory algorithm. Either array stays null when its path is null, and SSLContext.init then uses
 * the platform defaults for that side.
 */
package com.ericsson.cms.neptune.rabbitmq.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds the SSL context of the broker connection from JKS key and trust stores.
 */
public final class SSLUtil {

    /**
     * SSLContext.getInstance throws NoSuchAlgorithmException when no installed provider offers
     * this protocol name.
     */
    private static final String PROTOCOL = "TLSv1.2";
    private static final String STORE_TYPE = "JKS";

    private SSLUtil() {
    }

    /**
     * A null key store leaves the client without a certificate of its own; a null trust store
     * trusts the certificates that the JVM trusts.
     */
    public static SSLContext createContext(String keystore, String keystorePass, String truststore,
            String truststorePass) throws Exception {
        KeyManager[] keyManagers = null;
        if (keystore != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password also unlocks the private keys inside it, so a key whose password
            // differs from the store's can't be used.
            kmf.init(loadStore(keystore, keystorePass), toChars(keystorePass));
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers = null;
        if (truststore != null) {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(loadStore(truststore, truststorePass));
            trustManagers = tmf.getTrustManagers();
        }
        SSLContext context = SSLContext.getInstance(PROTOCOL);
        context.init(keyManagers, trustManagers, new SecureRandom());
        return context;
    }

    private static KeyStore loadStore(String path, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(STORE_TYPE);
        // try-with-resources closes the file even when load fails on a wrong password or a corrupt
        // store.
        try (InputStream in = new FileInputStream(path)) {
            store.load(in, toChars(password));
        }
        return store;
    }

    /**
     * Keeps null as null, so KeyStore.load skips its integrity check instead of checking against
     * an empty password.
     */
    private static char[] toChars(String password) {
        return password == null ? null : password.toCharArray();
    }
}
