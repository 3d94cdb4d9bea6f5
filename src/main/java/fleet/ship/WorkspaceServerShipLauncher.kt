/*
 * Launches a workspace-server ship by turning its parameters, either CLI arguments or JSON-encoded
 * options, into workspace options, then starting the workspace server inside nested scopes for
 * coroutine naming, tracing, logging MDC, a leader transactor and a saga scope. Inside the server
 * it installs plugins for the workspace layers and waits for the publishing data. It then applies
 * the startup options, adds the project roots, marks the initial shared roots as initialized and
 * optionally runs warmup. Only after all of that does the caller's body receive the running ship,
 * and every enclosing scope stays open until body returns.
 */
package fleet.ship

import com.jetbrains.rhizomedb.exists
import fleet.api.FileAddress
import fleet.api.HostId
import fleet.api.WorkspaceRootApi
import fleet.bundles.CoordinatesResolution
import fleet.bundles.workspaceLayers
import fleet.common.SmartModeInitiationReason
import fleet.common.WorkspacePublishingDataEntity
import fleet.common.commonInstructionSet
import fleet.common.fs.InitialSharedWorkspaceRootsInitializedEntity
import fleet.common.plugins.PluginConfigResolutionMode
import fleet.common.plugins.pluginsConfigsFlowFromSettings
import fleet.common.topology.each
import fleet.common.waitForWorkspacePublishingData
import fleet.common.workspaceDbStorageKey
import fleet.dock.api.DockExit
import fleet.dock.api.DockIdentity
import fleet.dock.api.DockPaths
import fleet.dock.api.Ship
import fleet.dock.api.ShipBundle
import fleet.dock.api.ShipId
import fleet.dock.api.ShipType
import fleet.dock.connectors.WorkspaceServerParams
import fleet.dock.connectors.dockModuleLayerLoaderKey
import fleet.dock.connectors.getArgs
import fleet.kernel.Durable
import fleet.kernel.TransactorMiddleware
import fleet.kernel.change
import fleet.kernel.plugins.SelectorContext
import fleet.kernel.plugins.pluginsInstallation
import fleet.kernel.plugins.withTransactorBootstrap
import fleet.kernel.rebase.LeaderTransactorMiddleware
import fleet.kernel.rete.first
import fleet.kernel.sagaScope
import fleet.kernel.shared
import fleet.modules.api.FleetModuleLayerLoader
import fleet.reporting.fus.api.NoOpFusApi
import fleet.reporting.shared.tracing.spannedScope
import fleet.util.UID
import fleet.util.async.coroutineNameAppended
import fleet.util.async.withCoroutineScope
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.shared.FleetMDC
import fleet.util.serialization.defaultJson
import fleet.workspace.WorkspaceOptionsSerializer
import fleet.workspace.cli.ParseResult
import fleet.workspace.cli.safelyParse
import fleet.workspace.warmup
import fleet.workspace.withWorkspaceServerAndDispatcher
import fleet.workspace.workspaceResolvedPluginConfigs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

class WorkspaceServerShipLauncher : TypedShipLauncher<WorkspaceServerParams> {

  companion object {
    internal val logger: KLogger = KLoggers.logger(WorkspaceServerShipLauncher::class)
  }

  override val shipType: ShipType
    get() = WorkspaceServerParams.type
  override val serializer: KSerializer<WorkspaceServerParams> = WorkspaceServerParams.serializer()

