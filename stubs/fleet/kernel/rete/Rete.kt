// Stand-in (plain) for the kernel's reactive queries: a query is a flow of its matches.
package fleet.kernel.rete

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first as firstOf

/** Waits for the first match. */
suspend fun <T> Flow<T>.first(): T = firstOf()
