package fleet.ship

import fleet.codecache.CodeCache
import fleet.dock.api.ShipBundle
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/**
 * Finds the bundle's fsd in the code cache; every invocation looks it up again.
 */
class CodeCacheWarmup(private val codeCache: CodeCache, private val shipBundle: ShipBundle) : suspend (CoroutineScope) -> Path {
  override suspend fun invoke(scope: CoroutineScope): Path = fetchLocalPath(codeCache, shipBundle)
}
