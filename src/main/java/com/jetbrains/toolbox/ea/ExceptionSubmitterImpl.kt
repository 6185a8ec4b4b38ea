/*
 * Sends one ExceptionData to a report endpoint as a gzip-encoded HTTP form POST and returns the
 * report id parsed from the response body. submit builds the request on the caller's context, then
 * performs the call on Dispatchers.IO. createBody gathers platform and build properties plus the
 * text from ExceptionData.stackTraceToString. A non-success status or a non-integer body yields
 * null after an error log.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.versionNumber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody
import org.tinylog.kotlin.Logger

class ExceptionSubmitterImpl(
    private val downloadManager: DownloadManager,
    private val euaConfig: EuaConfig,
    private val submitUrl: String = "https://reports.example/trackerRpc/idea/createScr"
) : ExceptionSubmitter {

    override suspend fun submit(exception: ExceptionData): Int? {
        // A new session from the DownloadManager supplies the HTTP client for this single
        // submission.
        val session = downloadManager.createSession()
        val httpClient = session.httpClient
        // The Content-Encoding header declares gzip, so the form body passes through gzip() before
        // posting, and the two must change together.
        val request = Request.Builder()
            .url(submitUrl)
            .header("User-Agent", Build.userAgent)
            .header("Content-Encoding", "gzip")
            .post(createBody(exception).gzip())
            .build()

        return withContext(Dispatchers.IO) {
            val response = httpClient.newCall(request).await()
            // On a non-success status the response is closed and null is returned without the body
            // being read.
            if (!response.isSuccessful) {
                response.close()
                Logger.error("Exception submission unsuccessful: ${response.code} ${response.message}")
                return@withContext null
            }
            val result = response.body?.use { it.string() }
            // The body must parse as an integer: "12345" returns 12345, while "error" or a missing
            // body logs the text and returns null.
            return@withContext result?.toIntOrNull() ?: run {
                Logger.error("Exception submission failed: $result")
                return@withContext null
            }
        }
    }

    private fun createBody(exception: ExceptionData): RequestBody {
        // app.version.minor uses the third build-number component when there are at least three,
        // so components 2, 1, 5 give "5" and 2, 1 give "0". java.version falls back to the
        // java.version property when java.runtime.version is unset.
        return FormBody.Builder()
            .add("protocol.version", "1.1")
            .add("os.cpu.arch", System.getProperty("os.arch"))
            .add("os.name", System.getProperty("os.name"))
            .add("java.version", System.getProperty("java.runtime.version", System.getProperty("java.version")))
            .add("java.vm.vendor", System.getProperty("java.vm.vendor", "Unknown"))
            .add("app.name", "Toolbox App")
            .add("app.name.full", "Toolbox App")
            .add("app.name.version", Build.applicationFullNameVersion)
            .add("app.eap", euaConfig.isEap.toString())
            .add("app.internal", Build.isSNAPSHOT.toString())
            .add("app.build", "TB-" + Build.buildNumber.toString())
            .add("app.version.major", Build.versionNumber)
            .add("app.version.minor", with (Build.buildNumber.components) { if (size >= 3) this[2] else "0" })
            .add("app.build.date", Build.buildDate.toEpochMilliseconds().toString())
            .add("app.build.date.release", "unknown")
            .add("app.product.code", "TB")
            .add("app.build.number", Build.buildNumber.toString())
            .add("app.vcs.commit", Build.commitHash)
            .add("user.login", "idea_anonymous")
            .add("user.password", "guest")
            .apply {
                // An empty message, whether from a null Throwable message or from sanitize(),
                // leaves error.message out of the form.
                if (exception.message.isNotEmpty()) {
                    add("error.message", exception.message)
                }
            }
            .add("error.stacktrace", exception.stackTraceToString())
            .build()
    }

    /**
     * It is a member extension, so it can be called only where this submitter is in scope.
     */
    fun RequestBody.gzip(): RequestBody = GzippedRequestBody(this)
}
