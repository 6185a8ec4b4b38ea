/*
 * Pairs a root directory with how many directory levels below it a scan may descend.
 */
package com.jetbrains.toolbox.tools.provider

import okio.Path

data class PathToScan(val path: Path, val levels: Int)
