package com.jetbrains.toolbox.jbclient

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.extensions.parseFragment
import java.net.URI

/**
 * Build Number for the client passed through the `cb` parameter of the URL fragment
 */
val URI.buildNumberOrNull: BuildNumber?
    get() {
        // A missing `cb` entry in the fragment gives null instead of an error.
        val cb = parseFragment()["cb"]
        return if (cb != null) BuildNumber(cb!!) else null
    }
