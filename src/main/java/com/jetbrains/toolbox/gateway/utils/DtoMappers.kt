/*
 * Converts between the Toolbox domain model and the agent network API DTOs in both directions, and
 * turns a streamed multipart blob back into an InputStream. Most mappers copy fields one to one
 * and map enums or sealed results case by case. Long text such as license HTML, tool descriptions
 * and what's-new HTML is not embedded: on the way out a TextMapper registers it and the DTO
 * carries the returned id, and on the way back the id is looked up in a RemoteDataSnapshot. The
 * blob reader runs two coroutines that pass decoded bytes through a channel into a pipe, which the
 * caller reads.
 */
package com.jetbrains.toolbox.gateway.utils

import com.jetbrains.toolbox.agentNetworkApi.data.dto.DataIdDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolBuildDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.AvailableToolDescriptionDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ChangeOptionsStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FleetStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJAppModeDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusJsonDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.IntelliJStatusProjectDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.MultipartBlobDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.PreInstallCheckResultDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.UnattendedHostStatusDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.WhatsNewDto
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.fleet.FleetStatus
import com.jetbrains.toolbox.gateway.UnattendedHostStatus
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.intellij.IntelliJStatusJson
import com.jetbrains.toolbox.tools.PreInstallCheckResult
import com.jetbrains.toolbox.tools.model.AvailableToolBuild
import com.jetbrains.toolbox.tools.model.AvailableToolDescription
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.FreshnessPeriod

import java.io.IOException
import java.io.InputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.takeWhile

import org.tinylog.kotlin.Logger

internal object DtoMappers {
    /**
     * Capacity in bytes of the PipedInputStream buffer; the writer job blocks whenever this many
     * decoded bytes are waiting unread.
     */
    private const val BUFFER_SIZE = 4096

    /**
     * Channel ids cross the boundary as the same string in a different wrapper type, so these four
     * conversions change only the wrapper.
     */
    fun String.toLocal(): ChannelId = ChannelId(this)

    fun String.toRemote(): RemoteChannelId = RemoteChannelId(this)

    fun ChannelId.toRemote(): RemoteChannelId = RemoteChannelId(value)

    fun RemoteChannelId.toLocal(): ChannelId = ChannelId(value)

    /**
     * The DTO and the model carry the same ten properties, so a property added to one must be
     * added here and in toDto below.
     */
    fun UnattendedHostStatusDto.toUnattendedHostStatus(): UnattendedHostStatus {
        return UnattendedHostStatus(
            appPid = appPid,
            appVersion = appVersion,
            runtimeVersion = runtimeVersion,
            unattendedMode = unattendedMode,
            backendUnresponsive = backendUnresponsive,
            modalDialogIsOpened = modalDialogIsOpened,
            idePath = idePath,
            joinLink = joinLink,
            httpLink = httpLink,
            gatewayLink = gatewayLink
        )
    }

    fun UnattendedHostStatus.toDto(): UnattendedHostStatusDto {
        return UnattendedHostStatusDto(
            appPid = appPid,
            appVersion = appVersion,
            runtimeVersion = runtimeVersion,
            unattendedMode = unattendedMode,
            backendUnresponsive = backendUnresponsive,
            modalDialogIsOpened = modalDialogIsOpened,
            idePath = idePath,
            joinLink = joinLink,
            httpLink = httpLink,
            gatewayLink = gatewayLink
        )
    }

    /**
     * Each user is copied into a nested UserInfoDto; an empty users list gives an empty list.
     */
    fun FleetStatus.toDto(): FleetStatusDto {
        return FleetStatusDto(
            workspaceId = workspaceId,
            link = link,
            error = error,
            users = users.map { u -> FleetStatusDto.UserInfoDto(name = u.name, firstSeenUTC = u.firstSeenUTC, lastSeenUTC = u.lastSeenUTC, gone = u.gone) }
        )
    }

