/*
 * Only commitsNumber is readable from outside; the type and both lists stay private but count in
 * equality.
 */
package org.jetbrains.patronus.client.model

data class RobotChanges(
    private val type: RobotChangesType,
    val commitsNumber: Int,
    private val topCommits: List<GitCommit>,
    private val spaceLinks: List<RobotChangesSpaceLink>,
)
