/*
 * Runs one hand-written JSON feed through `JsonFeedParser` with a Linux-only OS filter and a glibc
 * capability. The test checks which entries survive and how services, patches and properties are
 * read. It then checks the same glibc requirement from the passing side through
 * `Capabilities.checkCompatibilityIssues`.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class JsonFeedParserTest {
    /**
     * The feed has four entries: Tool-A for Linux; Tool-B for Linux, needing glibc of at least
     * 2.40; an entry with only an id; and Tool-C for Windows. In a raw string `${'$'}` is the only
     * way to write a literal dollar sign, so the key reads `$gte`.
     */
    private val feed = """
        {"feed_generation_time": "2026-01-01T00:00:00Z",
         "entries": [
           {"id": "Tool-A", "name": "Tool A", "version": "1.0", "build": "1.0.1",
            "package": {"os": "linux", "type": "tar.gz", "url": "http://localhost/a.tar.gz", "size": 10}},
           {"id": "Tool-B", "name": "Tool B", "version": "2.0", "build": "2.0.1",
            "package": {"os": "linux", "type": "zip", "url": "http://localhost/b.zip", "size": 5,
                        "requirements": {"glibc": {"${'$'}gte": "2.40"}}}},
           {"id": "broken"},
           {"id": "Tool-C", "name": "Tool C", "version": "3.0", "build": "3.0",
            "package": {"os": "windows", "type": "zip", "url": "http://localhost/c.zip", "size": 5}}
         ],
         "services": [{"id": "svc", "name": "Service"}],
         "patches": [{"application_id": "Tool-A", "from_build": "1.0.0", "to_build": "1.0.1", "os": "linux",
                      "type": "intellij", "url": "http://localhost/p.jar", "size": 3, "checksums": []}],
         "properties": [{"key": "use_jb_cdn", "value": "1"}]}
    """.trimIndent()

    @Test
    fun `parses a feed, skipping broken items and those failing the os filter or requirements`() {
        // With glibc at 2.31, Tool-B's `$gte 2.40` requirement fails. The OS filter keeps only
        // packages whose os equals Linux's serial name.
        val parser = JsonFeedParser {
            capabilities = Capabilities(mapOf("glibc" to BuildNumber("2.31")))
            osFilter = { it == RemoteOs.Linux.serialName }
        }
        val parsed = parser.parse(feed.byteInputStream())
        // Only Tool-A remains: the id-only entry is skipped, Tool-B fails its requirement (2.31 <
        // 2.40), and Tool-C is dropped by the OS filter.
        assertEquals(listOf("Tool-A"), parsed.feedItems.map { it.applicationType.toString() })
        // The item's build comes from the "build" field (1.0.1), not from "version" (1.0).
        assertEquals(BuildNumber("1.0.1"), parsed.feedItems.single().build)
        assertEquals(listOf("svc"), parsed.services.map { it.id })
        assertEquals(PatchFormat.IntelliJ, parsed.patches.single().type)
        assertEquals("1", parsed.properties["use_jb_cdn"])
        // With 2.41 ≥ 2.40 the same requirement object produces no issues.
        val issues = Capabilities(mapOf("glibc" to BuildNumber("2.41")))
            .checkCompatibilityIssues(buildJsonObject { put("glibc", buildJsonObject { put("\$gte", JsonPrimitive("2.40")) }) })
        assertEquals(emptyList(), issues)
    }
}
