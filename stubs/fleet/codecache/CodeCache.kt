// Stand-in (replacement) for the platform's code cache: artifacts are found in local folders, never downloaded.
package fleet.codecache

import fleet.bundles.CoordinatesResolution
import io.ktor.client.HttpClient
import java.nio.file.Path
import kotlin.io.path.exists
import kotlinx.coroutines.Deferred

data class CodeCachePath(val path: String, val overwrite: Boolean)

class CodeCache(
  private val httpClientFn: suspend () -> HttpClient,
  private val paths: List<CodeCachePath>,
  private val signedCodeCacheFn: suspend () -> Map<String, String>,
) : CoordinatesResolution {
  /** The artifact of that name in the first of the paths that holds it. */
  override suspend fun resolve(name: String): Path =
    paths.map { Path.of(it.path, name) }.firstOrNull { it.exists() }
      ?: error("$name is not in the code cache (${paths.joinToString { it.path }})")

  companion object {
    operator fun invoke(httpClientFunction: suspend () -> HttpClient, codeCachePaths: List<CodeCachePath>, machineId: suspend () -> String?): CodeCache =
      CodeCache(httpClientFunction, codeCachePaths) { machineId()?.let { mapOf("machineId" to it) } ?: emptyMap() }
  }
}

suspend fun codeCacheParams(machineId: Deferred<String>, version: String?): Map<String, String> =
  buildMap {
    put("machineId", machineId.await())
    version?.let { put("version", it) }
  }
