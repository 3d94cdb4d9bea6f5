// Stand-in (replacement) for the platform's unique ids: a string id, random or parsed.
package fleet.util

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = UID.Serializer::class)
class UID private constructor(private val id: String) {
  override fun equals(other: Any?): Boolean = other is UID && other.id == id
  override fun hashCode(): Int = id.hashCode()
  override fun toString(): String = id

  object Serializer : KSerializer<UID> {
    override val descriptor = PrimitiveSerialDescriptor("fleet.util.UID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UID) = encoder.encodeString(value.id)
    override fun deserialize(decoder: Decoder): UID = UID(decoder.decodeString())
  }

  companion object {
    fun random(): UID = UID(UUID.randomUUID().toString())
    fun fromString(id: String): UID = UID(id)
  }
}
