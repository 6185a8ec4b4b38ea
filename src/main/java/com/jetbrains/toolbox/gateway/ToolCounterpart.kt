/*
 * Maps a tool build to the client-side counterpart that connects to it: Fleet builds map to Fleet,
 * and every other application type maps to JBClient with the same build number. Build bundles a
 * tool id with its number and passes itself to the companion's selection.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.WellKnownApplications

sealed interface ToolCounterpart {
  data class JBClient(override val build: BuildNumber) : IntelliJToolCounterpart {
    override fun toString(): String {
      // Renders as JBC- followed by the build's own string form.
      return "JBC-$build"
    }
  }

  interface IntelliJToolCounterpart : ToolCounterpart {
    val build: BuildNumber

    companion object {
      fun create(build: BuildNumber): IntelliJToolCounterpart = JBClient(build)
    }
  }

  data class Fleet(val build: BuildNumber) : ToolCounterpart

  data class Build(val toolId: ApplicationType, val build: BuildNumber) {
    fun compatibleToolCounterpart(): ToolCounterpart = ToolCounterpart.compatibleToolCounterpart(this)
  }

  companion object {
    fun compatibleToolCounterpart(toolId: ApplicationType, build: BuildNumber): ToolCounterpart {
      return compatibleToolCounterpart(Build(toolId, build))
    }

    fun compatibleToolCounterpart(
      build: Build,
    ) : ToolCounterpart {
      // Compared by equality against the well-known Fleet type, so any other tool id, including
      // one not known here, falls back to JBClient.
      return if (build.toolId == WellKnownApplications.fleet) Fleet(build.build)
      else JBClient(build.build)
    }
  }
}
