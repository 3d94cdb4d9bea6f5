// Stand-in (plain) for the dock's services that a ship reads from its coroutine context.
package fleet.dock.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

private suspend fun <T> contextValue(key: DockContextElement.Key<T>): T =
  requireNotNull(currentCoroutineContext()[key]) { "${key.name} is missing on the context" }.value

data class DockIdentity(val hostId: String) {
  companion object {
    val key = DockContextElement.Key<DockIdentity>("dock.identity")
    suspend fun fromContext(): DockIdentity = contextValue(key)
  }
}

class DockPaths(private val paths: Map<String, String>) {
  fun getPath(key: String): String? = paths[key]

  companion object {
    val key = DockContextElement.Key<DockPaths>("dock.paths")
    suspend fun fromContext(): DockPaths = contextValue(key)
  }
}

fun interface DockExit {
  fun quit(code: Int)

  companion object {
    val key = DockContextElement.Key<DockExit>("dock.exit")
    suspend fun fromContext(): DockExit = contextValue(key)
  }
}

object LocalStorage {
  val prefixKey = DockContextElement.Key<String>("dock.localStorage.prefix")

  /** Runs body with the dock's local storage keys under the given prefix. */
  suspend fun <T> withPrefix(prefix: String, body: suspend CoroutineScope.() -> T): T =
    withContext(DockContextElement(prefixKey, prefix), body)
}
