// Stand-in (replacement) for the platform's resources: a value that lives while a body uses it.
package fleet.util.async

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class Resource<T>(private val producer: suspend CoroutineScope.(consumer: suspend CoroutineScope.(T) -> Unit) -> Unit) {
  suspend fun <R> use(body: suspend CoroutineScope.(T) -> R): R {
    var result: Result<R>? = null
    coroutineScope { producer { value -> result = Result.success(body(value)) } }
    return requireNotNull(result) { "resource produced no value" }.getOrThrow()
  }
}

/** A resource of the value that is still being produced: the consumer gets it as a deferred at once. */
fun <T> Resource<T>.async(): Resource<Deferred<T>> = Resource { consumer ->
  val value = CompletableDeferred<T>()
  val released = CompletableDeferred<Unit>()
  launch {
    try {
      use { value.complete(it); released.await() }
    } catch (e: Throwable) {
      value.completeExceptionally(e)
      throw e
    }
  }
  try { consumer(value) } finally { released.complete(Unit) }
}
