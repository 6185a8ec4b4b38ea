package com.jetbrains.toolbox.common.extensions

import java.net.URI
import java.net.URLDecoder

fun URI.parseQuery(): Map<String, String> {
    return parseParameters(this.rawQuery)
}

fun URI.parseFragment(): Map<String, String> {
    return parseParameters(this.rawFragment)
}

fun URI.withFragment(newFragment: String?): URI {
    return URI(this.scheme, this.userInfo, this.host, this.port, this.path, this.query, newFragment)
}

fun URI.withPath(newPath: String?): URI {
    return URI(this.scheme, this.userInfo, this.host, this.port, newPath, this.query, this.fragment)
}

fun URI.withQuery(newQuery: String?): URI {
    return URI(this.scheme, this.userInfo, this.host, this.port, this.path, newQuery, this.fragment)
}

/**
 * Items without '=' are skipped, and only the first '=' splits, so "a=b=c" gives a to "b=c". A
 * repeated key keeps its last value.
 */
private fun parseParameters(input: String?): Map<String, String> {
    if (input.isNullOrBlank()) return mapOf()

    return input
        .split("&")
        .mapNotNull { item ->
            item
                .split("=", limit = 2)
                .takeIf { it.size == 2 }
                ?.map { URLDecoder.decode(it, Charsets.UTF_8) }
        }
        .associateBy({ it[0] }, { it[1] })
}

/**
 * Adds or updates a parameter in the fragment of the URI.
 * @param key the key of the parameter to be added or updated
 * @param value the value of the parameter to be added or updated
 */
fun URI.addFragmentParameter(key: String, value: String?): URI {
    // A null value leaves the URI unchanged rather than removing the key.
    if (value == null) return this

    // An existing key is overwritten, because the right side of map plus wins.
    return withFragment(
        (parseFragment() + (key to value))
            .toParameters()
    )
}

/**
 * Merges the given parameters into the URI's fragment.
 * @param parameters parameters to be added to the URI's fragment
 */
fun URI.addFragmentParameters(
    parameters: Map<String, String>
): URI {
    return withFragment(
        (parseFragment() + parameters)
            .toParameters()
    )
}

/**
 * Keys and values are joined as they are, without re-encoding.
 */
private fun Map<String, String>.toParameters(): String {
    return this
        .toList()
        .joinToString("&") { "${it.first}=${it.second}" }
}

fun URI.belongsToDomain(domain: String): Boolean {
    // The leading dot keeps "notexample.com" from matching "example.com", while subdomains still
    // match.
    if (host == null || host != domain && !host.endsWith(".$domain"))
        return false
    return true
}
