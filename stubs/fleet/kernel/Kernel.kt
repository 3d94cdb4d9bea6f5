// Stand-in (plain) for the platform's kernel: changes go straight to the bound in-memory database.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import fleet.preferences.isFleetTestMode
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

suspend fun <T> change(body: ChangeScope.() -> T): T = Db.current().change(body)

/** Runs body on the shared part of the database; the stand-in has one part only. */
fun <T> ChangeScope.shared(body: ChangeScope.() -> T): T = body()

object Durable {
  val storageKeyAttr = Attribute<Entity, String>("storageKey")
}

/** Sees each transaction; the stand-in passes them on unchanged. */
interface TransactorMiddleware {
  object Identity : TransactorMiddleware
}

/** Runs body with the sagas it launches; the stand-in runs no saga of its own. */
suspend fun <T> sagaScope(body: suspend CoroutineScope.() -> T): T = coroutineScope(body)

val CoroutineContext.shouldFailFast: Boolean get() = isFleetTestMode()
