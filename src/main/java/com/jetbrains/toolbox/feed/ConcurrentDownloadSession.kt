/*
 * Downloads a set of feeds concurrently, with at most 24 in flight, and collects the successfully
 * parsed ones into `result`. `process` seeds the downloads through `startDownload`, which builds a
 * conditional HTTP request from the cached eTags and queues a `Deferred`; `process` then drains
 * that queue, awaiting each entry in turn. `processFeed` turns each response into a `FeedResult`:
 * fresh bodies are parsed, 304 reuses the cached feed, and network or 5xx errors fall back to the
 * previous feed where one exists. Parsed feeds can queue further locations through
 * `includeNested`, which records them in `downloadStarted` so that each is started once.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.StorageManager
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.HashSet
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.datetime.Clock
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Request
import org.tinylog.kotlin.Logger

/**
 * One instance serves one download pass; its queue and maps accumulate state and are not reset
 * between calls to `process`.
 */
internal class ConcurrentDownloadSession(
  val prevFeedData: Map<FeedLocation, FeedHolder>,
  val newFeeds: Iterable<FeedLocation>,
  val context: Context,
  val storageManager: StorageManager,
  val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
  private val internalFeedProvider: InternalFeedProvider,
  val clock: Clock,
) {
  /**
   * Plain set shared by coroutines that may run on different threads, so every access goes through
   * `synchronized`.
   */
  private val downloadStarted = HashSet<FeedLocation>()
  /**
   * Producers are `startDownload` calls, including those made from inside running downloads; the
   * consumer is the loop in `process`.
   */
  val downloads = ConcurrentLinkedQueue<Deferred<FeedResult>>()
  /**
   * Holds only `OK` results; failed, censored, forbidden or timed-out locations are absent.
   */
  val result = ConcurrentHashMap<FeedLocation, ParsedFeedInternal>()

  //limits the number of feeds downloaded at the same time
  private val semaphore = Semaphore(permits = 24)

  /**
   * Returns once every queued download, nested ones included, has completed, because
   * `coroutineScope` waits for all children.
   */
  suspend fun process(speculative: Boolean) {
    coroutineScope {
      //in speculative mode all previously known feeds are refreshed as well,
      //then new feeds that are not known yet are added
      var processed = 0
      if (speculative) {
        // For example, with known feeds A and B and new feeds B and C, this starts A and B, then
        // C, giving processed = 3.
        prevFeedData.keys.forEach {
          startDownload(this, it)
          processed++
        }
        newFeeds
            .filter { it !in prevFeedData.keys }
            .forEach { loc ->
              startDownload(this, loc)
              processed++
            }
      }
      else {
        newFeeds.forEach { loc ->
          startDownload(this, loc)
          processed++
        }
      }
      Logger.info("Concurrent feed download started, begin with $processed URLs")
      // The queue cannot look empty too early: a download adds its nested feeds to the queue
      // before its own `Deferred` completes, and that `Deferred` is awaited before the next poll.
      while (true) {
        val async = downloads.poll() ?: break
        val feedResult = async.await()
        // Non-OK results are dropped here; their cause was already logged in `processFeed`.
        when (feedResult) {
          is FeedResult.OK -> {
            result[feedResult.feedLocation] = feedResult.feed
          }
          else -> {}
        }
      }
    }
  }

  /**
   * Builds the request eagerly but defers sending it; the returned work only runs once
   * `processFeed` obtains a semaphore permit.
   */
  fun startDownload(scope: CoroutineScope, feedLocation: FeedLocation) {
    synchronized(downloadStarted) { downloadStarted.add(feedLocation) }
    val cachedFeed = prevFeedData[feedLocation]
    // Every cached entry contributes its eTag, so the server can match any of them; eTags "a" and
    // "b" yield "If-None-Match: a, b".
    val eTags = cachedFeed?.toList()?.map { it.eTag } ?: emptyList()
    val feedETags = if (eTags.isEmpty()) null else eTags.joinToString(", ")
    val request = Request.Builder()
        .cacheControl(CacheControl.Builder().noCache().build())
        .url(feedLocation.url)
        .header("User-Agent", com.jetbrains.toolbox.Build.userAgent)
    if (feedETags != null) {
      request.header("If-None-Match", feedETags)
    }
    val builtRequest = request.build()
    val call = context.session.httpClient.newCall(builtRequest)
    // Launched in the caller's scope, so a failure or cancellation of that scope also cancels
    // these downloads.
    downloads.add(scope.async { processFeed(scope, feedLocation, builtRequest, call, feedETags) })
  }

  /**
   * Never throws for HTTP or IO problems; each outcome becomes a `FeedResult` variant, and
   * cancellation is the exception that propagates.
   */
  private suspend fun processFeed(
    scope: CoroutineScope,
    feedLocation: FeedLocation,
    request: Request,
    call: Call,
    eTags: String?,
  ) = semaphore.withPermit {
    //optional, but can be useful to observe processing parallelism
    val activeSemaphorePermits = 24 - semaphore.availablePermits
    Logger.debug("Updating feed ${feedLocation.url}, using eTag values: [$eTags], current concurrency: $activeSemaphorePermits")
    // A null from the timeout block becomes `TimedOut` at the end of this method.
    withTimeoutOrNull(downloadTimeout) {
      val now = clock.now()
      fun onNetworkError(t: IOException): FeedResult {
        val possibleReason = when (t) {
          is java.net.ConnectException -> "Connection to ${request.url} failed: ${t.message}"
          is UnknownHostException -> "Host ${request.url} not found: ${t.message}"
          is SocketTimeoutException -> "Connection to ${request.url} timed out: ${t.message}"
          else -> t.message ?: "Unknown IO error $this"
        }
        Logger.warn("Unable to download feed from ${feedLocation.url}: $possibleReason")
        // Proxy authentication failures set the error-suppression flag on the shared status.
        if (t.message == "Failed to authenticate with proxy") {
          context.status.suppressError = true
        }
        val prevFeed = prevFeedData[feedLocation]?.feed
        return if (prevFeed != null) {
          Logger.warn("Using previous feed for ${feedLocation.url} due to network error: $possibleReason")
          FeedResult.OK(feedLocation, prevFeed)
        }
        else {
          FeedResult.Failed(feedLocation)
        }
      }
      val response = try {
        call.await()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: IOException) {
        return@withTimeoutOrNull onNetworkError(t)
      }
      catch (t: Throwable) {
        return@withTimeoutOrNull FeedResult.Failed(feedLocation)
      }
      // `use` closes the response on every branch, including the parse-failure branch.
      response.use {
        if (response.isSuccessful) {
          try {
            // A successful response without a body maps to `NoContent`.
            response.body?.byteStream()?.use { stream ->
              val responseETag = response.header("ETag")
              val prevFeed = prevFeedData[feedLocation]?.feed
              val loadedData = applicationFeedJSONLoader.parse(feedLocation.url, stream, responseETag)
              context.status.successful = true
              // If the cached generation time is later than the server's, say cached 12:00 and
              // server 11:00, the cached feed is kept; a time that cannot be parsed selects the
              // new feed.
              val parsedFeed =
                //the cached feed is kept if the server returned an older one
                if (prevFeed != null && parseInstantSafe(prevFeed.items.feedGenerationTime)?.let { prevTime ->
                      parseInstantSafe(loadedData.feedGenerationTime).let { actualTime ->
                        if (actualTime != null && prevTime > actualTime) {
                          Logger.warn("Server response for ${feedLocation.url} is outdated: " +
                                      "cached generation time [$prevTime], " +
                                      "server time [$actualTime]")
                          true
                        }
                        else false
                      }
                    } == true) prevFeed
                else ParsedFeedInternal(clock.now(), responseETag, loadedData)
              includeNested(scope, parsedFeed)
              FeedResult.OK(feedLocation, parsedFeed)
            } ?: FeedResult.NoContent(feedLocation)
          }
          catch (t: Throwable) {
            // Rethrows if the coroutine was cancelled, so cancellation is not logged as a parse
            // failure.
            currentCoroutineContext().ensureActive()
            Logger.warn(t, "Unable to parse feed from '${feedLocation.url}': ${t.message}")
            FeedResult.Failed(feedLocation)
          }
        }
        else if (response.code == 304) {
          val currETag = response.header("ETag")
          val previousEntry = prevFeedData[feedLocation]
          // Looks for a cached entry whose eTag equals the one the server reported as unchanged.
          val etagMatches = previousEntry?.toList()?.firstOrNull { feed -> feed.eTag == currETag }
          val prevFeed = previousEntry?.feed
          if (etagMatches != null && prevFeed != null) {
            // When the matching eTag belongs to an entry other than the current cached feed, the
            // cached feed is returned unchanged; otherwise the generation times decide.
            val parsedFeed = if (prevFeed.eTag != currETag) prevFeed else {
              val prevTime = parseInstantSafe(prevFeed.items.feedGenerationTime)
              val actualTime = etagMatches.feedGenerationTime
              if (prevTime != null && actualTime != null && prevTime < actualTime) {
                Logger.warn("Cached feed for ${feedLocation.url} is outdated, but server eTag matches: $currETag, time: ${clock.now() - now}")
                prevFeed
              }
              else {
                Logger.debug("Use cached feed for ${feedLocation.url}, eTag matches: $currETag, time: ${clock.now() - now}")
                // Same items wrapped with a fresh timestamp and the confirmed eTag.
                ParsedFeedInternal(clock.now(), currETag, prevFeed.items)
              }
            }
            context.status.successful = true
            includeNested(scope, parsedFeed)
            FeedResult.OK(feedLocation, parsedFeed)
          }
          else {
            Logger.warn("ETag mismatch ${feedLocation.url} [$currETag]: ${response.message}")
            FeedResult.Failed(feedLocation)
          }
        }
        else if (response.code == 451) {
          // Status 451 sets the error-suppression flag and is reported as `Censored` rather than
          // `Failed`.
          context.status.suppressError = true
          FeedResult.Censored(feedLocation)
        }
        else {
          val prevFeed = prevFeedData[feedLocation]?.feed
          // Only server errors (500–599) fall back to the cached feed; 4xx codes and other
          // unhandled codes end as `Failed` or `Forbidden`.
          if (prevFeed != null && response.code in 500..599) {
            Logger.warn("Using previous feed for ${feedLocation.url} due to server error, code ${response.code}")
            FeedResult.OK(feedLocation, prevFeed)
          } else {
            Logger.warn("Unable to download feed from ${feedLocation.url}: ${response.message}")
            if (response.code == 403 && feedLocation.shouldSkipUpdateWhenUnauthorized) {
              // A 403 on a location flagged `shouldSkipUpdateWhenUnauthorized` stores a timestamp
              // one day ahead in `skipUpdatePreviewFeedUntil`.
              storageManager.storage.update {
                it.copy(
                  skipUpdatePreviewFeedUntil = (clock.now() + 1.days).toEpochMilliseconds()
                )
              }
              FeedResult.Forbidden(feedLocation)
            } else {
              FeedResult.Failed(feedLocation)
            }
          }
        }
      }
    } ?: FeedResult.TimedOut(feedLocation)
  }

  //starts downloads of included feeds that were not started yet
  private fun includeNested(scope: CoroutineScope, parsed: ParsedFeedInternal) {
    // Only the presence of the "use_jb_cdn" property matters, not its value; when present, the
    // internal feed locations are added to the included feeds.
    buildList {
      addAll(parsed.items.includedFeeds)
      if (parsed.items.properties["use_jb_cdn"] != null) {
        addAll(internalFeedProvider.getInternalFeedLocations())
      }
    }.forEach {
      // `add` returns false for a location already recorded, which prevents repeated downloads and
      // cycles between feeds that include each other.
      if (synchronized(downloadStarted) { downloadStarted.add(it) }) {
        startDownload(scope, it)
      }
    }
  }
}
