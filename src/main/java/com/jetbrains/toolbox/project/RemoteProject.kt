package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * Represents a remote project.
 *
 * @param location the location of the project
 * @param paths a list of paths to files of the project. They could be an empty list.
 * @param source whether this project came from a live agent or from a cached stub.
 */
@Serializable
data class RemoteProject(
  val environmentId: EnvironmentId,
  val remoteProjectId: String,
  override val name: String,
  override val iconSet: IconSet,
  override val lastModified: Instant,
  override val deleted: Boolean,
  val location: String,
  val paths: List<String>,
  val source: Source,
  val ideHint: String? = null,
) : CheckedOutProject {
  /**
   * Computed in the body from environmentId and remoteProjectId, so every copy recomputes it and
   * the same pair always yields the same id.
   */
  override val id: ProjectId = fullRemoteProjectId(environmentId, remoteProjectId)

  /**
   * Only the deleted flag changes; id stays the same because its inputs are copied unchanged.
   */
  override fun setDeleted(value: Boolean): RemoteProject {
    return copy(deleted = value)
  }

  /**
   * The wrapper keeps environment ids from being mixed up with the plain remoteProjectId string.
   */
  @Serializable
  @JvmInline
  value class EnvironmentId(val value: String)

  enum class Source {
    /**
     * The project was obtained from the agent.
     */
    Agent,

    /**
     * This is a stub for a project obtained from the cache.
     */
    CachedStub
  }
}
