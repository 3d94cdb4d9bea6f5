// Stand-in (replacement) for the platform's secret generation.
package fleet.net

import java.security.SecureRandom
import java.util.HexFormat

fun generateSecret(): String = HexFormat.of().formatHex(ByteArray(32).also { SecureRandom().nextBytes(it) })
