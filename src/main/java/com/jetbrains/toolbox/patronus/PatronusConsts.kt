package com.jetbrains.toolbox.patronus

import java.net.URI
import java.net.URL

object PatronusConsts {
    /**
     * URI.create throws IllegalArgumentException if robotId makes the URI invalid.
     */
    fun robotUrl(robotId: String): URL = URI.create("https://patronus.example/robot/$robotId").toURL()
}
