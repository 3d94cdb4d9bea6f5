// Stand-in (replacement) for the platform's tracing spans: a name and a parent, nothing exported.
package fleet.tracing.runtime

class Span(val name: String, val parent: Span?) {
  companion object {
    val Noop: Span = Span("noop", null)
  }
}
