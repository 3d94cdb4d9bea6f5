/*
 * Runs a body with the main FUS API, built from the reporting flag and the send and data-provider
 * values read from the current coroutine context. Validation rules come from a cached query keyed
 * by rule id.
 */
package fleet.ship

import com.jetbrains.rhizomedb.cachedQuery
import fleet.dock.connectors.fus.FusApiKind
import fleet.dock.connectors.fus.ValidationRule
import fleet.dock.connectors.fus.fusDataProviderContextKey
import fleet.dock.connectors.fus.fusSendMachineryContextKey
import fleet.dock.connectors.fus.reportingEnabled
import fleet.reporting.fus.api.FusApi
import fleet.reporting.fus.impl.CustomRuleProducer
import fleet.reporting.fus.impl.withFus
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.coroutineContext

suspend fun <T : Any> withWorkspaceFusApis(body: suspend CoroutineScope.(FusApi) -> T): T {
  // If a context key is absent, the send machinery or data provider is passed as null instead of
  // failing.
  return withFus(
    reportingEnabled(coroutineContext),
    coroutineContext[fusSendMachineryContextKey]?.value,
    coroutineContext[fusDataProviderContextKey]?.value,
    FusApiKind.Main,
    validationRuleProducer(),
    body
  )
}

fun validationRuleProducer(): CustomRuleProducer {
  return object : CustomRuleProducer {
    override fun rules(ruleId: String): Collection<ValidationRule> {
      return cachedQuery(
        RulesQuery(ruleId)
      )
    }
  }
}
