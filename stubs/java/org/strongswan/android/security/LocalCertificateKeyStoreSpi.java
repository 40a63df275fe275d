// Stand-in for org.strongswan.android.security.LocalCertificateKeyStoreSpi (not the real
// strongSwan engine): the "LocalCertificateStore" KeyStore, holding certificates only, in memory
// and shared by every KeyStore instance of this type. A null alias gets "local:" + a hash of the
// certificate's subject, as the engine names its local certificates.
package org.strongswan.android.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalCertificateKeyStoreSpi extends KeyStoreSpi {
    private static final Map<String, Certificate> certificates = Collections.synchronizedMap(new LinkedHashMap<>());

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return certificates.get(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return certificates.containsKey(alias) ? new Date() : null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("only certificates can be stored");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("only certificates can be stored");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        if (alias == null) {
            alias = "local:" + Integer.toHexString(((X509Certificate) cert).getSubjectX500Principal().getName().hashCode());
        }
        certificates.put(alias, cert);
    }

    @Override
    public void engineDeleteEntry(String alias) {
        certificates.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        synchronized (certificates) {
            return Collections.enumeration(new java.util.ArrayList<>(certificates.keySet()));
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return certificates.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return certificates.containsKey(alias);
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        synchronized (certificates) {
            for (Map.Entry<String, Certificate> e : certificates.entrySet()) {
                if (e.getValue().equals(cert)) return e.getKey();
            }
        }
        return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
