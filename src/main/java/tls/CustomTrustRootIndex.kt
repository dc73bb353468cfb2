/*
 * Adapts an X509TrustManager to OkHttp's TrustRootIndex by calling a reflected method on it that
 * maps a certificate to the trust anchor of its issuer.
 */
package tls

import okhttp3.internal.tls.TrustRootIndex
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class CustomTrustRootIndex(private val trustManager: X509TrustManager, private val findByIssuerAndSignatureMethod: Method) :
    TrustRootIndex {
    override fun findByIssuerAndSignature(cert: X509Certificate): X509Certificate? {
        try {
            // The reflected method receives the certificate, and its TrustAnchor result supplies
            // the trusted issuer certificate.
            val issuer = findByIssuerAndSignatureMethod.invoke(trustManager, cert) as TrustAnchor
            return issuer.trustedCert
        } catch (e: IllegalAccessException) {
            throw AssertionError("unable to get issues and signature", e)
        } catch (_: InvocationTargetException) {
            // An exception thrown inside the invoked method is read as "no trusted issuer", so the
            // lookup returns null.
            return null
        }
    }

    /**
     * Two indexes are equal when they wrap equal trust managers and equal methods, which matches
     * hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CustomTrustRootIndex) return false

        if (trustManager != other.trustManager) return false
        if (findByIssuerAndSignatureMethod != other.findByIssuerAndSignatureMethod) return false

        return true
    }

    override fun hashCode(): Int {
        var result = trustManager.hashCode()
        result = 31 * result + findByIssuerAndSignatureMethod.hashCode()
        return result
    }

    override fun toString(): String = "CustomTrustRootIndex(trustManager=$trustManager, findByIssuerAndSignatureMethod=$findByIssuerAndSignatureMethod)"
}
