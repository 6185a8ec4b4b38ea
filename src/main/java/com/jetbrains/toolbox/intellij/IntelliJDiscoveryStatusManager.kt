package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.discovery.IdeStatus
import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.ToolStatusManager

/**
 * Manages the status of discovered IntelliJ-based IDEs, keyed by process ID.
 */
public interface IntelliJDiscoveryStatusManager : ToolStatusManager<Pid, IntelliJDiscoveryStatusManager.Companion.Status> {
    public companion object {

        /**
         * The possible statuses.
         */
        public sealed interface Status {

            /**
             * The IDE reported a status.
             *
             * @property applicationType the application type
             * @property buildNumber a build number, i.e. `203.9345`
             */
            @ConsistentCopyVisibility
            public data class Value constructor(
                public val value: IdeStatus,
                public val applicationType: ApplicationType,
                public val buildNumber: BuildNumber,
            ) : Status

            /**
             * The IDE did not report a status in time.
             */
            @ConsistentCopyVisibility
            public data class Timeout constructor(
                private val applicationType: ApplicationType,
                private val buildNumber: BuildNumber,
            ) : Status
        }
    }
}
