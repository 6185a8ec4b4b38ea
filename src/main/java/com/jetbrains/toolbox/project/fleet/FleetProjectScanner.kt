/*
 * Reads Fleet's recent-ships JSON from its local storage folder and turns each saved entry into a
 * detected project tied to the Fleet sources passed in. The scan parses the file into
 * ShipsStateData, reads each ship's string data map for locations, load time and name, and builds
 * a plain folder project or a multi-folder workspace. Every resulting project carries the same set
 * of sources, built from the given FleetSource list. Any exception during the scan is logged and
 * yields an empty set, so callers never see a partial failure.
 */
package com.jetbrains.toolbox.project.fleet

import com.jetbrains.toolbox.fleet.core.ShipsStateData
import com.jetbrains.toolbox.fleet.core.fleetConfigDirectoryPath
import com.jetbrains.toolbox.project.AvailableToolProjectSource
import com.jetbrains.toolbox.project.CheckedOutProject
import com.jetbrains.toolbox.project.DetectedProject
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.FleetWorkspace
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.project.InstalledToolProjectSource
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.tinylog.kotlin.Logger

class FleetProjectScanner(private val fileSystem: FileSystem) {
    /**
     * Both paths are fixed when the scanner is built, from the Fleet config directory at that
     * moment.
     */
    internal val localStorage: Path = fleetConfigDirectoryPath().resolve("localStorage")
    internal val recentShips: Path = localStorage.resolve("recent_ships.2.json")

    /**
     * Unknown keys are ignored so extra fields in the file don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    internal fun scanSources(sources: Collection<FleetSource>): Set<DetectedProject> {
        return try {
            if (sources.isEmpty()) {
                Logger.debug("No Fleet available or installed, won't detect Fleet projects")
                return emptySet()
            }

            // A missing file is normal when Fleet has never been run, so it only logs at debug
            // level.
            if (!fileSystem.exists(recentShips)) {
                Logger.debug("Can't detect Fleet projects, '$recentShips' doesn't exist")
                return emptySet()
            }

            Logger.info("Detecting Fleet projects from '$recentShips'")

            val shipsMap = fileSystem.source(recentShips).buffer().use {
                json.decodeFromStream<ShipsStateData>(it.inputStream())
            }

            shipsMap.ships.values.mapNotNull { ship ->
                val data = ship.shipState.data

                // The locations entry is itself a JSON-encoded list of strings inside the map, so
                // it is decoded a second time.
                val locations = data["locations"]?.let {
                    Json.decodeFromString<List<String>>(it)
                }.orEmpty().map { it.toPath() }

                // A non-numeric value makes toLong throw, which aborts the whole scan through the
                // catch below; a missing value sorts the entry as oldest.
                val lastModified = data["lastLoadedTime"]?.toLong()?.let(Instant::fromEpochMilliseconds) ?: Instant.DISTANT_PAST
                // Fallback order, e.g. no name and a single location "/home/u/app" gives "app";
                // with no locations, a workspaceId of "42" gives "Fleet Workspace 42".
                val name = data["name"]
                    ?: locations.firstOrNull()?.name
                    ?: data["workspaceId"]?.let { "Fleet Workspace $it" }
                    ?: "Fleet Workspace"

                // Entries without any location are dropped by mapNotNull.
                if (locations.isEmpty()) {
                    null
                } else {
                    // A single location is a plain folder, several form a workspace
                    val location = locations.singleOrNull()
                    val project: CheckedOutProject = if (location != null) {
                        FileSystemProject(
                            ProjectId(location.toString()),
                            name,
                            IconSet.EMPTY,
                            location,
                            null,
                            lastModified
                        )
                    } else {
                        FleetWorkspace(
                            ProjectId(locations.sorted().joinToString(":")),
                            name,
                            locations.toSet(),
                            lastModified
                        )
                    }

                    // Each source becomes one project source: installed when it has a channel,
                    // otherwise available by major version.
                    val projectSource = sources.map { source ->
                        if (source.channelId != null) {
                            InstalledToolProjectSource(
                                lastModified,
                                WellKnownApplications.fleet,
                                recentShips,
                                source.channelId
                            )
                        } else {
                            AvailableToolProjectSource(
                                lastModified,
                                WellKnownApplications.fleet,
                                recentShips,
                                source.majorVersion
                            )
                        }
                    }.toSet()

                    DetectedProject(
                        project,
                        projectSource
                    )
                }
            }.toSet()
        } catch (e: Exception) {
            Logger.error(e, "Can't detect Fleet projects")

            emptySet()
        }
    }
}
