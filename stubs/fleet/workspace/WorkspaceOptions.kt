// Stand-in (plain) for the workspace server's options.
package fleet.workspace

import fleet.api.HostId
import fleet.common.AuthorizerSpec
import fleet.common.plugins.ResolvedPluginsConfig
import fleet.rpc.relay.productionLobbyAddress
import fleet.util.NetUtils
import fleet.util.UID
import java.nio.file.Path
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable
data class WorkspaceId(val uid: UID)

object PathSerializer : KSerializer<Path> {
  override val descriptor = PrimitiveSerialDescriptor("java.nio.file.Path", PrimitiveKind.STRING)
  override fun serialize(encoder: Encoder, value: Path) = encoder.encodeString(value.toString())
  override fun deserialize(decoder: Decoder): Path = Path.of(decoder.decodeString())
}

@Serializable
data class WorkspaceOptions(
  val workspaceId: WorkspaceId,
  val workspaceHostId: HostId? = null,
  val host: String = NetUtils.localHost(),
  val port: Int = 0,
  val name: String? = null,
  val lobbyAddress: String = productionLobbyAddress,
  val projectDirs: List<@Serializable(with = PathSerializer::class) Path> = emptyList(),
  val providersToWarmup: List<String> = emptyList(),
  val publish: Boolean = false,
  val authorizers: Set<AuthorizerSpec> = emptySet(),
  val enableSmartMode: Boolean = false,
  val startFsd: Boolean = true,
  val staticPluginsConfig: ResolvedPluginsConfig? = null,
)

val WorkspaceOptionsSerializer: KSerializer<WorkspaceOptions> = WorkspaceOptions.serializer()
