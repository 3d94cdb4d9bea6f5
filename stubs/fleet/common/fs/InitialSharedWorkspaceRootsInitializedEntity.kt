// Stand-in (plain) for the marker that the initial shared workspace roots are set up.
package fleet.common.fs

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class InitialSharedWorkspaceRootsInitializedEntity : Entity() {
  companion object : EntityType<InitialSharedWorkspaceRootsInitializedEntity>({ InitialSharedWorkspaceRootsInitializedEntity() })
}
