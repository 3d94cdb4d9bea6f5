/*
 * Serves as the middle step of the launch chain. It opens a tracing scope named from the ship type
 * and id, then constructs and invokes ShipLauncherRun with every field passed through unchanged.
 * It adds nothing but that scope, so errors from the launch come straight out of ShipLauncherRun.
 */
package fleet.ship

import fleet.codecache.CodeCachePath
import fleet.common.license.LicenseClient
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.RegionSettings
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.reporting.shared.tracing.spannedScope

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Stores the launch inputs without reading them; only shipType and shipId are used here, to build
 * the span name.
 */
class ShipSpanRun(
  private val shipType: ShipType,
  private val shipId: ShipId,
  private val shipBundle: ShipBundle,
  private val httpClientFn: suspend () -> HttpClient,
  private val codeCachePaths: List<CodeCachePath>,
  private val fusMachinery: FusSendMachinery,
  private val fusDataProvider: FusDataProvider,
  private val httpClientApi: HttpClientApi,
  private val regionSettings: RegionSettings,
  private val licenseClient: LicenseClient,
  private val shipParams: ShipParams,
  private val machineId: Deferred<String>,
  private val versionString: String,
  private val transientShipParams: Map<String, Any>,
  private val localFsd: LocalFsd,
  private val moduleLayerLoader: FleetModuleLayerLoader,
  private val body: suspend CoroutineScope.(Ship) -> Unit,
){
  suspend operator fun invoke(){
    // For example, a type of "editor" and an id of "a1" give the name "ship editor(a1)"; the
    // launcher run, including its "decode shipParams" span, executes within this scope.
    spannedScope("ship ${shipType.type}(${shipId.id})") {
      // The arguments are passed by name in a different order from the constructor, so reordering
      // either parameter list cannot silently swap values of the same type.
      ShipLauncherRun(
        shipBundle = shipBundle,
        shipType = shipType,
        httpClientFn = httpClientFn,
        codeCachePaths = codeCachePaths,
        shipParams = shipParams,
        shipId = shipId,
        body = body,
        transientShipParams = transientShipParams,
        versionString = versionString,
        machineId = machineId,
        localFsd = localFsd,
        fusMachinery = fusMachinery,
        fusDataProvider = fusDataProvider,
        httpClientApi = httpClientApi,
        moduleLayerLoader = moduleLayerLoader,
        regionSettings = regionSettings,
        licenseClient = licenseClient, 
      )()
    }
  }
}
