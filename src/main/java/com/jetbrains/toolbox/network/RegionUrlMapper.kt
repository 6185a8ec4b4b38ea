package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor

/**
 * Sends requests for region-specific services to the hosts of the region the user chose
 * (Settings > Region). The hosts of a region are given by the system property
 * `toolbox.region.<regionCode>.hosts` as `from=to` pairs separated by commas; a host without an
 * entry, or a region without the property, is left as it is.
 */
class RegionUrlMapper(private val intellijPreferenceManager: IntellijPreferenceManager) {
    private fun hostsOf(regionCode: String): Map<String, String> =
        System.getProperty("toolbox.region.$regionCode.hosts").orEmpty()
            .split(',').mapNotNull { pair -> pair.split('=').takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }
            .toMap()

    fun map(url: String): String {
        val parsed = url.toHttpUrlOrNull() ?: return url
        val host = hostsOf(intellijPreferenceManager.region.value.regionCode)[parsed.host] ?: return url
        return parsed.newBuilder().host(host).build().toString()
    }

    val interceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        val mapped = map(request.url.toString())
        chain.proceed(if (mapped == request.url.toString()) request else request.newBuilder().url(mapped).build())
    }
}
