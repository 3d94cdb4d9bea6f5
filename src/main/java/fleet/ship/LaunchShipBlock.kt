/*
 * Adapts the launch inputs into a ShipLauncherBody, mostly by turning an optional, nullable
 * machine id into a Deferred<String> that callers further on can simply await. The optional proxy
 * provider becomes a lambda that yields null when there is none. Every other value is passed
 * through as given.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.codecache.CodeCachePath
import fleet.dock.api.DockIdentity
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipLauncher
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.HttpClientApi
import fleet.net.HttpProxyConfiguration
import fleet.tracing.runtime.Span

import io.ktor.client.HttpClient

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

/**
 * Builds the launcher body of these values. A missing proxy provider gives no proxy configuration,
 * and a missing or null machine id fails only when it is awaited.
 */
@OptIn(ExperimentalCoroutinesApi::class)
internal fun launchShipBlock(
  codeCachePaths: List<CodeCachePath>,
  logsPath: String,
  cachesPath: String,
  configPath: String,
  dockIdentity: DockIdentity,
  body: suspend CoroutineScope.(ShipLauncher) -> Unit,
  rootSpan: Span,
  shipBundle: ShipBundle,
  httpClient: suspend () -> HttpClient,
  httpClientApi: HttpClientApi,
  httpProxyConfigurationProvider: (suspend CoroutineScope.() -> HttpProxyConfiguration)?,
  codeCache: CodeCache,
  productVersionString: String,
  machineId: Deferred<String?>?,
  moduleLayerLoader: FleetModuleLayerLoader,
): ShipLauncherBody {
  // Completed in one place only, below, so whoever awaits it gets either a non-null id or an
  // exception, never null.
  val machineIdDeferred = CompletableDeferred<String>()
  if (machineId == null) {
    machineIdDeferred.completeExceptionally(IllegalStateException("machine id is missing on the context"))
  } else {
    // The handler runs when the source completes, and runs at once if the source has already
    // completed. A source that completes with null gives IllegalStateException("machine id is
    // null"). A source that fails or is cancelled forwards its own cause.
    machineId.invokeOnCompletion { cause ->
      val id = if (cause == null) machineId.getCompleted() else null
      if (id != null) machineIdDeferred.complete(id)
      else machineIdDeferred.completeExceptionally(cause ?: IllegalStateException("machine id is null"))
    }
  }
  return ShipLauncherBody(
    httpProxyConfigurationProvider = { httpProxyConfigurationProvider?.invoke(this) },
    codeCache = codeCache,
    shipBundle = shipBundle,
    logsPath = logsPath,
    cachesPath = cachesPath,
    configPath = configPath,
    dockIdentity = dockIdentity,
    body = body,
    rootSpan = rootSpan,
    httpClientFn = httpClient,
    codeCachePaths = codeCachePaths,
    httpClientApi = httpClientApi,
    machineId = machineIdDeferred,
    versionString = productVersionString,
    moduleLayerLoader = moduleLayerLoader,
  )
}
