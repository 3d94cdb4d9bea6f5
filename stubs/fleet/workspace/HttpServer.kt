// Stand-in (replacement) for the workspace's HTTP server, over the JDK's com.sun.net.httpserver.
// It answers only requests that carry the secret ("Authorization: Bearer <secret>"), with the routes it serves.
package fleet.workspace

import com.sun.net.httpserver.HttpServer
import fleet.rpc.server.ServerRequestDispatcher
import fleet.util.async.Resource
import java.net.InetSocketAddress
import kotlinx.serialization.Serializable

@Serializable
data class RealAddress(val host: String, val port: Int)

fun workspaceHttpServer(host: String, port: Int, secret: String, dispatcher: ServerRequestDispatcher): Resource<RealAddress> = Resource { consumer ->
  val server = HttpServer.create(InetSocketAddress(host, port), 0)
  server.createContext("/") { exchange ->
    val authorized = exchange.requestHeaders.getFirst("Authorization") == "Bearer $secret"
    val answer = (if (authorized) dispatcher.services.value.keys.joinToString("\n") else "the workspace secret is missing").toByteArray()
    exchange.sendResponseHeaders(if (authorized) 200 else 401, answer.size.toLong())
    exchange.responseBody.use { it.write(answer) }
  }
  server.start()
  try {
    consumer(RealAddress(server.address.hostString, server.address.port))
  } finally {
    server.stop(0)
  }
}
