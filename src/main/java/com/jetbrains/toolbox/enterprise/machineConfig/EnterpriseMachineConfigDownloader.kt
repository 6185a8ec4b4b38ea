/*
 * Downloads a machine config from a URL and parses it, reducing the outcome to one of three
 * results so callers can tell a failed download from an unreadable payload. Each call opens its
 * own download session, and failures are logged and returned as results rather than thrown.
 */
package com.jetbrains.toolbox.enterprise.machineConfig

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import org.tinylog.kotlin.Logger

class EnterpriseMachineConfigDownloader(
    private val downloadManager: DownloadManager,
) {

    /**
     * Only Success carries a parsed config; the two error cases carry no detail beyond what is
     * logged.
     */
    sealed class Result {
        data object NetworkError : Result()
        data object ParsingError : Result()
        data class Success(val config: TbeMachineConfig) : Result()
    }

    suspend fun downloadMachineConfig(machineConfigUrl: String): Result {
        val downloadSession = downloadManager.createSession()
        // The size limit is 1024 * 1024 = 1,048,576 bytes (1 MiB).
        val (downloadResult, configData) = downloadSession.getAsync(
            url = machineConfigUrl,
            maxsize = 1024L * 1024L,
        )
        // Every download result other than Downloaded is treated as NetworkError.
        if (downloadResult is DownloadResult.Downloaded) {
            Logger.debug("Downloaded the enterprise config from $machineConfigUrl")
            try {
                val machineConfig = TbeMachineConfigFactory.fromConfigData(configData)
                return Result.Success(machineConfig)
            } catch (t: Throwable) {
                Logger.error(t, "Unable to parse the enterprise config from $machineConfigUrl: ${t.message}")
                return Result.ParsingError
            }
        } else {
            Logger.error("Unable to download the enterprise config from the URL with service $machineConfigUrl: $downloadResult")
            return Result.NetworkError
        }
    }
}
