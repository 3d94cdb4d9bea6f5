// Stand-in (plain) for the dock's usage statistics (FUS) connector: keys, flows and the types passed around.
package fleet.dock.connectors.fus

import fleet.dock.api.DockContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.StateFlow

enum class FusApiKind { Main, Ai }

@Suppress("EnumEntryName")
enum class ProductCode { fleet, air }

data class ValidationRule(val rule: String)

/** Sends collected events; the stand-in only logs them. */
interface FusSendMachinery

/** Gives the data that goes with each event. */
interface FusDataProvider

val fusSendMachineryContextKey = DockContextElement.Key<FusSendMachinery>("dock.fus.sendMachinery")
val fusDataProviderContextKey = DockContextElement.Key<FusDataProvider>("dock.fus.dataProvider")
val mainFusAllowedStateFlow = DockContextElement.Key<StateFlow<Boolean>>("dock.fus.main")
val aiFusAllowedStateFlow = DockContextElement.Key<StateFlow<Boolean>>("dock.fus.ai")

/** Reporting is on while the user allows the main statistics. */
fun reportingEnabled(context: CoroutineContext): Boolean = context[mainFusAllowedStateFlow]?.value?.value == true
