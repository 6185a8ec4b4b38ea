/*
 * Builds the ea Koin module twice over stub collaborators and checks exception reporting. With
 * eaModule, a coroutine failure reaching its CoroutineExceptionHandler is logged as one
 * toolbox.exceptions statistics event and posted to a loopback HttpServer named by the
 * EXCEPTION_SERVER_SUBMIT_ENDPOINT property; afterwards the collector is empty. With
 * eaModuleWithDummySubmitter, submit returns null.
 */
package com.jetbrains.toolbox.ea

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.toolbox.EuaConfig
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIGlobalStateManager
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPInputStream
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Test
import org.koin.core.module.Module
import org.koin.dsl.koinApplication
import org.koin.dsl.module

/** An unhandled coroutine exception is collected, logged to statistics and posted to the report server (a local stand-in here), or dropped by the dummy submitter. */
class ExceptionReportTest {
  /**
   * Makes a dynamic proxy of interface T whose every call is answered by onCall with the method's
   * JVM name. By default any call throws and names the method, so an unexpected use shows in the
   * error.
   */
  private inline fun <reified T> stub(crossinline onCall: (String) -> Any? = { error("unused: $it") }): T =
    Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, m, _ -> onCall(m.name) } as T

  @Test
  fun `exceptions are collected, logged and submitted`() = runBlocking {
    val posted = CompletableDeferred<String>()
    // Port 0 lets the system pick a free port, read back below for the endpoint; the second 0 asks
    // for the default backlog.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/createScr") { ex ->
      posted.complete(URLDecoder.decode(GZIPInputStream(ex.requestBody).readBytes().decodeToString(), "UTF-8"))
      // The declared length 4 matches the four bytes of "4242" written as the reply.
      ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write("4242".toByteArray()) }
    }
    server.start()
    // Set before either module is built, pointing at the port the server chose.
    System.setProperty("EXCEPTION_SERVER_SUBMIT_ENDPOINT", "http://127.0.0.1:${server.address.port}/createScr")
    val events = mutableListOf<LogEvent>()
    // The writer only appends to events, so the statistics calls can be counted afterwards.
    val statistics = FeatureUsageLogger(1, "s", "b", 0, object : FeatureUsageLogWriter { override fun writeEvent(event: LogEvent) { events += event } })
    // Only the httpClient getter is answered, with a new OkHttpClient; any other call throws with
    // the method's name.
    val session = stub<DownloadSession> { if (it == "getHttpClient") OkHttpClient() else error(it) }
    // Both runs share the stub module and differ only in the ea module added next to it.
    fun koin(ea: Module) = koinApplication {
      modules(module {
        single<SettingsManager> { stub { if (it == "getSettings") MutableStateFlow(SelfSettings()) else error(it) } }
        single<SnackbarManager> { stub() }
        single<UrlHandler> { stub() }
        // Every StatisticsManager call returns the same FeatureUsageLogger, whichever member is
        // called.
        single<StatisticsManager> { stub { statistics } }
        single<UIGlobalState> { UIGlobalStateManager() }
        // Every DownloadManager call returns the session stub, whichever member is called.
        single<DownloadManager> { stub { session } }
        single { EuaConfig("k", "k", "eua.html", false) }
      }, ea)
    }.koin
    try {
      val release = koin(eaModule)
      val collector = release.get<ExceptionCollector>()
      // join returns once the coroutine has failed, but the post is still awaited below under a 5
      // s limit rather than assumed done.
      CoroutineScope(release.get<CoroutineExceptionHandler>()).launch { throw IllegalStateException("secret") }.join()
      val form = withTimeout(5000) { posted.await() }
      // The collector must hold no exception once it has been submitted automatically.
      assertEquals(emptyList(), collector.exceptions.value)
      assertEquals("toolbox.exceptions", events.single().group.id)
      // Automatic submission strips the message and keeps the frames.
      assertTrue("error.stacktrace=\tat com.jetbrains.toolbox.ea.ExceptionReportTest" in form, form)
      assertFalse("secret" in form)
    } finally {
      // The server and the endpoint property are released even when an assertion fails.
      server.stop(0)
      System.clearProperty("EXCEPTION_SERVER_SUBMIT_ENDPOINT")
    }
    // This runs after the server has stopped: the dummy submitter returns null for a plain
    // Exception.
    assertNull(koin(eaModuleWithDummySubmitter).get<ExceptionSubmitter>().submit(ExceptionData(Exception())))
  }
}
