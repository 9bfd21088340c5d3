/*
 * Trims a server's certificate chain for a hostname; fromTrustManager gets the platform's
 * implementation for a given trust manager.
 */
package security.trust

import platform.TlsPlatform
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

abstract class ChainCleaner {
    abstract fun clean(chain: List<Certificate>, hostname: String): List<Certificate>

    companion object {
        fun fromTrustManager(trustManager: X509TrustManager): ChainCleaner = TlsPlatform.Companion.get().buildChainCleaner(trustManager)
    }
}
