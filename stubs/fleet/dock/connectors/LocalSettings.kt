// Stand-in (replacement) for the dock's local settings: settings.json in the dock's config folder.
package fleet.dock.connectors

import fleet.dock.api.DockPaths
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

data class LocalSettings(val settings: JsonObject)

fun readLocalSettings(dockPaths: DockPaths): LocalSettings {
  val file = Path.of(requireNotNull(dockPaths.getPath(CommonDockPathKeys.configPath)) { "config path is not set" }, "settings.json")
  return LocalSettings(if (file.exists()) Json.parseToJsonElement(file.readText()).jsonObject else JsonObject(emptyMap()))
}
