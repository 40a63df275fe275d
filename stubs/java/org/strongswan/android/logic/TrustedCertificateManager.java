// Stand-in for org.strongswan.android.logic.TrustedCertificateManager (not the real strongSwan
// engine): the CA certificates read from the "LocalCertificateStore" KeyStore; reset() makes the
// next load() read the store again.
package org.strongswan.android.logic;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TrustedCertificateManager {
    private static TrustedCertificateManager instance;
    private Map<String, X509Certificate> certificates = new HashMap<>();
    private boolean loaded;

    public static synchronized TrustedCertificateManager getInstance() {
        if (instance == null) instance = new TrustedCertificateManager();
        return instance;
    }

    public synchronized TrustedCertificateManager reset() {
        loaded = false;
        return this;
    }

    public synchronized TrustedCertificateManager load() {
        if (loaded) return this;
        Map<String, X509Certificate> found = new HashMap<>();
        try {
            KeyStore store = KeyStore.getInstance("LocalCertificateStore");
            store.load(null, null);
            for (String alias : Collections.list(store.aliases())) {
                Certificate cert = store.getCertificate(alias);
                if (cert instanceof X509Certificate) found.put(alias, (X509Certificate) cert);
            }
        } catch (Exception e) {
            Log.e("TrustedCertificateManager", "loading the local certificates failed", e);
        }
        certificates = found;
        loaded = true;
        return this;
    }

    public synchronized Map<String, X509Certificate> getAllCACertificates() {
        return new HashMap<>(certificates);
    }
}
