// Stand-in (replacement) for the platform's JSON settings.
package fleet.util.serialization

import kotlinx.serialization.json.Json

val defaultJson: Json = Json { ignoreUnknownKeys = true }
