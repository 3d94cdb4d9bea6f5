/*
 * Serializable wrapper around a single UID, encoded with UID's own serializer and visible only in
 * this file.
 */
package fleet.ship

import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
private data class Identified(@Serializable(with = UID.Serializer::class) val id: UID)
