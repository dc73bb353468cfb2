/*
 * Indexes CA certificates by subject name and finds a certificate's issuer by matching that name
 * and then checking the signature.
 */
package net.talrarel;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import app.crash3.CrashUtils;

import okhttp3.internal.tls.TrustRootIndex;

public final class IssuerCertificateChain implements TrustRootIndex {
    public final LinkedHashMap certsByIssuer;

    public IssuerCertificateChain(X509Certificate... x509CertificateArr) {
        // Certificates sharing a subject go into one insertion-ordered set, so duplicates collapse
        // and candidates are tried in the order they were passed in.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (X509Certificate x509Certificate : x509CertificateArr) {
            X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Object obj = linkedHashMap.get(subjectX500Principal);
            if (obj == null) {
                obj = new LinkedHashSet();
                linkedHashMap.put(subjectX500Principal, obj);
            }
            ((Set) obj).add(x509Certificate);
        }
        this.certsByIssuer = linkedHashMap;
    }

    @Override
    public final X509Certificate findByIssuerAndSignature(X509Certificate cert) {
        X500Principal issuer = cert.getIssuerX500Principal();
        Set candidates = (Set) this.certsByIssuer.get(issuer);
        // No CA whose subject equals the certificate's issuer means no issuer, and null is
        // returned without any signature check.
        if (candidates == null) {
            return null;
        }
        // The issuer is the first CA with a matching subject whose key verifies the certificate.
        for (Object candidate : candidates) {
            X509Certificate caCert = (X509Certificate) candidate;
            try {
                cert.verify(caCert.getPublicKey());
                return caCert;
            } catch (Exception e) {
                continue;
            }
        }
        return null;
    }

    @Override
    public final boolean equals(Object obj) {
        // Equality depends only on the subject-to-certificates map, which also drives hashCode.
        return obj == this || obj instanceof IssuerCertificateChain && CrashUtils.equalsNullSafe(((IssuerCertificateChain) obj).certsByIssuer, this.certsByIssuer);
    }

    @Override
    public final int hashCode() {
        return this.certsByIssuer.hashCode();
    }
}
