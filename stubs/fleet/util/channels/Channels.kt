// Stand-in (replacement) for the platform's channel helpers.
package fleet.util.channels

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/** The send and the receive end of one channel. */
fun <T> channels(capacity: Int): Pair<SendChannel<T>, ReceiveChannel<T>> = Channel<T>(capacity).let { it to it }

/** Runs body, then closes the channel. */
inline fun <T, R> SendChannel<T>.use(body: (SendChannel<T>) -> R): R =
  try { body(this) } finally { close() }
