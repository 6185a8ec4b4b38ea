/*
 * Every field is private, so only the generated equals, hashCode, toString and copy expose them;
 * both dates may be null.
 */
package org.jetbrains.patronus.client.model

import kotlinx.datetime.Instant

data class GitCommit(
    private val hash: String,
    private val url: String,
    private val subject: String,
    private val author: String,
    private val committer: String,
    private val authorDate: Instant?,
    private val committerDate: Instant?,
)
