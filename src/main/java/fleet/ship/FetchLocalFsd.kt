package fleet.ship

import fleet.codecache.CodeCache
import fleet.dock.api.ShipBundle
import java.nio.file.Path

/**
 * The fsd executable that the bundle names, resolved through the code cache; fails naming it when it is not there.
 */
suspend fun fetchLocalFsd(codeCache: CodeCache, shipBundle: ShipBundle): Path = codeCache.resolve(shipBundle.shipBundleDescriptor.fsd)
