// Stand-in (replacement) for the dock's context values: each is a coroutine context element under a named key.
package fleet.dock.api

import kotlin.coroutines.CoroutineContext

class DockContextElement<T>(override val key: Key<T>, val value: T) : CoroutineContext.Element {
  /** Keys are equal by name. */
  data class Key<T>(val name: String) : CoroutineContext.Key<DockContextElement<T>>
}
