/*
 * Describes a container port that is exposed.
 */
package com.jetbrains.toolbox.docker

interface ExposedPort {
    val port: Int
}
