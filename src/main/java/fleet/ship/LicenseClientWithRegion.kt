/*
 * Builds a license client resource from the region URL mapper returned by requireRegionUrlMapper
 * and the caller's suspending proxy-configuration provider.
 */
package fleet.ship

import fleet.common.license.LicenseClient
import fleet.common.license.licenseClient
import fleet.dock.connectors.region.requireRegionUrlMapper
import fleet.net.HttpProxyConfiguration
import fleet.util.async.Resource
import kotlinx.coroutines.CoroutineScope

suspend fun licenseClientWithRegion(httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration): Resource<LicenseClient> = licenseClient(requireRegionUrlMapper(), httpProxyConfigurationProvider)
