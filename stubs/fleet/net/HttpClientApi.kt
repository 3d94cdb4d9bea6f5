// Stand-in (replacement) for the platform's HTTP client API: one ktor client on the JDK engine.
package fleet.net

import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import java.net.InetSocketAddress
import java.net.Proxy
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

class HttpClientApi(private val client: HttpClient) : AbstractCoroutineContextElement(HttpClientApi) {
  companion object Key : CoroutineContext.Key<HttpClientApi>

  suspend fun fleetHttpClient(): HttpClient = client
  suspend fun httpClient(): HttpClient = client
}

/** Proxy settings as read from the dock's settings; `http.proxyHost` and `http.proxyPort` name the proxy. */
data class HttpProxyConfiguration(val proxy: Proxy?) {
  companion object {
    fun readFromSettings(settings: Map<String, String>): HttpProxyConfiguration =
      HttpProxyConfiguration(settings["http.proxyHost"]?.let { host ->
        Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, settings["http.proxyPort"]?.toInt() ?: 80))
      })
  }
}

suspend fun <T> withHttpClientApi(
  httpProxyConfigurationProvider: (suspend CoroutineScope.() -> HttpProxyConfiguration)?,
  trustManagerFactory: suspend () -> TrustManager,
  body: suspend CoroutineScope.(HttpClientApi) -> T,
): T = coroutineScope {
  val proxyConfiguration = httpProxyConfigurationProvider?.invoke(this)
  val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManagerFactory()), null) }
  HttpClient(Java) {
    engine {
      proxy = proxyConfiguration?.proxy
      config { sslContext(sslContext) }
    }
  }.use { client -> body(HttpClientApi(client)) }
}
