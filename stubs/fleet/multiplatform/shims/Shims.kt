// Stand-in (replacement) for the platform's multiplatform shims, on the JVM.
package fleet.multiplatform.shims

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val Dispatchers.multiplatformIO: CoroutineDispatcher get() = IO

suspend fun <T> runInterruptible(context: CoroutineContext, block: () -> T): T = kotlinx.coroutines.runInterruptible(context, block)
