/*
 * Registers the JDK-backed provider in the cryptography library's global registry, timed within a
 * tracing span.
 */
package fleet.ship

import dev.whyoleg.cryptography.CryptographyProvider
import dev.whyoleg.cryptography.providers.jdk.JDK
import fleet.reporting.shared.tracing.span

fun registerCryptographyProvider() {
  span("registerCryptographyProvider") {
    CryptographyProvider.Registry.registerProvider(CryptographyProvider.JDK)
  }
}
