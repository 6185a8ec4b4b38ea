// Stands in for the outside services the enterprise and account code talks to, on this machine:
// the IDE Services (enterprise) server, a Space instance, a spaceport (CodeCanvas) instance, the account (JBA)
// service (config XML, OAuth authorize/token with PKCE, licence assets: none, as a licence server stand-in
// always refuses; reached with -Dtoolbox.jba.url=<url>), the Patronus server (-Dtoolbox.patronus.url=<url>)
// and the usage statistics config and send endpoints. Each answers only the endpoints the code calls.
// Start: java -cp "target/classes:$(cat target/cp.txt)" standin.ServiceStandInsKt [port]
// then join with a config file whose tbeServerUrl is http://localhost:<port>, sign in to Space at
// http://localhost:<port>. The organisation's settings name /fus/send as its data-collection service, so
// statistics (when enabled) are sent there once signed in. Outside an organisation the program reads its
// statistics config from -Dtoolbox.fus.config.url=<url>/fus/config.xml, which names /fus/send too.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ServiceStandIns(port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val url: String get() = "http://localhost:${server.address.port}"
  /** Every exception report (gzipped JSON) received on /createScr. */
  val reports = CopyOnWriteArrayList<String>()
  /** Every statistics batch received on /fus/send. */
  val statistics = CopyOnWriteArrayList<String>()
  /** Every token hand-off an IDE callback received on /ide/callback. */
  val callbacks = CopyOnWriteArrayList<String>()
  /** Every path asked, in order. */
  val requests = CopyOnWriteArrayList<String>()
  private val issued = mutableSetOf<String>()
  /** Account service: pending authorization codes (code to challenge, redirect, client, e-mail), live refresh tokens (to the e-mail) and id tokens. */
  private val jbaCodes = mutableMapOf<String, List<String>>()
  private val jbaRefresh = mutableMapOf<String, String>()
  private val jbaIdTokens = mutableMapOf<String, Long>() // id token to its expiry (epoch ms)
  /** Patronus: the one robot started an hour before the server. */
  private val robotStart = java.time.Instant.now().minusSeconds(3600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)

  init {
    server.createContext("/") { ex -> ex.use { route(it) } }
    server.start()
  }

  private fun route(ex: HttpExchange) {
    val path = ex.requestURI.path
    val body = ex.requestBody.readBytes().decodeToString()
    requests += "${ex.requestMethod} $path"
    val auth = ex.requestHeaders.getFirst("Authorization")
    when {
      path == "/api/ping" -> send(ex, 200, "pong", "text/plain")
      path == "/api/machine-config" -> send(ex, 200, """{"tbeServerUrl":"$url","companyName":"Stand-in Org"}""")
      path == "/api/toolbox/version" -> send(ex, 200, """{"minSupportedVersion":"2.0"}""")
      path == "/api/tools" -> send(ex, 200, """{"tools":[]}""")
      // For the asking app's own build: tool updates forced off and the licence limit reached; Demo IDE
      // (the feed stand-in's first build) installed automatically; the organisation's statistics
      // collection points at this server's send endpoint.
      path == "/api/tools/settings" -> {
        val build = Regex(""""toolboxVersion":\s*"([^"]+)"""").find(body)?.groupValues?.get(1)
        send(ex, 200, """{"tools":[{"appType":"Toolbox","build":"$build","toolboxSettings":{"updateToolsAutomatically":{"value":false,"forced":true}},""" +
          """"notifications":{"userIsDisabledByLimits":true}}],"autoinstalledTools":[{"appType":"demo-ide","build":"261.100"}],"services":[{"type":"data-collection","url":"$url/fus/send"}]}""")
      }
      // Browser step of the enterprise and Space logins: sends the user back to the program with a code.
      path == "/api/login" || path == "/oauth/auth" -> {
        val q = query(ex)
        val code = "code-" + issued.size
        issued += code
        val back = if (path == "/api/login") "jetbrains://toolbox/enterprise/auth" else q["redirect_uri"] ?: "jetbrains://toolbox/space/auth"
        // The spaceport instance's redirect also names its API address (apiUrl), which the provider signs in to.
        val apiUrl = if (path == "/oauth/auth") "&apiUrl=${enc(url)}" else ""
        ex.responseHeaders.add("Location", "$back?code=$code&state=${enc(q["state"] ?: "")}$apiUrl")
        send(ex, 302, "")
      }
      path == "/api/login/token" || path == "/oauth/token" || path == "/api/login/refresh" ->
        if (path.endsWith("refresh") || issued.any { it in body } || "refresh_token" in body)
          send(ex, 200, """{"access_token":"access-${issued.size}","refresh_token":"refresh-${issued.size}","token_type":"Bearer","expires_in":3600}""")
        else send(ex, 400, """{"error":"invalid_grant"}""")
      // The account service: its config names the OAuth endpoints; /oauth/login is the program's built-in fallback.
      path == "/config/toolbox.xml" -> send(ex, 200, "<config><oauth><authEndpoint>$url/oauth2/auth</authEndpoint><tokenEndpoint>$url/oauth2/token</tokenEndpoint>" +
        "</oauth><urls><url type=\"signup\" enabled=\"true\" value=\"$url/signup\"/></urls></config>", "text/xml")
      path == "/oauth2/auth" || path == "/oauth/login" -> jbaAuthorize(ex, query(ex))
      path == "/oauth2/token" -> jbaToken(ex, form(body))
      path == "/services/account/assetsByIdToken" -> if ((jbaIdTokens[auth?.removePrefix("Bearer ")] ?: 0) < System.currentTimeMillis()) send(ex, 401, "{}")
        else send(ex, 200, """{"assets":[]}""")
      path == "/api/users/me" -> if (auth == null) send(ex, 401, "{}")
        else send(ex, 200, """{"id":"42","email":"user@stand-in.example","username":"Stand-in User","role":"USER"}""")
      path.startsWith("/api/plugins/") && path.endsWith("/archive") -> send(ex, 200, pluginZip(path.split('/')[3]), "application/zip")
      path == "/healthcheck" -> send(ex, 200, "ok", "text/plain")
      path == "/api/http/team-directory/profiles/me" -> send(ex, 200, """{"username":"spaceuser","name":{"firstName":"Space","lastName":"User"}}""")
      path == "/api/http/organization" -> send(ex, 200, """{"name":"Stand-in Space","logoId":null}""")
      // The spaceport (CodeCanvas) instance: its signed-in user's environments (listed, deleted) and feature flags.
      path == "/api/http/feature-flags/enabled" -> if (auth == null) send(ex, 401, "{}") else send(ex, 200, "[]")
      path == "/api/http/rd/dev-env/personal" -> if (auth == null) send(ex, 401, "{}") else send(ex, 200, """{"data":[${devEnv("env-1", "stand-in env")}]}""")
      // Deleting an environment answers it as it was.
      ex.requestMethod == "DELETE" && path.startsWith("/api/http/rd/dev-env/") ->
        if (auth == null) send(ex, 401, "{}") else send(ex, 200, devEnv(path.substringAfterLast('/'), "stand-in env"))
      // Patronus: the signed-in Space user's robots started in the asked window, and one robot's changes, checks and attempt.
      path.startsWith("/app/rest/") && auth == null -> send(ex, 401, """{"status":401,"error":"Unauthorized"}""")
      path == "/app/rest/v1/robots" -> query(ex).let { q ->
        val inWindow = q["owner"] in listOf(null, "me") && q["start"].orEmpty() <= "$robotStart" && "$robotStart" <= (q["end"] ?: "~")
        send(ex, 200, """{"me":{"id":"spaceuser","name":"Space User"},"robots":[${if (inWindow) robot() else ""}],"start":"${q["start"] ?: robotStart}","end":"${q["end"] ?: robotStart}"}""")
      }
      path == "/app/rest/v1/robots/$ROBOT" -> send(ex, 200, robot())
      path == "/app/rest/v1/robots/$ROBOT/changes" -> send(ex, 200, """{"type":"DELIVERED","commitsNumber":1,"topCommits":[{"hash":"4b1d","url":"$url/commit/4b1d",""" +
        """"subject":"Demo change","author":"Space User","committer":"Space User"}]}""")
      path == "/app/rest/v1/robots/$ROBOT/teamcity-checks" -> send(ex, 200, """{"robotId":"$ROBOT","teamCity":[{"id":"$CHECK","name":"Tests","status":"FAILURE",""" +
        """"startedAt":"$robotStart","finishedAt":"${robotStart.plusSeconds(600)}","buildConfigurationUrl":"$url/tc/Tests","attemptLimit":1,""" +
        """"attempts":[{"id":"$ATTEMPT","number":1,"status":"FAILURE"}]}]}""")
      path == "/app/rest/v1/teamcity-checks/attempts/$ATTEMPT" -> send(ex, 200, """{"id":"$ATTEMPT","number":1,"buildId":"7","buildUrl":"$url/tc/build/7",""" +
        """"startedAt":"$robotStart","finishedAt":"${robotStart.plusSeconds(600)}","status":"FAILURE","failedTestsNumber":1,"failedTests":[{"name":"DemoTest.works",""" +
        """"url":"$url/tc/test/1","buildId":"7","testId":"1","testRunId":"1"}]}""")
      path == "/api/http/rd/dev-conf/available" -> if (auth == null) send(ex, 401, "{}") else send(ex, 200, """{"data":[$template]}""")
      path == "/fus/config.xml" ->
        send(ex, 200, """<service url="$url/fus/send" percent-traffic="100" white-list-service="$url/fus/allowlist/"/>""", "text/xml")
      path.startsWith("/fus/allowlist/") -> send(ex, 200, """{"groups":[]}""")
      path == "/fus/send" -> { statistics += body; send(ex, 200, "{}") }
      path == "/ide/callback" -> { callbacks += body; send(ex, 200, "{}") }
      // The exception-report server (-DEXCEPTION_SERVER_SUBMIT_ENDPOINT=<url>/createScr): answers the report's number.
      path == "/createScr" -> { reports += body; send(ex, 200, reports.size.toString()) }
      // The organisation's code-with-me lobby: a session's prejoin answer (client build, session link, join token).
      path.startsWith("/api/cwm/") -> if (auth == null) send(ex, 401, "{}") else path.removePrefix("/api/cwm/").let { id ->
        send(ex, 200, """{"ijClientBuildNumber":"261.300","joinLink":"tcp://localhost:5990#jt=$id","joinToken":{"value":"token-$id"}}""") }
      // Feeds and downloads the organisation relays (<host>/<path> of the original link): sent on to the feed stand-in
      // named by -Dstandin.feed.url (the thin-client feed lives only there).
      (path.startsWith("/api/toolbox/feeds/") || path.startsWith("/api/toolbox/downloads/")) && System.getProperty("standin.feed.url") != null -> {
        ex.responseHeaders.add("Location", System.getProperty("standin.feed.url") + "/" + path.split('/', limit = 6)[5])
        send(ex, 302, "")
      }
      else -> send(ex, 404, "{}")
    }
  }

  /** Browser step: a code bound to the PKCE challenge, the redirect and the client, sent back to the redirect. */
  private fun jbaAuthorize(ex: HttpExchange, q: Map<String, String>) {
    val redirect = q["redirect_uri"]
    if (q["client_id"] != "toolbox" || q["response_type"] != "code" || q["code_challenge_method"] != "S256" || redirect == null || q["code_challenge"] == null)
      return send(ex, 400, """{"error":"invalid_request"}""")
    val code = "jba-code-" + java.util.UUID.randomUUID()
    // The e-mail the user signs in with, given as the authorize URL's login_hint.
    jbaCodes[code] = listOf(q["code_challenge"]!!, redirect, "toolbox", q["login_hint"] ?: "account@stand-in.example")
    ex.responseHeaders.add("Location", "$redirect?code=$code&state=${enc(q["state"] ?: "")}")
    send(ex, 302, "")
  }

  /** Code exchange (checks the verifier against the challenge) and refresh; each answer replaces the refresh token. Id tokens last a minute. */
  private fun jbaToken(ex: HttpExchange, f: Map<String, String>) {
    val email = when (f["grant_type"]) {
      "authorization_code" -> jbaCodes.remove(f["code"])?.let { (challenge, redirect, client, email) ->
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest((f["code_verifier"] ?: "").toByteArray())
        email.takeIf { java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(digest) == challenge && f["redirect_uri"] == redirect && f["client_id"] == client }
      }
      "refresh_token" -> jbaRefresh.remove(f["refresh_token"])?.takeIf { f["client_id"] == "toolbox" }
      else -> null
    } ?: return send(ex, 400, """{"error":"invalid_grant"}""")
    val n = java.util.UUID.randomUUID().toString()
    val b64 = { s: String -> java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(s.toByteArray()) }
    val idToken = b64("""{"alg":"none"}""") + "." + b64("""{"sub":"jba-1","account_id":"jba-1","name":"Stand-in Account","preferred_username":"standin",""" +
      """"email":"$email","jti":"$n"}""") + ".sig"
    jbaRefresh["jba-refresh-$n"] = email
    jbaIdTokens[idToken] = System.currentTimeMillis() + 60_000
    send(ex, 200, """{"access_token":"jba-access-$n","id_token":"$idToken","refresh_token":"jba-refresh-$n","token_type":"Bearer","scope":"openid offline_access r_assets r_ide_auth","expires_in":60}""")
  }

  private fun robot() = """{"name":"Demo safe push","id":"$ROBOT","pushMode":"REBASE","type":"SAFE_PUSH","repository":"demo","sourceBranch":"feature",""" +
    """"targetBranch":"main","startDateTime":"$robotStart","finishDateTime":"${robotStart.plusSeconds(600)}","status":"FAILURE","owner":{"id":"spaceuser","name":"Space User"}}"""
  private val project = """{"id":"p1","name":"Demo","key":{"key":"DEMO"}}"""
  private val ide = """{"id":"IU","toolboxId":"IDEA-U","productCode":"IU","description":"IntelliJ IDEA","defaultWarmupProfile":"default","names":""" +
    """{"backendFullName":"IntelliJ IDEA Ultimate","backendShortName":"IDEA","clientFullName":"JetBrains Client","clientShortName":"Client","usesSeparateClientProduct":true}}"""
  /** The one dev-environment template (dev configuration) the account may use; its environment below was made from it. */
  private val template = """{"id":"t1","archived":false,"ide":{"ideType":$ide,"version":null},"instanceTypeName":"small","name":"Demo template","project":$project,""" +
    """"projectRoots":null,"sshEnabled":false,"repoConnections":null,"hotPool":null,"personalUserParameters":null}"""

  private fun devEnv(id: String, name: String): String {
    val at = """{"iso":"2026-12-01T10:00:00Z","timestamp":1796119200000}"""
    return """{"id":"$id","archived":false,"created":$at,"updated":$at,"externalId":"ext-$id","health":{"id":"Healthy"},"ideType":$ide,"name":"$name",""" +
      """"number":1,"project":$project,"sshConnectionParams":null,"state":"Hibernated","vcsData":{"repositories":[]},""" +
      """"resources":{"milliCpus":2000,"memoryMb":4096,"volumeGb":20},"ideVersionDetails":{"version":"2026.1","build":"261.100","quality":{"name":"Release","order":0}},""" +
      """"configurationSource":{"devConfiguration":$template},"delayedDeletion":null,"access":{"availableActions":[]}}"""
  }

  private fun pluginZip(id: String): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip ->
      zip.putNextEntry(ZipEntry("$id/lib/$id.jar"))
      zip.write(id.toByteArray())
      zip.closeEntry()
    }
  }.toByteArray()

  private fun query(ex: HttpExchange): Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
    .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

  private fun form(body: String): Map<String, String> = body.split('&').filter { '=' in it }
    .associate { java.net.URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

  private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

  private fun send(ex: HttpExchange, code: Int, text: String, type: String = "application/json") = send(ex, code, text.toByteArray(), type)

  private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
  }

  override fun close() = server.stop(0)
}

private const val ROBOT = "6f1c2a40-0000-4000-8000-000000000001"
private const val CHECK = "6f1c2a40-0000-4000-8000-000000000002"
private const val ATTEMPT = "6f1c2a40-0000-4000-8000-000000000003"

fun main(args: Array<String>) {
  val s = ServiceStandIns(args.firstOrNull()?.toInt() ?: 8765)
  println("service stand-ins on ${s.url}")
  Thread.currentThread().join()
}
