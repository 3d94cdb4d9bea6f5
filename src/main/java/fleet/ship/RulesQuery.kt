/*
 * A cached database query returns the validation rules stored under one rule id, keeping only
 * those whose contributing plugins all have a vendor type that is safe to report.
 */
package fleet.ship

import com.jetbrains.rhizomedb.CachedQuery
import com.jetbrains.rhizomedb.DbContext
import com.jetbrains.rhizomedb.Q
import com.jetbrains.rhizomedb.entities
import fleet.bundles.getVendorType
import fleet.common.fus.CustomValidationEntity
import fleet.dock.connectors.fus.ValidationRule
import fleet.kernel.plugins.PluginLayerEntity

internal data class RulesQuery(val ruleId: String) : CachedQuery<Collection<ValidationRule>> {
  override fun DbContext<Q>.query(): Collection<ValidationRule> =
    entities(CustomValidationEntity.ruleIdAttr, ruleId)
      .filter { validationEntity ->
        entities(PluginLayerEntity.contributionsAttr, validationEntity).all {
          getVendorType(it.plugin.plugin).isSafeToReport()
        }
      }.map { it.validationRule }
}