  override suspend fun withShip(
    shipParams: WorkspaceServerParams,
    transientShipParams: Map<String, Any>,
    shipId: ShipId,
    localFsd: LocalFsd,
    coordinatesResolution: CoordinatesResolution,
    moduleLayerLoader: FleetModuleLayerLoader,
    shipBundle: ShipBundle,
    body: suspend CoroutineScope.(Ship) -> Unit,
  ) {
    val dockPaths = DockPaths.fromContext()
    // The options come from one of two sources, and a help request returns before any server is
    // started.
    val workspaceOptions = when (shipParams) {
      is WorkspaceServerParams.WorkspaceArgs -> {
        // transient parameters are never stored for recovery, so they must be empty here
        require(transientShipParams.getArgs().isEmpty()) { "transient parameters must always be empty in WorkspaceServerShipLauncher as they are never stored for recovery" }

        val parseResult = WorkspaceServerCommand().safelyParse(shipParams.args)
        when (parseResult) {
          is ParseResult.CommandHelp -> {
            // Printing help counts as a successful run, so the dock is asked to quit with exit
            // code 0 and the launcher returns without starting a workspace.
            println("Workspace server CLI Options:\n${parseResult.formattedHelp}")
            DockExit.fromContext().quit(0)
            return
          }
          is ParseResult.ParsedCommand<*> -> {
            // The cast assumes that safelyParse returns the same command type it was called on.
            val workspaceServerCommand = parseResult.command as WorkspaceServerCommand
            workspaceServerCommand.toWorkspaceOptions(dockPaths)
          }
        }
      }
      is WorkspaceServerParams.WorkspaceOptions -> {
        // Options that are already serialized skip CLI parsing and are decoded directly, and this
        // branch has no transient-argument check.
        defaultJson.decodeFromString(WorkspaceOptionsSerializer, shipParams.workspaceOptionsJson)
      }
    }
    val dockId = DockIdentity.fromContext()
    // This is null when the context carries no dock module layer loader, and it is passed to
    // plugin installation as-is.
    val dockModuleLayerLoader = currentCoroutineContext()[dockModuleLayerLoaderKey]?.value
    // An explicit workspace host id wins; otherwise the dock's host id string is parsed as a UID.
    val workspaceHostId = workspaceOptions.workspaceHostId ?: HostId(UID.fromString(dockId.hostId))
    // A static plugins config is used as already resolved; without one, plugin configs are
    // followed as a flow from settings.
    val pluginsMode = workspaceOptions.staticPluginsConfig
      ?.let { resolvedPluginsConfig ->
        PluginConfigResolutionMode.Resolved(resolvedPluginsConfig)
      } ?: PluginConfigResolutionMode.ConfigsFlow(pluginsConfigsFlowFromSettings())

    // The guard skips building the message when info logging is off, and the copy blanks the
    // static plugins config only in the logged text, leaving workspaceOptions unchanged.
    if (logger.isInfoEnabled) {
      logger.info("starting server with ${workspaceOptions.copy(staticPluginsConfig = null)} with pluginsMode=${pluginsMode::class.java.simpleName}")
    }

    // The ship id is appended to the coroutine name so that coroutines of this frontend can be
    // told apart.
    withContext(currentCoroutineContext().coroutineNameAppended("frontend $shipId")) {
      spannedScope("withWorkspaceServer") {
        // The logging MDC is tagged with both the ship id and the workspace uid for everything
        // started below.
        withContext(FleetMDC.forWorkspace(shipId.id, workspaceOptions.workspaceId.uid.toString())) {
          // Database changes in this workspace go through a leader transactor that encodes them
          // with the common instruction set.
          withTransactorBootstrap(LeaderTransactorMiddleware(commonInstructionSet.encoder())) {
            sagaScope {
              // The shared FSD instance is handed over only when startFsd is set, and usage
              // reporting is disabled with a no-op API.
              withWorkspaceServerAndDispatcher(
                pluginsMode = pluginsMode,
                openTabs = true,
                host = workspaceOptions.host,
                port = workspaceOptions.port,
                sharedFsdInstanceDeferred = if (workspaceOptions.startFsd) localFsd.sharedFsdInstanceDeferred else null,
                fusApi = NoOpFusApi(),
                hostId = workspaceHostId,
                workspaceId = workspaceOptions.workspaceId,
                workspaceName = workspaceOptions.name,
                workspaceLobbyAddress = workspaceOptions.lobbyAddress,
                shipBundle = shipBundle,
              ) {
                // Plugins are installed against the ship bundle's module layer, and each workspace
                // layer gets its own selector context built from the identity middleware and the
                // current coroutine context.
                workspaceResolvedPluginConfigs()
                  .pluginsInstallation(
                    coordinatesResolution = coordinatesResolution,
                    moduleLayerLoader = moduleLayerLoader,
                    dockModuleLayerLoader = dockModuleLayerLoader,
                    layers = listOf(shipBundle.moduleLayer),
                    workspaceLayers.associateWith { SelectorContext(TransactorMiddleware.Identity, currentCoroutineContext()) },
                    workspaceLayers,
                    false,
                  ) {

                    waitForWorkspacePublishingData().let { publishingWorkspaceData ->
                      change {
                        // The changes apply only if the publishing entity still exists; if it does
                        // not, smart mode, authorizers and publishing are all skipped.
                        if (publishingWorkspaceData.exists()) {
                          if (workspaceOptions.enableSmartMode) {
                            publishingWorkspaceData.workspace.startSmartMode(SmartModeInitiationReason.StartupOption)
                          }
                          // The authorizers attribute is replaced with the full list from the
                          // options rather than merged with any earlier value.
                          publishingWorkspaceData[WorkspacePublishingDataEntity.authorizersAttr] = workspaceOptions.authorizers.toList()

                          if (workspaceOptions.publish) {
                            // A fresh random UID marks the workspace as published, so each launch
                            // with publish set writes a new value.
                            publishingWorkspaceData[WorkspacePublishingDataEntity.publishedAttr] = UID.random()
                          }
                        }
                      }

                      // Join information is printed whether or not the entity passed the existence
                      // check above.
                      println(howToJoinInformation(publishingWorkspaceData, shipBundle.shipBundleDescriptor.version))

                      for (projectDir in workspaceOptions.projectDirs) {
                        // The first registered WorkspaceRootApi is looked up again for every
                        // project directory, and each directory is added under the workspace host
                        // id.
                        val workspaceRootApi = each(WorkspaceRootApi).first().api
                        workspaceRootApi.addWorkspaceRoot(FileAddress(workspaceHostId, projectDir))
                      }

                      // marks the initial shared workspace roots as initialized in the shared db
                      change {
                        // The singleton is created only when absent, so a second run leaves the
                        // existing entity and its storage key untouched.
                        shared { InitialSharedWorkspaceRootsInitializedEntity.singleOrNull() ?: new(InitialSharedWorkspaceRootsInitializedEntity) { it[Durable.storageKeyAttr] = workspaceDbStorageKey } }
                      }

                      // warmup
                      val providers = workspaceOptions.providersToWarmup
                      // Warmup runs only when providers are listed; the project directories become
                      // strings, and toSet drops duplicates, so two equal paths give one root.
                      if (providers.isNotEmpty()) {
                        val roots = workspaceOptions.projectDirs.map { it.toString() }.toSet()
                        warmup(providers, roots)
                      }

                      // The ship is built from the running state and a dedicated commands scope,
                      // and body runs inside both, so leaving body ends that scope and unwinds all
                      // the enclosing ones.
                      withRunningState { runningState ->
                        withCoroutineScope { commandsScope ->
                          val ship = workspaceServerShip(
                            runningState = runningState,
                            commandsScope = commandsScope,
                          )
                          body(ship)
                        }
                      }
                    }
                  }
              }
            }
          }
        }
      }
    }
  }
}
