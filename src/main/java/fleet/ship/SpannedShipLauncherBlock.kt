/*
 * Gathers the services a ship launch needs from the coroutine context and passes them to
 * launchShipBlock. Invoking the block registers a cryptography provider, reads the proxy and trust
 * manager deferreds, and opens an HTTP client API scope. Inside that scope it resolves dock paths
 * and identity, builds a code cache and starts the usage-statistics send machinery, then runs the
 * launch through that machinery's use. Most context elements are mandatory and fail through
 * requireNotNull with IllegalArgumentException. Proxy settings, machine id and the anonymized id
 * generator are optional.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.Air
import fleet.dock.connectors.CommonDockPathKeys
import fleet.dock.connectors.DockPathKeys
import fleet.dock.connectors.anonymizedMachineIdGenerator
import fleet.dock.connectors.defaultShipType
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ProductCode
import fleet.dock.connectors.fus.aiFusAllowedStateFlow
import fleet.dock.connectors.fus.mainFusAllowedStateFlow
import fleet.dock.connectors.fus.reportingEnabled
import fleet.dock.connectors.machineId
import fleet.dock.connectors.proxySettings
import fleet.dock.connectors.region.requireRegionUrlMapper
import fleet.dock.connectors.trustManager
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpProxyConfiguration
import fleet.net.withHttpClientApi
import fleet.reporting.fus.impl.FusMachineryInstance
import fleet.reporting.fus.impl.fusSendMachinery
import fleet.tracing.runtime.Span

import java.nio.file.Paths

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext

/**
 * A suspend function value over a CoroutineScope. The body receives the ShipLauncher, while
 * rootSpan and moduleLayerLoader are only forwarded to launchShipBlock.
 */
internal class SpannedShipLauncherBlock(
  private val shipBundle: ShipBundle,
  private val body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  private val rootSpan: Span,
  private val moduleLayerLoader: FleetModuleLayerLoader,
) : suspend (CoroutineScope) -> Unit {

  /**
   * The casts at the proxy and machine id lookups check only for Deferred, not its type argument,
   * so a mismatched element would fail later where its value is used.
   */
  @Suppress("UNCHECKED_CAST")
  override suspend fun invoke(spannedScope: CoroutineScope): Unit = spannedScope.run {
    // Runs before any HTTP client, code cache or statistics machinery is created.
    registerCryptographyProvider()

    // Optional: when no proxy settings are in the context, no proxy provider is passed to the HTTP
    // client API.
    val proxyDeferred = coroutineContext[proxySettings]?.value as Deferred<Map<String, String>>?
    val trustManagerDeferred = requireNotNull(
      coroutineContext[trustManager]?.value
    ) { "trust manager is missing on the context" }
    // The lambda awaits the settings only when the client asks for its proxy configuration, so
    // launch setup is not blocked on them.
    val httpProxyConfigurationProvider: (suspend CoroutineScope.() -> HttpProxyConfiguration)? = proxyDeferred?.let {
      {
        HttpProxyConfiguration.readFromSettings(it.await())
      }
    }

    // The trust manager is likewise awaited lazily, and every step below runs inside this call's
    // scope with httpClientApi.
    withHttpClientApi(
      httpProxyConfigurationProvider = httpProxyConfigurationProvider,
      trustManagerFactory = { trustManagerDeferred.await() },
    ) { httpClientApi ->

      val defaultDockPaths = DockPaths.fromContext()
      // Each call asks httpClientApi for the client. The same function is shared by the code
      // cache, the statistics machinery and the launch.
      val httpClient = suspend { httpClientApi.fleetHttpClient() }
      // Order matters: the bundled cache comes first and is never overwritten, then the writable
      // cache. Either may be absent, so the list holds zero to two entries.
      val codeCachePaths = buildList {
        defaultDockPaths.getPath(key = DockPathKeys.bundledCodeCachePath)?.let { add(CodeCachePath(path = it, overwrite = false)) }
        defaultDockPaths.getPath(key = DockPathKeys.codeCachePath)?.let { add(CodeCachePath(path = it, overwrite = true)) }
      }
      // Logs, caches and config paths are mandatory and throw with the given message when unset.
      val logsPath = requireNotNull(defaultDockPaths.getPath(key = CommonDockPathKeys.logsPath)) { "logs path is not set" }
      val cachesPath = requireNotNull(defaultDockPaths.getPath(key = CommonDockPathKeys.cachesPath)) { "caches path is not set" }
      val configPath = requireNotNull(defaultDockPaths.getPath(key = CommonDockPathKeys.configPath)) { "config path is not set" }
      val dockIdentity = DockIdentity.fromContext()
      // With no machine id in the context, the code cache's machineId lambda yields null.
      val machineIdDeferred = coroutineContext[machineId]?.value as Deferred<String?>?
      // the machine id is resolved lazily, only when the code cache asks for it
      val codeCache = CodeCache(
        httpClientFunction = httpClient,
        codeCachePaths = codeCachePaths,
        machineId = { machineIdDeferred?.await() },
      )
      // The same version string feeds both the statistics product version and the launch.
      val productVersionString = shipBundle.shipBundleDescriptor.version.version
      val machineIdGenerator = coroutineContext[anonymizedMachineIdGenerator]?.value
      val regionUrlMapper = requireRegionUrlMapper()
      // Both the main and the AI permission flows must be present. They are mapped to their API
      // kinds below.
      val mainFusStateFlow = requireNotNull(currentCoroutineContext()[mainFusAllowedStateFlow]?.value) { "must have a MainFusStateFlow in coroutine context" }
      val aiFusStateFlow = requireNotNull(currentCoroutineContext()[aiFusAllowedStateFlow]?.value) { "must have a AiFusStateFlow in coroutine context" }
      val fusEnabled = reportingEnabled(coroutineContext)
      // Example: a context whose default ship type equals Air.shipType reports ProductCode.air.
      // Any other type reports ProductCode.fleet.
      val productCode = if (currentCoroutineContext().defaultShipType == Air.shipType) ProductCode.air else ProductCode.fleet
      // The statistics machinery gets cachesPath converted with Paths.get, while launchShipBlock
      // receives the raw value. The launch block is passed to use on the returned machinery.
      fusSendMachinery(
        reportingEnabled = fusEnabled,
        httpClientFunction = httpClient,
        anonymizedMachineIdGenerator = machineIdGenerator,
        regionUrlMapper = regionUrlMapper,
        productCode = productCode,
        productVersion = productVersionString,
        machineryInstance = FusMachineryInstance.SHIP,
        fusAllowedStateFlows = mapOf(
          FusApiKind.Main to mainFusStateFlow,
          FusApiKind.Ai to aiFusStateFlow,
        ),
        cachesPath = Paths.get(cachesPath)
      ).use(

        launchShipBlock(
          codeCachePaths = codeCachePaths,
          logsPath = logsPath,
          cachesPath = cachesPath,
          configPath = configPath,
          dockIdentity = dockIdentity,
          body = body,
          rootSpan = rootSpan,
          shipBundle = shipBundle,
          httpClient = httpClient,
          httpClientApi = httpClientApi,
          httpProxyConfigurationProvider = httpProxyConfigurationProvider,
          codeCache = codeCache,
          productVersionString = productVersionString,
          machineId = machineIdDeferred,
          moduleLayerLoader = moduleLayerLoader
        )
      )
    }
  }
}
