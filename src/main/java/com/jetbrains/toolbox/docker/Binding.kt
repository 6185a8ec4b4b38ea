/*
 * Describes a port binding that a container port is mapped to.
 */
package com.jetbrains.toolbox.docker

interface Binding {
    val port: Int
}
