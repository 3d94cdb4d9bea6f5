// Stand-in (replacement) for the platform's coroutine helpers.
package fleet.util.async

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.supervisorScope

/** Runs body while the job runs and cancels the job after. */
suspend fun <J : Job, T> J.use(body: suspend CoroutineScope.(J) -> T): T =
  try { coroutineScope { body(this@use) } } finally { cancelAndJoin() }

/** Gives body a scope whose coroutines are cancelled when body returns. */
suspend fun <T> withCoroutineScope(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val scope = CoroutineScope(coroutineContext + Job(coroutineContext.job))
  try { body(scope) } finally { scope.cancel() }
}

/** Gives body a scope in which one failing child does not cancel the others. */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = supervisorScope { body(this) }

fun CoroutineContext.coroutineNameAppended(name: String): CoroutineContext =
  CoroutineName(listOfNotNull(this[CoroutineName]?.name, name).joinToString(" > "))

val unlimitedDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(Int.MAX_VALUE)
