// Stand-in for org.strongswan.android.security.LocalCertificateKeyStoreProvider (not the real
// strongSwan engine): registers the KeyStore type "LocalCertificateStore" (kept in memory).
// Install with Security.addProvider(new LocalCertificateKeyStoreProvider()).
package org.strongswan.android.security;

import java.security.Provider;

public class LocalCertificateKeyStoreProvider extends Provider {
    @SuppressWarnings("deprecation")
    public LocalCertificateKeyStoreProvider() {
        super("LocalCertificateKeyStoreProvider", 1.0, "KeyStore for local certificates");
        put("KeyStore.LocalCertificateStore", LocalCertificateKeyStoreSpi.class.getName());
    }
}
