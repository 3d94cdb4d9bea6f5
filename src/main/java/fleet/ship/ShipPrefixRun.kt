/*
 * Forms the outermost step of a three-step chain around a ship launch. It enters
 * LocalStorage.withPrefix with the ship's id string, then builds a ShipSpanRun from the same
 * inputs and invokes it inside that block. ShipSpanRun opens a tracing scope and runs
 * ShipLauncherRun. The class keeps no state beyond its constructor values, so each invocation
 * builds the inner run again.
 */
package fleet.ship

import fleet.codecache.CodeCachePath
import fleet.common.license.LicenseClient
import fleet.dock.api.LocalStorage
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

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Takes the same inputs as ShipSpanRun; shipId is used twice, as the storage prefix here and as a
 * forwarded value for the span name and launch.
 */
class ShipPrefixRun(
  private val shipId: ShipId,
  private val shipType: ShipType,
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
  private val body: suspend CoroutineScope.(Ship) -> Unit
){
  /**
   * ShipSpanRun is invoked inside the withPrefix block, so the span, the launch and body all run
   * under the prefix taken from shipId.id; two ships with equal id strings get the same prefix.
   */
  suspend operator fun invoke(){
    LocalStorage.withPrefix(shipId.id) {
      ShipSpanRun(
        shipType = shipType,
        shipId = shipId,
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
      )()
    }
  }
}
