/*
 * Indexes CA certificates by subject so findIssuer can find a certificate's issuer by name and
 * then confirm it by signature. Several CAs may share a subject, so each name maps to a set.
 * Equality and hash depend only on that map.
 */
package security.trust

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

class TrustedIssuerIndex(vararg caCerts: X509Certificate) : TrustRootIndex {
    private val issuersByPrincipal: Map<X500Principal, Set<X509Certificate>>

    init {
        val mutableMap = mutableMapOf<X500Principal, MutableSet<X509Certificate>>()
        for (caCert in caCerts) {
            mutableMap.getOrPut(caCert.subjectX500Principal) { mutableSetOf() }.add(caCert)
        }
        issuersByPrincipal = mutableMap
    }

    override fun findIssuer(cert: X509Certificate): X509Certificate? {
        val issuerX500Principal = cert.issuerX500Principal
        // No CA has that subject name, so no signature is tried.
        val issuers = issuersByPrincipal[issuerX500Principal] ?: return null

        // The issuer is the first candidate whose public key verifies the certificate
        return issuers.firstOrNull { issuer ->
            try {
                cert.verify(issuer.publicKey)
                true
            } catch (e: Exception) {
                // Any verification failure, a wrong key included, moves on to the next candidate.
                false
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return (other is TrustedIssuerIndex &&
                other.issuersByPrincipal == issuersByPrincipal)
    }

    override fun hashCode(): Int = issuersByPrincipal.hashCode()
}
