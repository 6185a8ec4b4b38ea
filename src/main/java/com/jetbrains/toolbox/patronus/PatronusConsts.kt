package com.jetbrains.toolbox.patronus

import java.net.URI
import java.net.URL

object PatronusConsts {
    /** The Space instance whose account signs in to Patronus; `toolbox.patronus.space.url` moves it (a local stand-in). */
    val SPACE_URL get() = System.getProperty("toolbox.patronus.space.url")?.takeIf { it.isNotBlank() } ?: "https://space.example"
    /** The Patronus server; `toolbox.patronus.url` moves it (a local stand-in). */
    val PATRONUS_URL get() = System.getProperty("toolbox.patronus.url")?.takeIf { it.isNotBlank() } ?: "https://patronus.example"

    /**
     * URI.create throws IllegalArgumentException if robotId makes the URI invalid.
     */
    fun robotUrl(robotId: String): URL = URI.create("$PATRONUS_URL/robot/$robotId").toURL()
}
