/*
 * Runs an FSD server as a ship. It nests a coroutine name, a workspace logging context, a server
 * request dispatcher and the topology API, then opens a workspace HTTP server on the requested
 * host and port with a fresh secret. Once the shared local FSD instance is ready, it serves that
 * instance at the server's real address and passes the caller a Ship whose state carries that
 * address and secret. When the body returns, the nested scopes unwind and the HTTP server is
 * closed.
 */
package fleet.ship

import fleet.api.HostId
import fleet.bundles.CoordinatesResolution
import fleet.dock.api.DockIdentity
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipState
import fleet.dock.api.ShipType
import fleet.dock.connectors.FsdServerParams
import fleet.modules.api.FleetModuleLayerLoader
import fleet.net.generateSecret
import fleet.util.UID
import fleet.util.async.coroutineNameAppended
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.shared.FleetMDC
import fleet.workspace.withFsdInstanceServing
import fleet.workspace.workspaceHttpServer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

import kotlin.coroutines.coroutineContext

class FsdServerShipLauncher : TypedShipLauncher<FsdServerParams> {
  override val shipType: ShipType
    get() = FsdServerParams.type
  override val serializer: KSerializer<FsdServerParams> = FsdServerParams.serializer()

  override suspend fun withShip(
    shipParams: FsdServerParams,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: FleetModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  ) {
    val dockId = DockIdentity.fromContext()
    // The served host id is the dock's host id with "-fsd" appended, so dock host "abc" yields
    // "abc-fsd", which is then parsed as a UID.
    val myHostId = HostId(UID.fromString("${dockId.hostId}-fsd"))
    logger.info { "starting fsd server ship" }
    withContext(coroutineContext.coroutineNameAppended("fsdserver $shipId")) {
      withContext(FleetMDC.forWorkspace(shipId.id, "FSD_SERVER")) {
        withServerRequestDispatcher { localConnection ->
          withTopologyApi(localConnection) {
            // One secret per launch is shared by the HTTP server, the FSD serving call and the
            // ship state, so clients reading the state can authenticate.
            val secret = generateSecret()
            workspaceHttpServer(shipParams.host, shipParams.port, secret, localConnection.requestDispatcher)
              .use { realAddress ->
                val instance = localFsd.sharedFsdInstanceDeferred.await()
                withFsdInstanceServing(instance, realAddress, secret, myHostId, UID.random()) {
                  val ship = object : Ship {
                    override val meta: Map<String, Any> = emptyMap()

                    // The ship accepts no commands, so any call throws.
                    override fun perform(command: String, params: Map<String, Any>): Nothing {
                      error("not implemented")
                    }

                    // The state holds a single fixed value that is never updated, with the port
                    // stored as a string.
                    override val state: StateFlow<ShipState> = MutableStateFlow(ShipState(mapOf(
                      "NotPersistentKey" to "true",
                      "workspaceHost" to realAddress.host,
                      "workspacePort" to realAddress.port.toString(),
                      "workspaceSecret" to secret
                    )))
                  }
                  body(ship)
                  // Logged only when the body returns normally, not when it throws.
                  logger.info { "Shutting down fsd server ship" }
                }
              }
          }
        }
      }
    }
  }

  companion object {
    internal val logger: KLogger = KLoggers.logger(FsdServerShipLauncher::class)
  }
}
