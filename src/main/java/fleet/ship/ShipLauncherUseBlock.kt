package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.RegionSettings
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.tracing.runtime.Span

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/**
 * The block that runs while the license client is held. The launcher body, HTTP client API and module
 * layer loader are required; a missing span is the no-op span and missing code cache paths are none.
 */
internal fun shipLauncherUseBlock(
  codeCache: CodeCache,
  shipBundle: ShipBundle,
  logsPath: String,
  cachesPath: String,
  configPath: String,
  dockIdentity: DockIdentity,
  body: (suspend CoroutineScope.(ShipLauncher) -> Unit)?,
  rootSpan: Span?,
  httpClientFn: suspend () -> HttpClient,
  codeCachePaths: List<CodeCachePath>?,
  fusMachinery: FusSendMachinery,
  fusDataProvider: FusDataProvider,
  httpClientApi: HttpClientApi?,
  regionSettings: RegionSettings,
  machineId: Deferred<String>,
  versionString: String,
  moduleLayerLoader: FleetModuleLayerLoader?,
): LicenseClientLambda = LicenseClientLambda(
  codeCache = codeCache,
  shipBundle = shipBundle,
  logsPath = logsPath,
  cachesPath = cachesPath,
  configPath = configPath,
  dockIdentity = dockIdentity,
  body = requireNotNull(body) { "ship launcher body is missing" },
  rootSpan = rootSpan ?: Span.Noop,
  httpClientFn = httpClientFn,
  codeCachePaths = codeCachePaths.orEmpty(),
  fusMachinery = fusMachinery,
  fusDataProvider = fusDataProvider,
  httpClientApi = requireNotNull(httpClientApi) { "http client api is missing" },
  regionSettings = regionSettings,
  machineId = machineId,
  versionString = versionString,
  moduleLayerLoader = requireNotNull(moduleLayerLoader) { "module layer loader is missing" },
)
