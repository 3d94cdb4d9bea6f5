/*
 * Starts one ship by picking a typed launcher for the bundle and type, decoding the ship params
 * with it, and building a code cache. It then calls launchShipWithParams with body inside a
 * coroutine context that carries FUS, HTTP, region and license services. The launcher is looked up
 * first because both decoding and launching need it. Decoding and cache construction run before
 * the context switch, so ShipConfigDecoder does not see those context elements.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.common.license.LicenseClient
import fleet.common.license.LicenseClientContextElement
import fleet.common.region.RegionSettingsContextElement
import fleet.dock.api.DockContextElement
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipParams
import fleet.dock.api.ShipType
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.fusDataProviderContextKey
import fleet.dock.connectors.fus.fusSendMachineryContextKey
import fleet.dock.connectors.region.RegionSettings
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.reporting.shared.tracing.span

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext

/**
 * Holds every input for one launch and does no work until invoked; each field goes unchanged to
 * findLauncher, the decoder, the code cache, the context or launchShipWithParams.
 */
class ShipLauncherRun(
  private val shipBundle: ShipBundle,
  private val shipType: ShipType,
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
  private val shipId: ShipId,
  private val localFsd: LocalFsd,
  private val moduleLayerLoader: FleetModuleLayerLoader,
  private val body: suspend CoroutineScope.(Ship) -> Unit,
) {

  /**
   * Each call repeats the launcher lookup, the decoding and the code cache construction, because
   * nothing is kept between calls; any exception from those steps or from the launch leaves this
   * method.
   */
  suspend operator fun invoke(): Unit {
    // The launcher is typed with Any, so the decoded config passes on to launchShipWithParams
    // without its concrete type being known here.
    val typedShipLauncher: TypedShipLauncher<Any> =
        findLauncher(shipBundle, shipType)

    // Decoding runs in its own tracing span named "decode shipParams", which lets its time show
    // apart from the launch.
    val config = span("decode shipParams") {
      ShipConfigDecoder(
        typedShipLauncher = typedShipLauncher,
        shipParams = shipParams
      )()
    }


    // machineId is handed to ShipSignedCodeCacheFn still as a Deferred, so building the cache here
    // does not wait for it.
    val codeCache = CodeCache(
      httpClientFn = httpClientFn,
      paths = codeCachePaths,
      signedCodeCacheFn = ShipSignedCodeCacheFn(
        machineId = machineId,
        buildVersion = versionString
      )
    )

    // Launch with FUS, HTTP, region and license services available in the coroutine context
    withContext(
      DockContextElement(fusSendMachineryContextKey, fusMachinery) +
          DockContextElement(fusDataProviderContextKey, fusDataProvider) +
          httpClientApi +
          RegionSettingsContextElement(regionSettings) +
          LicenseClientContextElement(licenseClient)
    ) {
      // The call runs inside withContext, so the service elements added above are in the coroutine
      // context that launchShipWithParams runs in.
      launchShipWithParams(
        typedShipLauncher = typedShipLauncher,
        config = config,
        transientShipParams = transientShipParams,
        shipId = shipId,
        localFsd = localFsd,
        shipSignedCodeCache = codeCache,
        moduleLayerLoader = moduleLayerLoader,
        shipBundle = shipBundle,
        body = body
      )
    }
  }
}
