/*
 * Tests what a ship finds in its coroutine context: local settings read from the dock home's
 * config and the FUS machinery, their absence outside a dock, and which plugin validation rules
 * are reported.
 */
package fleet.ship

import com.jetbrains.rhizomedb.Db
import fleet.bundles.PLATFORM_VENDOR
import fleet.bundles.PluginDescriptor
import fleet.common.fus.CustomValidationEntity
import fleet.dock.connectors.FsdServerParams
import fleet.dock.connectors.fus.ValidationRule
import fleet.kernel.change
import fleet.kernel.plugins.PluginEntity
import fleet.kernel.plugins.PluginLayerEntity
import fleet.reporting.fus.impl.FusApiInstance
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

@Timeout(30)
class ShipContextTest {
  @TempDir
  lateinit var home: Path

  @Test
  fun `a ship sees the captured local settings and the fus api of its context`() {
    // Written before the launch so that the captured settings contain the theme.
    home.resolve("config").createDirectories().resolve("settings.json").writeText("""{"theme":"dark"}""")
    dock(home, FsdServerParams.type, """{"host":"127.0.0.1","port":0}""") {
      assertEquals("dark", capturedLocalSettings()!!.settings["theme"]!!.jsonPrimitive.content)
      val fusApi = withWorkspaceFusApis { it } as FusApiInstance
      assertNotNull(fusApi.sendMachinery)
      assertNotNull(fusApi.dataProvider)
    }
    runBlocking {
      // Outside a dock context capturedLocalSettings throws with exactly this message, and the FUS
      // API has no send machinery.
      assertEquals("localSettings doesn't exist on coroutine context", runCatching { capturedLocalSettings() }.exceptionOrNull()?.message)
      assertNull((withWorkspaceFusApis { it } as FusApiInstance).sendMachinery)
    }
    // With ship.testMode set, the same call returns null instead of throwing. The property is
    // cleared in finally so later tests are not affected.
    System.setProperty("ship.testMode", "true")
    try {
      assertNull(runBlocking { capturedLocalSettings() })
    } finally {
      System.clearProperty("ship.testMode")
    }
  }

  @Test
  fun `validation rules only of plugins whose vendors are all safe to report`() = runBlocking {
    // Binds a fresh database to this coroutine so entities from other tests cannot leak in.
    withContext(Db.bind(Db())) {
      change {
        fun layer(vendor: String, vararg contributions: CustomValidationEntity) = new(PluginLayerEntity) { layer ->
          layer[PluginLayerEntity.pluginAttr] = new(PluginEntity) { it[PluginEntity.pluginAttr] = PluginDescriptor("plugin", vendor) }
          layer[PluginLayerEntity.contributionsAttr] = contributions.toSet()
        }
        fun rule(name: String) = new(CustomValidationEntity) {
          it[CustomValidationEntity.ruleIdAttr] = "rule"
          it[CustomValidationEntity.validationRuleAttr] = ValidationRule(name)
        }
        val safe = rule("safe")
        val unsafe = rule("unsafe")
        // The unsafe rule is contributed by a platform layer and also by another vendor's layer,
        // so it is left out. The safe rule comes only from the platform layer and is kept.
        layer(PLATFORM_VENDOR, safe, unsafe)
        layer("someone else", unsafe)
      }
      assertEquals(listOf(ValidationRule("safe")), validationRuleProducer().rules("rule").toList())
      assertEquals(emptyList<ValidationRule>(), validationRuleProducer().rules("unknown").toList())
    }
  }
}
