/*
 * Follows every environment of every provider and reads its project list from the agent while the
 * environment is connected. Each list is converted into a cached DTO with icons resolved, and the
 * whole map is persisted after every change. An environment whose provider pushes its own stub
 * list is removed from the map here.
 */
package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.agentNetworkApi.projects.dto.ProjectListDto
import com.jetbrains.toolbox.api.remoteDev.environments.CachedProjectStub
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.project.model.CachedEnvironmentDto
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * The projects that the agents of the connected environments report, kept in [cache] so that they
 * show (as they were last seen) while an environment is not connected.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class RemoteProjectSource(
    private val devEnvironmentManager: DevEnvironmentManager,
    private val cache: RemoteProjectCache,
    private val coroutineScope: CoroutineScope,
) : RemoteProjectListUpdateListener {
    /**
     * Starts from `cache.load()`, so projects from earlier sessions are visible before any agent
     * answers.
     */
    private val _projects = MutableStateFlow(cache.load())
    val projects: StateFlow<Map<DevEnvironmentId, CachedEnvironmentDto>> = _projects.asStateFlow()

    /**
     * `flatMapLatest` switches to the latest provider list, and `combine` flattens all the
     * providers' environment flows into one list. `collectLatest` cancels the previous
     * `coroutineScope`, and with it every `follow` coroutine, when a new list arrives. It then
     * launches one `follow` per environment in the new list.
     */
    init {
        coroutineScope.launch {
            devEnvironmentManager.providers
                .flatMapLatest { providers -> providers.map { it.environments }.let { flows -> kotlinx.coroutines.flow.combine(flows) { it.flatMap { list -> list } } } }
                .collectLatest { environments -> coroutineScope { environments.forEach { launch { follow(it) } } } }
        }
    }

    /**
     * `collectLatest` restarts on each change of the connection. A null value means the
     * environment is not connected, and its stored projects are left as they are.
     */
    private suspend fun follow(environment: DevEnvironment) {
        environment.rawInterfaces.collectLatest { rawInterfaces ->
            if (rawInterfaces == null) return@collectLatest
            // A failed read is logged and ends only the current connection's collection; the next
            // `rawInterfaces` value starts a new one.
            try {
                rawInterfaces.projectManipulationService.getProjects().collect { list ->
                    store(environment.id, list.toCached(environment.id, rawInterfaces))
                }
            } catch (e: Exception) {
                Logger.warn(e) { "Couldn't read the projects of ${environment.id}" }
            }
        }
    }

    /**
     * A null dto removes the entry, and any other value replaces it. The whole map is saved after
     * each change.
     */
    private fun store(id: DevEnvironmentId, dto: CachedEnvironmentDto?) {
        _projects.update { if (dto == null) it - id else it + (id to dto) }
        cache.save(_projects.value)
    }

    /** An environment whose provider lists its projects itself no longer takes them from an agent's cache. */
    override fun onProjectListUpdated(environmentId: DevEnvironmentId, projects: List<CachedProjectStub>) {
        // Removes only an entry that already exists, so no save happens for environments that were
        // never cached.
        if (environmentId in _projects.value) store(environmentId, null)
    }

    /**
     * Every resource id in `allDataIds` is fetched in one `getAll` call, and each icon is then
     * looked up in that snapshot.
     */
    private suspend fun ProjectListDto.toCached(id: DevEnvironmentId, rawInterfaces: RawInterfaces): CachedEnvironmentDto {
        val snapshot = rawInterfaces.remoteDataManager.getAll(allDataIds)
        return CachedEnvironmentDto(
            providerId = id.providerId.value,
            environmentId = id.environmentId,
            projects = projects.map {
                CachedEnvironmentDto.Project(it.id, it.name, it.location, it.paths, snapshot.get(it.lightIcon), snapshot.get(it.darkIcon),
                    it.lastModified, it.launchMethods, it.deleted)
            },
            launchMethods = launchMethods.map {
                // Only the installed-tool variant carries a channel and an icon; the
                // available-tool variant is copied without them.
                when (it) {
                    is ProjectListDto.AvailableToolLaunchMethod -> CachedEnvironmentDto.AvailableToolLaunchMethod(it.launchMethodId, it.toolId, it.name)
                    is ProjectListDto.InstalledToolLaunchMethod -> CachedEnvironmentDto.InstalledToolLaunchMethod(it.launchMethodId, it.channelId, it.toolId, it.name, snapshot.get(it.icon))
                }
            },
        )
    }
}
