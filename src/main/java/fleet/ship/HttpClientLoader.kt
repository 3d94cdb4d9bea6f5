/*
 * Wraps an HttpClientApi as a no-argument suspend function that returns its HTTP client on each
 * call.
 */
package fleet.ship

import fleet.net.HttpClientApi

import io.ktor.client.HttpClient

class HttpClientLoader(private val httpClientApi: HttpClientApi): suspend () -> HttpClient {
    override suspend fun invoke(): HttpClient =
        httpClientApi.httpClient()
}