    /**
     * The app mode goes through the private enum mapper below, and each open project becomes a
     * name and path pair; the flags and the pid are copied as they are.
     */
    fun IntelliJStatusJson.toDto(): IntelliJStatusJsonDto {
        return IntelliJStatusJsonDto(
            appMode = appMode.toDto(),
            joinLink = joinLink,
            isUserPresent = isUserPresent,
            secondSinceLastUserActivity = secondSinceLastUserActivity,
            isBackgroundTaskRunning = isBackgroundTaskRunning,
            isModalDialogOpen = isModalDialogOpen,
            isUiThreadResponsive = isUiThreadResponsive,
            pid = pid,
            openProjects = openProjects.map { p -> IntelliJStatusProjectDto(name = p.name, path = p.path) }
        )
    }

    private fun IntelliJStatusJson.IntelliJAppMode.toDto(): IntelliJAppModeDto {
        return when (this) {
            IntelliJStatusJson.IntelliJAppMode.Default -> IntelliJAppModeDto.Default
            IntelliJStatusJson.IntelliJAppMode.RemoteDev -> IntelliJAppModeDto.RemoteDev
        }
    }

    /**
     * Registers a text outside the DTO and returns the id the DTO carries in its place; the
     * receiving side resolves that id through a RemoteDataSnapshot.
     */
    fun interface TextMapper {
        fun add(text: String): DataIdDto.TextIdDto
    }

    fun interface ImageMapper {
        fun add(text: String): String
    }

    /**
     * License and what's-new are optional. When present, their HTML goes to textMapper and only
     * the returned id is put into the DTO. For example, a build with a license and no what's-new
     * calls textMapper.add once.
     */
    fun AvailableToolBuild.toDto(textMapper: TextMapper): AvailableToolBuildDto {
        val licenseAgreementDto = licenseAgreement?.let {
            AvailableToolBuildDto.LicenseAgreement(
                textMapper.add(it.fullHtml),
                required = it.required
            )
        }
        val whatsNewDto = whatsNew?.toDto(textMapper)
        return AvailableToolBuildDto(
            buildNumber = buildNumber,
            toolId = toolId,
            toolName = toolName,
            versionName = versionName,
            displayName = displayName,
            released = released,
            licenseAgreement = licenseAgreementDto,
            whatsNew = whatsNewDto,
        )
    }

    /**
     * Ids are resolved through snapshot. A license whose id is missing from the snapshot still
     * comes back with its required flag, but with an empty fullHtml.
     */
    fun AvailableToolBuildDto.toAvailableToolBuild(snapshot: RemoteDataSnapshot): AvailableToolBuild {
        val licenseAgreement = licenseAgreement?.let {
            LicenseAgreement(
                fullHtml = snapshot[it.fullHtml] ?: "",
                required = it.required
            )
        }
        val whatsNew = whatsNew?.toWhatsNew(snapshot)
        return AvailableToolBuild(
            buildNumber = buildNumber,
            toolId = toolId,
            toolName = toolName,
            versionName = versionName,
            displayName = displayName,
            released = released,
            licenseAgreement = licenseAgreement,
            whatsNew = whatsNew,
        )
    }

    /**
     * The description is registered through textMapper even when it is empty, so every DTO built
     * here carries a text id.
     */
    fun AvailableToolDescription.toDto(textMapper: TextMapper): AvailableToolDescriptionDto {
        return AvailableToolDescriptionDto(
            description = textMapper.add(description),
            homeUrl = homeUrl,
            additionalLinks = additionalLinks,
            stableVersion = AvailableToolDescriptionDto.StableVersion(
                name = stableVersion.name,
                latestBuild = stableVersion.latestBuild
            ),
        )
    }

    /**
     * A description id missing from snapshot becomes an empty string.
     */
    fun AvailableToolDescriptionDto.toAvailableToolDescription(snapshot: RemoteDataSnapshot): AvailableToolDescription {
        return AvailableToolDescription(
            description = snapshot[description] ?: "",
            homeUrl = homeUrl,
            additionalLinks = additionalLinks,
            stableVersion = AvailableToolDescription.StableVersion(
                name = stableVersion.name,
                latestBuild = stableVersion.latestBuild
            ),
        )
    }

