// Stand-in (plain) for the custom validation rules that plugins contribute to usage statistics.
package fleet.common.fus

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.dock.connectors.fus.ValidationRule

class CustomValidationEntity : Entity() {
  val validationRule: ValidationRule get() = this[validationRuleAttr]

  companion object : EntityType<CustomValidationEntity>({ CustomValidationEntity() }) {
    val ruleIdAttr = Attribute<CustomValidationEntity, String>("validation.ruleId")
    val validationRuleAttr = Attribute<CustomValidationEntity, ValidationRule>("validation.rule")
  }
}
