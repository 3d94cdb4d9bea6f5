// Stand-in (plain) for the platform's common workspace model, on the in-memory entity store.
package fleet.common

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import fleet.util.UID
import fleet.workspace.RealAddress
import fleet.workspace.WorkspaceId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.serialization.Serializable

@Serializable
sealed class AuthorizerSpec {
  @Serializable
  data object AcceptsEveryone : AuthorizerSpec()

  @Serializable
  data object WaitingList : AuthorizerSpec()

  @Serializable
  data class OAuthSpec(val url: String) : AuthorizerSpec()
}

enum class SmartModeInitiationReason { StartupOption }

/** Encodes the transactor's instructions; the stand-in encodes nothing. */
class InstructionEncoder

object commonInstructionSet {
  fun encoder(): InstructionEncoder = InstructionEncoder()
}

const val workspaceDbStorageKey = "workspace"

class WorkspaceEntity : Entity() {
  val name: String? get() = this[nameAttr]
  val workspaceId: WorkspaceId get() = this[workspaceIdAttr]

  fun startSmartMode(reason: SmartModeInitiationReason) {
    this[smartModeAttr] = reason
  }

  companion object : EntityType<WorkspaceEntity>({ WorkspaceEntity() }) {
    val nameAttr = Attribute<WorkspaceEntity, String?>("workspace.name")
    val workspaceIdAttr = Attribute<WorkspaceEntity, WorkspaceId>("workspace.id")
    val smartModeAttr = Attribute<WorkspaceEntity, SmartModeInitiationReason?>("workspace.smartMode")
  }
}

/** What a person needs to join the workspace. */
class WorkspacePublishingDataEntity : Entity() {
  val workspace: WorkspaceEntity get() = this[workspaceAttr]
  val address: RealAddress get() = this[addressAttr]
  val secret: String get() = this[secretAttr]
  val lobbyAddress: String get() = this[lobbyAttr]
  val published: UID? get() = this[publishedAttr]
  val authorizers: List<AuthorizerSpec>? get() = this[authorizersAttr]

  companion object : EntityType<WorkspacePublishingDataEntity>({ WorkspacePublishingDataEntity() }) {
    val workspaceAttr = Attribute<WorkspacePublishingDataEntity, WorkspaceEntity>("publishing.workspace")
    val addressAttr = Attribute<WorkspacePublishingDataEntity, RealAddress>("publishing.address")
    val secretAttr = Attribute<WorkspacePublishingDataEntity, String>("publishing.secret")
    val lobbyAttr = Attribute<WorkspacePublishingDataEntity, String>("publishing.lobby")
    val publishedAttr = Attribute<WorkspacePublishingDataEntity, UID?>("publishing.published")
    val authorizersAttr = Attribute<WorkspacePublishingDataEntity, List<AuthorizerSpec>?>("publishing.authorizers")
  }
}

suspend fun waitForWorkspacePublishingData(): WorkspacePublishingDataEntity =
  Db.current().let { db -> db.version.mapNotNull { db.all(WorkspacePublishingDataEntity).singleOrNull() }.first() }
