// Stand-in (plain) for the platform's bundles: artifact resolution, layers and plugin vendors.
package fleet.bundles

import java.nio.file.Path

/** Finds an artifact by its name. */
interface CoordinatesResolution {
  suspend fun resolve(name: String): Path
}

/** The module layers that a workspace loads its plugins into. */
val workspaceLayers: List<String> = listOf("workspace")

data class PluginDescriptor(val name: String, val vendor: String)

enum class VendorType {
  Platform, ThirdParty;

  fun isSafeToReport(): Boolean = this == Platform
}

/** The vendor id of the platform's own plugins. */
const val PLATFORM_VENDOR = "platform"

fun getVendorType(plugin: PluginDescriptor): VendorType =
  if (plugin.vendor == PLATFORM_VENDOR) VendorType.Platform else VendorType.ThirdParty
