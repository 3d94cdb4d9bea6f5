package fleet.ship

import fleet.common.license.LicenseClient
import fleet.net.HttpProxyConfiguration
import fleet.util.async.Resource

import kotlinx.coroutines.CoroutineScope

/**
 * The license client resource of a scope; when the provider gives no proxy configuration, no proxy is used.
 */
internal fun licenseClientFn(
  httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration?,
): suspend CoroutineScope.() -> Resource<LicenseClient> = {
  licenseClientWithRegion { httpProxyConfigurationProvider() ?: HttpProxyConfiguration.readFromSettings(emptyMap()) }
}
