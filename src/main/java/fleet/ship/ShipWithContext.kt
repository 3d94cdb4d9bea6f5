/*
 * Forwards every launch parameter unchanged to a new ShipPrefixRun and invokes it, suspending
 * until that run returns. The function adds no logic of its own. It fixes the parameter list
 * callers use to start one ship with its license client, FUS machinery, region settings and local
 * fsd.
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

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * Launches one ship through the launch chain, starting with ShipPrefixRun.
 */
internal suspend fun shipWithContext(
  shipId: ShipId,
  shipType: ShipType,
  shipBundle: ShipBundle,
  httpClientFn: suspend () -> HttpClient,
  codeCachePaths: List<CodeCachePath>,
  fusMachinery: FusSendMachinery,
  fusDataProvider: FusDataProvider,
  httpClientApi: HttpClientApi,
  regionSettings: RegionSettings,
  licenseClient: LicenseClient,
  shipParams: ShipParams,
  machineId: Deferred<String>,
  versionString: String,
  transientShipParams: Map<String, Any>,
  localFsd: LocalFsd,
  moduleLayerLoader: FleetModuleLayerLoader,
  body: suspend CoroutineScope.(Ship) -> Unit,
) {
  // A fresh ShipPrefixRun is built on each call and invoked straight away through the trailing ().
  // Nothing from one launch is kept for the next.
  ShipPrefixRun(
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
  )()
}
