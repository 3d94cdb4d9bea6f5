/*
 * Returns a local path for the bundle by delegating to fetchLocalFsd.
 */
package fleet.ship

import fleet.codecache.CodeCache
import fleet.dock.api.ShipBundle
import java.nio.file.Path

suspend fun fetchLocalPath(codeCache: CodeCache, shipBundle: ShipBundle): Path = fetchLocalFsd(codeCache, shipBundle)
