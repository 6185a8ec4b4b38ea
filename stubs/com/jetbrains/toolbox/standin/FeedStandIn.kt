// Stands in for the tool feed service and its download server: a small HTTP server on this
// machine serving a signed feed of two small tools (each with a plain placeholder icon, what's-new
// notes, a licence agreement for the editor, a German localization plugin and an early-access build for the IDE) and their packages. Start it with
//   java -cp "target/classes:$(cat target/cp.txt)" com.jetbrains.toolbox.standin.FeedStandInKt [port] [--with-update]
// and point the program at it with the internal settings tool_feed_source=URL and
// tool_feed_url=http://localhost:<port>/feed.xz.signed (or FILE with the written standin.feed).
package com.jetbrains.toolbox.standin

import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/** One build of a stand-in tool: its feed entry and its package; [quality] is its feed quality (`eap`: early access, order 1). */
data class StandInBuild(val id: String, val name: String, val productCode: String, val version: String, val build: String, val zip: Boolean, val quality: String = "release")

/**
 * The stand-in feed server. [keysDir] holds `signer.key` (PKCS#8 PEM) and `signer.crt`, whose CA is
 * the program's `feed-ca.crt`. With [withUpdate] off, only the first build of each tool is listed.
 */
class FeedStandIn(port: Int = 0, private val keysDir: File = File("stubs/feed-standin"), var withUpdate: Boolean = false) {
    val builds = listOf(
        StandInBuild("demo-ide", "Demo IDE", "DI", "2026.1", "261.100", zip = false),
        StandInBuild("demo-ide", "Demo IDE", "DI", "2026.1.1", "261.200", zip = false),
        StandInBuild("demo-ide", "Demo IDE", "DI", "2026.1.2", "261.500", zip = false, quality = "eap"),
        StandInBuild("demo-editor", "Demo Editor", "DE", "1.0", "10.5", zip = true),
        StandInBuild("Toolbox", "Toolbox App", "TBA", "2.9", "2.9.0.60000", zip = false),
        StandInBuild("JetBrainsClient", "JetBrains Client", "JBC", "2026.1", "261.300", zip = false),
    ).let { b -> // The thin client of each Demo IDE build, for a remote Demo IDE's join link.
        b + b.filter { it.id == "demo-ide" }.map { it.copy(id = "JetBrainsClient", name = "JetBrains Client", productCode = "JBC") }
    }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://localhost:$port"
    val feedUrl: String get() = "$baseUrl/feed.xz.signed"
    private val packages = builds.associate { packageName(it) to packageBytes(it) } + (L10N_DE to l10nPluginBytes())

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val body = when {
                path == "/feed.xz.signed" -> signedFeed()
                path == "/standin.feed" -> feedJson().toByteArray()
                path == "/feedjet.xz.signed" -> signedFeed(feedJson(builds.filter { it.id == "demo-editor" }))
                // The thin client's own feed, one per build (jetbrains-client_<build>.feed.xz.signed).
                path.endsWith(".feed.xz.signed") && "jetbrains-client_" in path ->
                    signedFeed(feedJson(builds.filter { it.id == "JetBrainsClient" && path.endsWith("_${it.build}.feed.xz.signed") }))
                path.startsWith("/packages/") -> packages[path.removePrefix("/packages/")]
                else -> null
            }
            if (body == null) ex.sendResponseHeaders(404, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            ex.close()
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    fun packageName(b: StandInBuild) = "${b.id}-${b.build}.${if (b.zip) "zip" else "tar.gz"}"

    /** The listed builds (the thin client only in its own feed): the first of each tool and quality, and with [withUpdate] every build and an update of the app itself. */
    fun listed() = builds.filter { it.id != "JetBrainsClient" }.let { b -> if (withUpdate) b else b.filter { it.id != "Toolbox" }.distinctBy { it.id to it.quality } }

    /** The feed as the program parses it (plain JSON, the `.feed` form); the feedjet lists only the editor. */
    fun feedJson(listed: List<StandInBuild> = listed()): String = listed.joinToString(",\n", "{\"feed_generation_time\": \"2026-12-16T00:00:00Z\", \"entries\": [\n", "\n], \"services\": [{\"id\": \"Datalore\", \"name\": \"Datalore\", \"icon_url\": \"${icon("Datalore")}\", \"description\": \"A stand-in service\", \"product_overview\": {\"html_description\": \"<p>Datalore: a stand-in service entry.</p>\"}}]}") { b ->
        val bytes = packages.getValue(packageName(b))
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The IDE is a paid tool (sales code DI: an account licence whose allowance lists DI covers it), the editor is free.
        val salesCode = if (b.id == "demo-ide") " \"licensing\": {\"license_is_required\": true, \"sales_code\": \"DI\"}," else ""
        val licence = if (b.zip) " \"license_agreement\": {\"full_html\": \"<p>${b.name} licence: a stand-in agreement.</p>\", \"is_required\": true}," else ""
        """{"id": "${b.id}", "name": "${b.name}", "version": "${b.version}", "build": "${b.build}",${icon(b.id)?.let { " \"icon_url\": \"$it\"," } ?: ""}
          | "major_version": {"name": "${b.version.split('.').take(2).joinToString(".")}", "order_value": 1},
          | "quality": {"name": "${b.quality}", "order_value": ${if (b.quality == "eap") 1 else 0}}, "description": "A stand-in tool", "free_for_non_commercial_use": ${b.zip},
          | "intellij_platform": {"product_code": "${b.productCode}", "directory_patterns": ${dirPatterns(b)}${if (b.id == "demo-ide") ", \"localization_plugins\": {\"de\": {\"url\": \"$baseUrl/packages/$L10N_DE\"}}" else ""}}, "whats_new": {"full_html": "<p>${b.name} ${b.version} (${b.build}): a stand-in build.</p>"},$licence$salesCode
          | "package": {"os": "linux", "type": "${if (b.zip) "zip" else "tar.gz"}", "url": "$baseUrl/packages/${packageName(b)}",
          |   "size": ${bytes.size}, "checksums": [{"alg": "SHA-256", "value": "$sha"}], "command": "bin/${b.id}.sh", "strip_directories": 1}}""".trimMargin()
    }

    /** A plain placeholder icon as an SVG data URL: a blue circle for the IDE, an orange square for the editor, a green rounded square for the service. */
    fun icon(id: String): String? = when (id) {
        "demo-ide" -> """<circle cx="32" cy="32" r="30" fill="#3574F0"/>"""
        "demo-editor" -> """<rect x="4" y="4" width="56" height="56" fill="#F08C35"/>"""
        "Datalore" -> """<rect x="4" y="4" width="56" height="56" rx="14" fill="#21A366"/>"""
        else -> null
    }?.let { "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString("""<svg xmlns="http://www.w3.org/2000/svg" width="64" height="64" viewBox="0 0 64 64">$it</svg>""".toByteArray()) }
    /** Where a tool's old config, cache and data folders lie (`.config/JetBrains/DemoIDE2025.3`…), for the leftover scan. */
    private fun dirPatterns(b: StandInBuild) = listOf(".config", ".cache", ".local/share")
        .joinToString(", ", "[", "]") { "\"\${user.home}/$it/JetBrains/${b.name.replace(" ", "")}*\"" }

    /** The feed xz-compressed and signed (CMS, SHA256withRSA) with the stand-in's signer key. */
    fun signedFeed(json: String = feedJson()): ByteArray {
        val xz = ByteArrayOutputStream().also { out -> XZOutputStream(out, LZMA2Options()).use { it.write(json.toByteArray()) } }.toByteArray()
        val cf = CertificateFactory.getInstance("X.509")
        val cert = File(keysDir, "signer.crt").inputStream().use { cf.generateCertificate(it) as X509Certificate }
        val pem = File(keysDir, "signer.key").readText().lines().filterNot { it.startsWith("-----") }.joinToString("")
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)))
        val gen = CMSSignedDataGenerator()
        gen.addSignerInfoGenerator(
            JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                .build(JcaContentSignerBuilder("SHA256withRSA").build(key), cert)
        )
        gen.addCertificates(JcaCertStore(listOf(cert)))
        return gen.generate(CMSProcessableByteArray(xz), true).encoded
    }

    /** The files of a build: a launcher script that records its arguments, its icon, product-info.json, build.txt. */
    private fun files(b: StandInBuild): Map<String, String> = mapOf(
        "bin/${b.id}.sh" to """
            |#!/bin/sh
            |# Records each launch: the tool, its build and its arguments, one line per launch.
            |echo "${b.id} ${b.build} $*" >> "${'$'}{STANDIN_LAUNCH_LOG:-${'$'}(dirname "${'$'}0")/../launches.log}"
            |# Gives its join link, as a remote-development backend does (the agent stand-in hands it back).
            |echo "tcp://127.0.0.1:5990#jt=${'$'}${'$'}&p=${b.productCode}&fp=${'$'}${'$'}&cb=${b.build}"
            |# Runs on as a program inside the tool's folder, as an IDE does, so the tool counts as running.
            |cp -f "${'$'}(command -v sleep)" "${'$'}(dirname "${'$'}0")/.running" && exec "${'$'}(dirname "${'$'}0")/.running" "${'$'}{STANDIN_TOOL_SECONDS:-1}"
            |""".trimMargin(),
        "product-info.json" to """{"name": "${b.name}", "version": "${b.version}", "buildNumber": "${b.build}", "productCode": "${b.productCode}",
            | "dataDirectoryName": "${b.name.replace(" ", "")}${b.version}", "productVendor": "JetBrains",
            | "svgIconPath": "bin/${b.id}.svg", "launch": [{"launcherPath": "bin/${b.id}.sh"}]}""".trimMargin(),
        "bin/${b.id}.svg" to """<svg xmlns="http://www.w3.org/2000/svg" width="16" height="16"><rect width="16" height="16" fill="#3574f0"/></svg>""",
        "build.txt" to "${b.productCode}-${b.build}",
    )

    /** Demo IDE's German localization plugin: `l10n-de/lib/<jar>`, the jar holding a plugin.xml. */
    private fun l10nPluginBytes(): ByteArray {
        val jar = ByteArrayOutputStream().also { out -> ZipArchiveOutputStream(out).use { zip ->
            zip.putArchiveEntry(ZipArchiveEntry("META-INF/plugin.xml"))
            zip.write("<idea-plugin><id>com.demo.l10n.de</id><version>261.100</version></idea-plugin>".toByteArray()); zip.closeArchiveEntry()
        } }.toByteArray()
        return ByteArrayOutputStream().also { out -> ZipArchiveOutputStream(out).use { zip ->
            zip.putArchiveEntry(ZipArchiveEntry("l10n-de/lib/demo-ide-l10n-de.jar")); zip.write(jar); zip.closeArchiveEntry()
        } }.toByteArray()
    }

    private fun packageBytes(b: StandInBuild): ByteArray {
        val out = ByteArrayOutputStream()
        val top = "${b.id}-${b.build}/"
        if (b.zip) ZipArchiveOutputStream(out).use { zip ->
            files(b).forEach { (name, text) ->
                zip.putArchiveEntry(ZipArchiveEntry(top + name).apply { unixMode = if (name.endsWith(".sh")) "755".toInt(8) else "644".toInt(8) })
                zip.write(text.toByteArray()); zip.closeArchiveEntry()
            }
        } else TarArchiveOutputStream(GzipCompressorOutputStream(out)).use { tar ->
            files(b).forEach { (name, text) ->
                val data = text.toByteArray()
                tar.putArchiveEntry(TarArchiveEntry(top + name).apply { size = data.size.toLong(); mode = if (name.endsWith(".sh")) "100755".toInt(8) else "100644".toInt(8) })
                tar.write(data); tar.closeArchiveEntry()
            }
        }
        return out.toByteArray()
    }
}

private const val L10N_DE = "demo-ide-l10n-de.zip"

fun main(args: Array<String>) {
    val standIn = FeedStandIn(args.firstOrNull { it.all(Char::isDigit) }?.toInt() ?: 0, withUpdate = "--with-update" in args).start()
    File("standin.feed").writeText(standIn.feedJson())
    println("Feed stand-in on ${standIn.baseUrl}: tool_feed_url=${standIn.feedUrl}; FILE feed written to ${File("standin.feed").absolutePath}")
}
