// Stand-in (plain) for the workspace server: it binds its HTTP server, has the shared FSD serve it, records the
// workspace and its publishing data, offers WorkspaceRootApi and runs the body. Roots and warmup are only logged.
package fleet.workspace

import com.jetbrains.rhizomedb.Entity
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.WorkspaceRootApi
import fleet.common.WorkspaceEntity
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.ResolvedPluginsConfig
import fleet.common.topology.OfferedApis
import fleet.dock.api.ShipBundle
import fleet.kernel.change
import fleet.net.generateSecret
import fleet.reporting.fus.api.FusApi
import fleet.rpc.server.ActiveConnections
import fleet.rpc.server.RpcExecutorMiddleware
import fleet.rpc.server.ServerRequestDispatcher
import fleet.util.UID
import fleet.util.logging.KLoggers
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext

private val logger = KLoggers.logger(WorkspaceEntity::class)

private class WorkspacePluginsMode(val mode: PluginConfigResolutionMode) : AbstractCoroutineContextElement(WorkspacePluginsMode) {
  companion object Key : CoroutineContext.Key<WorkspacePluginsMode>
}

object ServiceCausalityRpcExecutorMiddleware : RpcExecutorMiddleware

suspend fun <T> withWorkspaceServerAndDispatcher(
  pluginsMode: PluginConfigResolutionMode,
  openTabs: Boolean,
  host: String,
  port: Int,
  sharedFsdInstanceDeferred: Deferred<SharedFsdInstance>?,
  fusApi: FusApi,
  hostId: HostId,
  workspaceId: WorkspaceId,
  workspaceName: String?,
  workspaceLobbyAddress: String,
  shipBundle: ShipBundle,
  body: suspend CoroutineScope.() -> T,
): T {
  val secret = generateSecret()
  return workspaceHttpServer(host, port, secret, ServerRequestDispatcher(ActiveConnections())).use { address ->
    logger.info { "workspace server $workspaceId of host $hostId at $address (${shipBundle.shipBundleDescriptor.version}, openTabs $openTabs)" }
    change {
      val workspace = new(WorkspaceEntity) {
        it[WorkspaceEntity.nameAttr] = workspaceName
        it[WorkspaceEntity.workspaceIdAttr] = workspaceId
      }
      new(WorkspacePublishingDataEntity) {
        it[WorkspacePublishingDataEntity.workspaceAttr] = workspace
        it[WorkspacePublishingDataEntity.addressAttr] = address
        it[WorkspacePublishingDataEntity.secretAttr] = secret
        it[WorkspacePublishingDataEntity.lobbyAttr] = workspaceLobbyAddress
      }
    }
    val rootApi = object : WorkspaceRootApi {
      override suspend fun addWorkspaceRoot(address: FileAddress) {
        logger.info { "workspace root ${address.path} of host ${address.hostId}" }
      }
    }
    val served: suspend () -> T = {
      withContext(OfferedApis(mapOf(WorkspaceRootApi to rootApi)) + WorkspacePluginsMode(pluginsMode), body)
    }
    when (sharedFsdInstanceDeferred) {
      null -> served()
      else -> withFsdInstanceServing(sharedFsdInstanceDeferred.await(), address, secret, hostId, UID.random()) { served() }
    }
  }
}

/** The plugin configurations of the running workspace server. */
fun workspaceResolvedPluginConfigs(): Flow<ResolvedPluginsConfig> = flow {
  when (val mode = requireNotNull(currentCoroutineContext()[WorkspacePluginsMode]) { "no workspace server is running" }.mode) {
    is PluginConfigResolutionMode.Resolved -> emit(mode.config)
    is PluginConfigResolutionMode.ConfigsFlow -> emitAll(mode.configs)
  }
}

suspend fun warmup(providers: List<String>, roots: Set<String>) {
  providers.forEach { logger.info { "warmup $it over $roots" } }
}
