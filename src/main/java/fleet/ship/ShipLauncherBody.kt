/*
 * Acts as a suspend function that takes a coroutine scope and a pair holding the FUS send
 * machinery and data provider, then starts the ship launcher from the configuration stored in its
 * constructor. Each call first unpacks the pair, then resolves region settings, then obtains the
 * license client resource. Each of those two lookups runs inside its own named tracing span. All
 * stored fields, the FUS values and the region settings then go to shipLauncherUseBlock, and its
 * result runs through the resource's use.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.region.contextRegionSettingsOrFallback
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.reporting.shared.tracing.spannedScope
import fleet.tracing.runtime.Span

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

// Resolves the region settings and the license client resource, then runs the launcher block while that resource is held.
class ShipLauncherBody(private val httpProxyConfigurationProvider: suspend CoroutineScope.() -> HttpProxyConfiguration?,
                       private val codeCache: CodeCache,
                       private val shipBundle: ShipBundle,
                       private val logsPath: String,
                       private val cachesPath: String,
                       private val configPath: String,
                       private val dockIdentity: DockIdentity,
                       private val body: (suspend CoroutineScope.(ShipLauncher) -> Unit)?,
                       private val rootSpan: Span?,
                       private val httpClientFn: suspend () -> HttpClient,
                       private val codeCachePaths: List<CodeCachePath>?,
                       private val httpClientApi: HttpClientApi?,
                       private val machineId: Deferred<String>,
                       private val versionString: String,
                       private val moduleLayerLoader: FleetModuleLayerLoader?): suspend (CoroutineScope, Pair<FusSendMachinery, FusDataProvider>) -> Unit {
    /**
     * The scope parameter is never read; the license client call takes its receiver from the
     * spannedScope block instead.
     */
    override suspend fun invoke(scope: CoroutineScope, pair: Pair<FusSendMachinery, FusDataProvider>) {
        val (fusMachinery, fusDataProvider) = pair
        // The settings are resolved once per call and passed unchanged into shipLauncherUseBlock.
        val regionSettings = spannedScope("contextRegionSettingsOrFallback") { contextRegionSettingsOrFallback() }
        // licenseClientFn is built from the proxy configuration provider and then invoked with the
        // span's scope as receiver.
        val resource = spannedScope("licenseClient") { licenseClientFn(httpProxyConfigurationProvider).invoke(this) }
        // Arguments are positional, and logsPath, cachesPath and configPath share the String type,
        // so swapping them still compiles but passes the wrong paths.
        resource.use(shipLauncherUseBlock(codeCache, shipBundle, logsPath, cachesPath, configPath, dockIdentity, body, rootSpan, httpClientFn, codeCachePaths, fusMachinery, fusDataProvider, httpClientApi, regionSettings, machineId, versionString, moduleLayerLoader))
    }
}
