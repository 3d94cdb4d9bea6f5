/*
 * Suspends until the deferred trust manager completes, then returns it.
 */
package fleet.ship

import javax.net.ssl.TrustManager
import kotlinx.coroutines.Deferred

suspend fun awaitTrustManager(trustManagerDeferred: Deferred<TrustManager>): TrustManager = trustManagerDeferred.await()
