/*
 * Runs a supplied body with a ship launcher once a license client is available, preparing a local
 * file-system host first. Code-cache warmup is started asynchronously, and its deferred result is
 * passed to withLocalFsd together with the logs, caches and config paths. Inside that block the
 * body receives a ShipLauncher whose withShip forwards each request to shipWithContext, combining
 * per-call ship arguments with the dependencies held by this class, the license client and the
 * local host.
 */
package fleet.ship

import fleet.api.HostId
import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.common.license.LicenseClient
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipLauncher
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.RegionSettings
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.reporting.shared.tracing.asContextElement
import fleet.tracing.runtime.Span
import fleet.util.UID
import fleet.util.async.use
import io.ktor.client.HttpClient
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Holds every dependency a ship launch needs except the license client and local host, which exist
 * only per invocation; instances are used as a suspend (CoroutineScope, LicenseClient) function.
 */
class LicenseClientLambda(private val codeCache: CodeCache,
                          private val shipBundle: ShipBundle,
                          private val logsPath: String,
                          private val cachesPath: String,
                          private val configPath: String,
                          private val dockIdentity: DockIdentity,
                          private val body: suspend (CoroutineScope, ShipLauncher) -> Unit,
                          private val rootSpan: Span,
                          private val httpClientFn: suspend () -> HttpClient,
                          private val codeCachePaths: List<CodeCachePath>,
                          private val fusMachinery: FusSendMachinery,
                          private val fusDataProvider: FusDataProvider,
                          private val httpClientApi: HttpClientApi,
                          private val regionSettings: RegionSettings,
                          private val machineId: Deferred<String>,
                          private val versionString: String,
                          private val moduleLayerLoader: FleetModuleLayerLoader): suspend (CoroutineScope, LicenseClient) -> Unit {
  /**
   * Starts the warmup before setting up the local host, so the two can overlap; the deferred is
   * handed on rather than awaited here.
   */
  override suspend fun invoke(scope: CoroutineScope, licenseClient: LicenseClient) {
    // CodeCacheWarmup serves as the async block itself, and its deferred result becomes the first
    // argument of withLocalFsd.
    scope.async(block = CodeCacheWarmup(codeCache, shipBundle)).use { fsdPathDeferred ->
      withLocalFsd(
        fsdPathDeferred,
        Paths.get(logsPath),
        Paths.get(cachesPath),
        Paths.get(configPath),
        listOf(Paths.get(logsPath), Paths.get(cachesPath)),
        // the local host id is derived from the dock's host id
        hostId = HostId(UID.fromString("${dockIdentity.hostId}-local"))
      ) { localFsd ->
        body(this, object : ShipLauncher {
          // Each call builds one ship, capturing licenseClient from this invocation and localFsd
          // from the enclosing withLocalFsd block.
          override suspend fun withShip(
            shipType: ShipType,
            shipParams: ShipParams,
            transientShipParams: Map<String, Any>,
            shipId: ShipId,
            body: suspend CoroutineScope.(Ship) -> Unit
          ) {
            // Switches to rootSpan's context element, so tracing inside shipWithContext uses
            // rootSpan rather than whatever context the caller of withShip had.
            withContext(rootSpan.asContextElement()) {
              // All arguments are named, so the per-call values and the stored dependencies cannot
              // be mixed up by position.
              shipWithContext(
                shipId = shipId,
                shipType = shipType,
                shipBundle = shipBundle,
                httpClientFn = httpClientFn,
                codeCachePaths = codeCachePaths,
                fusMachinery = fusMachinery,
                fusDataProvider = fusDataProvider,
                httpClientApi = httpClientApi,
                regionSettings = regionSettings,
                licenseClient = licenseClient,
                shipParams = shipParams,
                machineId = machineId,
                versionString = versionString,
                transientShipParams = transientShipParams,
                localFsd = localFsd,
                moduleLayerLoader = moduleLayerLoader,
                body = body
              )
            }
          }
        })
      }
    }
  }
}
