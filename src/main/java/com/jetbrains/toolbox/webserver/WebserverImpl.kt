/*
 * Runs a localhost HTTP server that lets allowed HTTPS pages read the app's build number and ask
 * for a specific tool build to be installed. Each request first passes the rate limiter and an
 * Origin check. It is then matched against OPTIONS, GET /version and GET /install/<type>/<build>,
 * and anything unmatched goes to the extensions and finally 404. An install request does not
 * install anything itself; it switches the global UI state to a prompt for the user.
 */
package com.jetbrains.toolbox.webserver

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolBuild
import fi.iki.elonen.NanoHTTPD
import java.io.Closeable
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * HTTP server for integration with browser
 */
class WebserverImpl(
  private val toolManager: ToolManager,
  private val availableTools: StateFlow<AvailableTools>,
  private val uiGlobalState: UIGlobalState,
  private val rateLimiter: RateLimiter,
  port : Int,
  private val extensions: List<WebserverExtension>
) : NanoHTTPD("localhost", port), Webserver, Closeable {
  /**
   * Listening starts as soon as the object is constructed; any failure is only logged, leaving an
   * instance that serves nothing.
   */
  init {
    try {
      start(SOCKET_READ_TIMEOUT, false)
      Logger.debug { "Webserver initialized on port $port" }
    }
    catch (t: Throwable) {
      Logger.error(t, "Failed to create built-in webserver")
    }
  }

  override fun serve(session: IHTTPSession): Response {
    // This check runs before anything else, so requests from rejected origins also count against
    // the limit.
    if (!rateLimiter.ensureRateLimit()) {
      return newFixedLengthResponse(Response.Status.TOO_MANY_REQUESTS, "text/plain", "Too many requests")
    }

    // Requests without an Origin header fail this check and get 403.
    val origin = session.headers["origin"]
    if (!isValidOrigin(origin)) {
      return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Forbidden")
    }
    Logger.debug ("Serving ${session.method.name} ${session.uri}")

    // Preflight answer: 204 with CORS headers and no body.
    if (session.method == Method.OPTIONS) {
      return addCORS(newFixedLengthResponse(Response.Status.NO_CONTENT, "", ""), origin)
    }
    else if (session.method == Method.GET) {
      if (session.uri == "/version") {
        return addCORS(newFixedLengthResponse(Response.Status.OK, "application/json", """{"build":"${Build.buildNumber}"}"""), origin)
      }
    }

    // For "/install/ABC/123" this gives ["", "install", "ABC", "123"]; a trailing slash yields
    // five parts and is not treated as an install.
    val path = session.uri?.split('/')
    if (session.method == Method.GET && path?.size == 4 && path[0] == "" && path[1] == "install") {
      val applicationType = ApplicationType(path[2])
      val bn = BuildNumber(path[3])
      val existing = toolManager.model.value.values.firstOrNull { it.tool.toolId == applicationType && it.tool.buildNumber == bn }
      // Installing gives 409 Busy, and any other existing state for this build returns OK without
      // a prompt. Only the absence of a match continues to the prompt.
      when (existing) {
        is ChannelState.Installing -> {
          Logger.info("Requested application and build is already installing: $applicationType $bn")
          return addCORS(newFixedLengthResponse(Response.Status.CONFLICT, "text/plain",  "Busy"), origin)
        }
        null -> {}
        else -> {
          Logger.info("Requested application and build is already installed: $applicationType $bn")
          return addCORS(newFixedLengthResponse("OK"), origin)
        }
      }

      val toolBuild = findAvailableTool(applicationType, bn)

      if (toolBuild != null) {
        Logger.info("Prompt user to install $toolBuild")
        // Only a Normal state is replaced, so an open modal is never overwritten; the state is
        // then read back to learn whether the prompt is showing.
        uiGlobalState.updateState {
          if (it is UIModalState.Normal) {
            UIModalState.FeedjetItem(toolBuild)
          }
          else {
            it
          }
        }
        if (uiGlobalState.state.value is UIModalState.FeedjetItem) {
          return addCORS(newFixedLengthResponse("OK"), origin)
        }
        else {
          Logger.error("UI is not in the normal state: ${uiGlobalState.state.value}")
          return addCORS(newFixedLengthResponse(Response.Status.CONFLICT, "text/plain",  "Busy"), origin)
        }
      }
      else {
        // An unknown build falls through to the extensions and then 404.
        Logger.warn("Requested application and build not found: $applicationType $bn")
      }
    }

    // The first extension that returns non-null wins, in list order.
    val responseFromExtensions = extensions.firstNotNullOfOrNull { it.tryProcessSession(session) }
    if (responseFromExtensions != null) {
      return addCORS(responseFromExtensions, origin)
    }

    return addCORS(newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found"), origin)
  }

  private fun findAvailableTool(applicationType: ApplicationType, buildNumber: BuildNumber): ToolBuild? {
    // Scans each version's builds for the requested type; the first build with a matching id is
    // wrapped with its tool and version.
    val versions = availableTools.value.tools[applicationType] ?: return null
    for (version in versions.versions) {
      for (build in version.builds) {
        if (build.id == buildNumber) {
          return ToolBuild(versions.tool, version.version, build)
        }
      }
    }
    return null
  }

  private fun isValidOrigin(origin: String?): Boolean {
    if (origin?.startsWith("https://") == false) {
      return false
    }
    return origin != null && (
      origin.endsWith(".portal.example") ||
      origin.endsWith(".vendor.example") ||
      origin.endsWith(".devnet.example") ||
      origin == "https://portal.example" ||
      origin == "https://vendor.example" ||
      origin.endsWith(".courses.example"))
  }

  private fun addCORS(response: Response, origin: String?): Response {
    // Headers are added only for allowed origins, echoing the exact origin rather than a wildcard.
    if (isValidOrigin(origin)) {
      response.addHeader("Access-Control-Allow-Origin", origin)
      response.addHeader("Access-Control-Allow-Methods", "GET, OPTIONS")
      response.addHeader("Access-Control-Allow-Headers", "Content-Type")
    }

    return response
  }

  /**
   * Stops the server; called from the Koin onClose handler.
   */
  override fun close() {
    stop()
  }
}
