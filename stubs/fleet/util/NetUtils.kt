// Stand-in (replacement) for the platform's network helpers.
package fleet.util

import java.net.InetAddress

object NetUtils {
  fun localHost(): String = InetAddress.getLoopbackAddress().hostAddress
}
