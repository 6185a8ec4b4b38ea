/*
 * Three private strings, reachable only through the generated equals, hashCode, toString and copy.
 */
package org.jetbrains.patronus.client.model

data class RobotChangesSpaceLink(
    private val projectName: String,
    private val projectKey: String,
    private val url: String,
)