    /**
     * A null fullHtml is not registered and stays null in the DTO.
     */
    fun WhatsNew.toDto(textMapper: TextMapper): WhatsNewDto {
        return WhatsNewDto(
            fullHtml = fullHtml?.let { textMapper.add(it) },
            link = link,
        )
    }

    /**
     * Unlike the license and description mappers, this one applies no empty-string default:
     * whatever snapshot returns for the id becomes fullHtml.
     */
    fun WhatsNewDto.toWhatsNew(snapshot: RemoteDataSnapshot): WhatsNew {
        return WhatsNew(
            link = link,
            fullHtml = snapshot[fullHtml],
        )
    }

    /**
     * Converts from [FreshnessPeriod] to [FreshnessPeriodDto].
     */
    fun FreshnessPeriod.toDto(): FreshnessPeriodDto {
        // The when has no else, so a new Freshness value fails compilation here instead of mapping
        // silently; until is copied unchanged.
        val freshnessDto = when (freshness) {
            Freshness.Unseen -> FreshnessDto.Unseen
            Freshness.Revealed -> FreshnessDto.Revealed
            Freshness.Explored -> FreshnessDto.Explored
            Freshness.Installed -> FreshnessDto.Installed
        }
        return FreshnessPeriodDto(freshnessDto, until)
    }

    /**
     * Converts from [FreshnessPeriodDto] to [FreshnessPeriod].
     */
    fun FreshnessPeriodDto.toFreshnessPeriod(): FreshnessPeriod {
        val freshness = when (freshness) {
            FreshnessDto.Unseen -> Freshness.Unseen
            FreshnessDto.Explored -> Freshness.Explored
            FreshnessDto.Installed -> Freshness.Installed
            FreshnessDto.Revealed -> Freshness.Revealed
        }
        return FreshnessPeriod(freshness, until)
    }

    fun ChangeOptions.Status.toChangeOptionsStatusDto(): ChangeOptionsStatusDto {
        return when (this) {
            ChangeOptions.Status.Ok -> ChangeOptionsStatusDto.Ok
            ChangeOptions.Status.Postponed -> ChangeOptionsStatusDto.Postponed
            ChangeOptions.Status.DirectoryIsNotWritable -> ChangeOptionsStatusDto.DirectoryIsNotWritable
        }
    }

    fun ChangeOptionsStatusDto.toChangeOptionsStatus(): ChangeOptions.Status {
        return when (this) {
            ChangeOptionsStatusDto.Ok -> ChangeOptions.Status.Ok
            ChangeOptionsStatusDto.Postponed -> ChangeOptions.Status.Postponed
            ChangeOptionsStatusDto.DirectoryIsNotWritable -> ChangeOptions.Status.DirectoryIsNotWritable
        }
    }

    /**
     * WillSucceed carries no reason; the other two cases convert theirs with the i18n toDto, and
     * the inverse below restores it with toLocalizableString.
     */
    fun PreInstallCheckResult.toPreInstallCheckResultDto(): PreInstallCheckResultDto {
        return when (this) {
            is PreInstallCheckResult.WillSucceed -> PreInstallCheckResultDto.WillSucceedDto
            is PreInstallCheckResult.MayFail -> PreInstallCheckResultDto.MayFailDto(reason.toDto())
            is PreInstallCheckResult.WillFail -> PreInstallCheckResultDto.WillFailDto(reason.toDto())
        }
    }

    fun PreInstallCheckResultDto.toPreInstallCheckResult(): PreInstallCheckResult {
        return when (this) {
            is PreInstallCheckResultDto.WillSucceedDto -> PreInstallCheckResult.WillSucceed
            is PreInstallCheckResultDto.MayFailDto -> PreInstallCheckResult.MayFail(reason.toLocalizableString())
            is PreInstallCheckResultDto.WillFailDto -> PreInstallCheckResult.WillFail(reason.toLocalizableString())
        }
    }

