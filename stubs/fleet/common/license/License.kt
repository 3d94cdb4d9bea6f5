// Stand-in (plain) for the licence service's client. It grants nothing: no licence can be had through it.
package fleet.common.license

import fleet.dock.connectors.region.RegionUrlMapper
import fleet.net.HttpProxyConfiguration
import fleet.util.async.Resource
import fleet.util.logging.KLoggers
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/** A client of the licence service. */
interface LicenseClient

class LicenseClientContextElement(val licenseClient: LicenseClient) : AbstractCoroutineContextElement(LicenseClientContextElement) {
  companion object Key : CoroutineContext.Key<LicenseClientContextElement>
}

fun licenseClient(
  regionUrlMapper: RegionUrlMapper,
  httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration,
): Resource<LicenseClient> = Resource { consumer ->
  val proxy = httpProxyConfigurationProvider().proxy
  KLoggers.logger(LicenseClient::class).info { "licence client for ${regionUrlMapper.map("licence")} (grants nothing), proxy $proxy" }
  consumer(object : LicenseClient {})
}
