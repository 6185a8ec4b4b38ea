package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.BuildNumber

/** A build of a tool is identified by its build number. */
typealias BuildId = BuildNumber