    /**
     * Reads [this] multipart blob and calls [block] with the content mime type taken from the first begin part
     * and a stream that provides the decoded content.
     * After [block] returns, the transfer jobs are cancelled and both streams are closed.
     */
    suspend fun Flow<MultipartBlobDto>.withMimeAndInputStream(block: (mime: String, stream: InputStream) -> Unit) {
        // coroutineScope returns only after both launched jobs finish. A job that fails with an
        // exception cancels the scope, and the exception is rethrown from here.
        coroutineScope {
            val pos: PipedOutputStream = PipedOutputStream()
            val pis: PipedInputStream = PipedInputStream(pos, BUFFER_SIZE)
            try {
                // Collection stops at the first BeginDto, and the consumer job collects the flow
                // again from its start, so the flow must support a second collection. If there is
                // no BeginDto, first throws NoSuchElementException, and the finally below still
                // closes both streams.
                val begin = this@withMimeAndInputStream.first { it is MultipartBlobDto.BeginDto } as MultipartBlobDto.BeginDto
                val mime = begin.contentType
                // This is a rendezvous channel: each send suspends until the writer job takes the
                // array, so at most one decoded part waits between the flow and the pipe.
                val src = Channel<ByteArray>()
                // Collects the flow a second time on the IO dispatcher and stops before the first
                // EndDto.
                val consumerJob = launch(Dispatchers.IO) {
                    try {
                        this@withMimeAndInputStream
                            .takeWhile { it !is MultipartBlobDto.EndDto }
                            .flowOn(Dispatchers.IO)
                            .collect {
                                // The BeginDto met again at the start of this second collection is
                                // ignored.
                                when (it) {
                                    is MultipartBlobDto.BeginDto -> {}
                                    is MultipartBlobDto.PartDto -> {
                                        // Each part is decoded on its own, so each must be
                                        // complete Base64; malformed content throws
                                        // IllegalArgumentException, which reaches the catch below.
                                        src.send(Base64.getDecoder().decode(it.base64Content))
                                    }

                                    is MultipartBlobDto.ErrorDto -> {
                                        // Closing with a cause makes the writer's loop rethrow it.
                                        // A later send throws as well, and the catch then ends
                                        // collection; its second close has no effect.
                                        src.close(RuntimeException("multipart blob read failed due to: ${it.reason}"))
                                    }

                                    is MultipartBlobDto.EndDto -> {
                                        src.close()
                                    }
                                }
                            }
                        // A normal close ends the writer's for loop once takeWhile stops or the
                        // flow completes.
                        src.close()
                    } catch (ex: Throwable) {
                        // Any failure, cancellation included, becomes the close cause, so the
                        // writer job ends instead of waiting forever.
                        src.close(ex)
                    }
                }
                // Runs off the calling thread because block reads pis synchronously there, and a
                // piped write blocks while the buffer is full.
                val channelJob = launch(Dispatchers.IO) {
                    try {
                        // The loop ends on a normal close. A close cause is rethrown here; any
                        // cause that is not an IOException fails this job after finally closes
                        // pos.
                        for (buffer in src) {
                            pos.write(buffer)
                        }
                        // Closed (not only flushed) so that a reader waiting for the end of the stream gets it.
                        pos.close()
                    } catch (ex: IOException) {
                        // An IOException arrives when the reading side has closed pis, for example
                        // after block returns, so it is only logged.
                        Logger.info { "Multipart blob transfer ended with ${ex::class.simpleName}: ${ex.message}" }
                    } finally {
                        // Covers the failure paths that skip the close above.
                        pos.close()
                    }
                }
                // block runs on the calling thread with the mime from the first BeginDto, and it
                // may stop reading before the end.
                block(mime, pis)
                // pis is closed before cancelling because cancellation does not interrupt a thread
                // blocked in pos.write. With the reader closed, that write throws IOException and
                // the writer job can finish, so cancelAndJoin does not hang.
                pis.close()
                // The consumer is cancelled first: it may be suspended in send, which cancellation
                // ends, and this also stops collecting the flow.
                consumerJob.cancelAndJoin()
                channelJob.cancelAndJoin()
            } finally {
                // Runs on every exit, including an exception from first or from block, so neither
                // end of the pipe stays open.
                pos.close()
                pis.close()
            }
        }
    }
}
