// Stands in for the plugin marketplace host, on this machine (reached with -Dtoolbox.marketplace.url=<url>): the
// GraphQL search (/api/search/graphql: the `plugins` listing and the `updates` of given xmlIds, for the family and
// compatibility range the query names), plugin icons (/api/icon, an SVG per plugin and theme), the remote-dev plugin
// download (/plugin/download: extension.json + jar, as the plugins folder holds them; unsigned, so the install is
// refused at the program's Marketplace CA signature check) and the IDE plugin download (/pluginManager?action=download:
// a one-folder plugin zip named by the requested id, as the course link's plugin install fetches).
// Start: java -cp "target/classes:$(cat target/cp.txt)" standin.MarketplaceStandInKt [port]
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MarketplaceStandIn(port: Int = 0) : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val url: String get() = "http://localhost:${server.address.port}"

  /** The stand-in's own plugins: marketplace id, xmlId, name, description, its one update (id, version). */
  private class Plugin(val id: String, val xmlId: String, val name: String, val description: String, val updateId: String, val version: String)
  private val plugins = listOf(
    Plugin("101", "org.standin.remote.cloud", "Stand-in Cloud Environments", "Lists the workspaces of a stand-in cloud.", "1001", "1.2.0"),
    Plugin("102", "org.standin.remote.lab", "Stand-in Lab Machines", "Connects to the machines of a stand-in lab.", "1002", "0.9.1"),
  )

  init {
    server.createContext("/") { ex -> ex.use { route(it) } }
    server.start()
  }

  private fun route(ex: HttpExchange) {
    val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
      .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
    when (ex.requestURI.path) {
      "/api/search/graphql" -> search(ex, Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject.getValue("query").jsonPrimitive.content)
      "/api/icon" -> plugins.find { it.xmlId == q["pluginId"] }?.let { p ->
        val colour = "#%06x".format(java.awt.Color.HSBtoRGB((p.xmlId.hashCode() and 0xffff) / 65535f, 0.7f, 0.85f) and 0xffffff)
        val ground = if (q["theme"] == "DARCULA") "#2b2d30" else "#ffffff"
        send(ex, 200, ("""<svg xmlns="http://www.w3.org/2000/svg" width="40" height="40"><rect width="40" height="40" rx="8" fill="$ground"/>""" +
          """<circle cx="20" cy="20" r="14" fill="$colour"/></svg>""").toByteArray(), "image/svg+xml")
      } ?: send(ex, 404, "{}".toByteArray())
      "/plugin/download" -> plugins.find { it.id == q["pluginId"] && it.updateId == q["updateId"] }?.let { send(ex, 200, remotePluginZip(it), "application/zip") }
        ?: send(ex, 404, "{}".toByteArray())
      "/pluginManager" -> if (q["action"] == "download" && q["id"] != null && q["build"] != null) send(ex, 200, idePluginZip(q["id"]!!), "application/zip")
        else send(ex, 400, "{}".toByteArray())
      else -> send(ex, 404, "{}".toByteArray())
    }
  }

  /** Answers the query's `plugins` or `updates` search: toolbox family only, within the query's compatibility range. */
  private fun search(ex: HttpExchange, query: String) {
    val number = { key: String -> Regex("""\b$key:\s*(\d+)""").find(query)?.groupValues?.get(1)?.toLong() }
    val (gte, lte) = number("gte") to number("lte")
    val family = Regex("""field:"family", value:"([^"]+)"""").find(query)?.groupValues?.get(1)
    val found = plugins.filter { family == "toolbox" }
    val compatibility = """{"gte":$gte,"lte":$lte}"""
    val data = if (Regex("""\bupdates\s*\(""").containsMatchIn(query)) {
      val ids = Regex("""field:"xmlId", value:\[([^]]*)]""").find(query)?.groupValues?.get(1)?.split(',')?.map { it.trim().trim('"') }.orEmpty()
      val updates = found.filter { it.xmlId in ids }
      """{"updates":{"total":${updates.size},"updates":[${updates.joinToString(",") {
        """{"id":"${it.updateId}","xmlId":"${it.xmlId}","pluginId":"${it.id}","version":"${it.version}","compatibility":$compatibility,""" +
          """"cdate":1796119200000,"family":"toolbox","channel":"","size":1024}"""
      }}]}}"""
    } else {
      val page = found.drop(number("offset")?.toInt() ?: 0).take(number("max")?.toInt() ?: found.size)
      """{"plugins":{"total":${found.size},"plugins":[${page.joinToString(",") {
        """{"id":"${it.id}","xmlId":"${it.xmlId}","name":"${it.name}","description":"${it.description}","family":"toolbox","icon":"/api/icon?pluginId=${it.xmlId}",""" +
          """"compatibility":{"ranges":[$compatibility]},"lastUpdateDate":1796119200000,"organization":{"url":"$url/org","name":"Stand-in Org"},""" +
          """"authors":[{"name":"Stand-in Author","link":null}],"sourceCodeUrl":"$url/src/${it.xmlId}"}"""
      }}]}}"""
    }
    send(ex, 200, """{"data":$data}""".toByteArray(), "application/json")
  }

  /** A remote-dev plugin as the plugins folder holds it: extension.json and a jar, at the zip's top. */
  private fun remotePluginZip(p: Plugin): ByteArray = zip { zip ->
    zip.putNextEntry(ZipEntry("extension.json"))
    zip.write("""{"id":"${p.xmlId}","version":"${p.version}","apiVersion":"1.4.0","meta":{"readableName":"${p.name}","description":"${p.description}","vendor":"Stand-in Org","url":"$url/org"}}""".toByteArray())
    zip.putNextEntry(ZipEntry("${p.xmlId}.jar"))
    zip.write(ByteArrayOutputStream().also { JarOutputStream(it, Manifest().apply { mainAttributes.putValue("Manifest-Version", "1.0") }).close() }.toByteArray())
  }

  /** An IDE plugin: one folder named by the requested id, holding lib/<id>.jar. */
  private fun idePluginZip(id: String): ByteArray = zip { zip ->
    zip.putNextEntry(ZipEntry("$id/lib/$id.jar"))
    zip.write(id.toByteArray())
  }

  private fun zip(write: (ZipOutputStream) -> Unit): ByteArray = ByteArrayOutputStream().also { out -> ZipOutputStream(out).use(write) }.toByteArray()

  private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String = "application/json") {
    ex.responseHeaders.add("Content-Type", type)
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  override fun close() = server.stop(0)
}

fun main(args: Array<String>) {
  val s = MarketplaceStandIn(args.firstOrNull()?.toInt() ?: 8766)
  println("marketplace stand-in on ${s.url}")
  Thread.currentThread().join()
}
