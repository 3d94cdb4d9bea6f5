// Stand-in (plain) for the dock's region service: the region comes from the context, with a fallback.
package fleet.dock.connectors.region

import fleet.dock.api.DockContextElement
import kotlinx.coroutines.currentCoroutineContext

data class RegionSettings(val region: String)

/** Maps a service URL to the one of the user's region. */
fun interface RegionUrlMapper {
  fun map(url: String): String
}

val regionSettingsKey = DockContextElement.Key<RegionSettings>("dock.region")
val regionUrlMapperKey = DockContextElement.Key<RegionUrlMapper>("dock.regionUrlMapper")

suspend fun contextRegionSettingsOrFallback(): RegionSettings =
  currentCoroutineContext()[regionSettingsKey]?.value ?: RegionSettings("default")

suspend fun requireRegionUrlMapper(): RegionUrlMapper =
  requireNotNull(currentCoroutineContext()[regionUrlMapperKey]) { "region url mapper is missing on the context" }.value
