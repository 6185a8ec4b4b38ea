/*
 * Holds the architecture and operating system reported for an image.
 */
package com.jetbrains.toolbox.docker

interface ImageInspectRecord {
    val architecture: String
    val os: String
}
