// Stand-in (replacement) for the platform's tracing helpers: spans travel on the coroutine context and are logged.
package fleet.reporting.shared.tracing

import fleet.tracing.runtime.Span
import java.util.logging.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

class SpanElement(val span: Span) : AbstractCoroutineContextElement(SpanElement) {
  companion object Key : CoroutineContext.Key<SpanElement>
}

fun Span.asContextElement(): CoroutineContext.Element = SpanElement(this)

inline fun <T> span(name: String, body: () -> T): T {
  Logger.getLogger("tracing").fine { "span $name" }
  return body()
}

suspend fun <T> spannedScope(name: String, body: suspend CoroutineScope.() -> T): T {
  val parent = currentCoroutineContext()[SpanElement]?.span
  return withContext(SpanElement(Span(name, parent))) { span(name) { body() } }
}
