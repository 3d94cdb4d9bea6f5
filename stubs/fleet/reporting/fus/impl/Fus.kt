// Stand-in (plain) for the usage statistics (FUS) machinery: events are logged, nothing is sent.
package fleet.reporting.fus.impl

import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.FusDataProvider
import fleet.dock.connectors.fus.FusSendMachinery
import fleet.dock.connectors.fus.ProductCode
import fleet.dock.connectors.fus.ValidationRule
import fleet.dock.connectors.region.RegionUrlMapper
import fleet.reporting.fus.api.FusApi
import fleet.util.async.Resource
import fleet.util.logging.KLoggers
import io.ktor.client.HttpClient
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow

/** Gives the custom validation rules of a rule id. */
interface CustomRuleProducer {
  fun rules(ruleId: String): Collection<ValidationRule>
}

enum class FusMachineryInstance { SHIP }

/** The FUS API of one kind, made from what the context gives. */
data class FusApiInstance(
  val reportingEnabled: Boolean,
  val sendMachinery: FusSendMachinery?,
  val dataProvider: FusDataProvider?,
  val kind: FusApiKind,
  val ruleProducer: CustomRuleProducer,
) : FusApi

suspend fun <T> withFus(
  reportingEnabled: Boolean,
  sendMachinery: FusSendMachinery?,
  dataProvider: FusDataProvider?,
  kind: FusApiKind,
  ruleProducer: CustomRuleProducer,
  body: suspend CoroutineScope.(FusApi) -> T,
): T = coroutineScope { body(FusApiInstance(reportingEnabled, sendMachinery, dataProvider, kind, ruleProducer)) }

fun fusSendMachinery(
  reportingEnabled: Boolean,
  httpClientFunction: suspend () -> HttpClient,
  anonymizedMachineIdGenerator: (suspend (String) -> String)?,
  regionUrlMapper: RegionUrlMapper,
  productCode: ProductCode,
  productVersion: String,
  machineryInstance: FusMachineryInstance,
  fusAllowedStateFlows: Map<FusApiKind, StateFlow<Boolean>>,
  cachesPath: Path,
): Resource<Pair<FusSendMachinery, FusDataProvider>> = Resource { consumer ->
  val logger = KLoggers.logger(FusMachineryInstance::class)
  logger.info { "FUS machinery $machineryInstance for $productCode $productVersion, reporting $reportingEnabled (sends nothing)" }
  consumer(object : FusSendMachinery {} to object : FusDataProvider {})
}
