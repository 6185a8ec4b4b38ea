/*
 * One robot as a record: name, id, repository, branches, times and status are readable, while push
 * mode, type, owner, emergency flag and review fields stay private yet still count in equality.
 */
package org.jetbrains.patronus.client.model

import java.util.UUID
import kotlinx.datetime.Instant

/**
 * sourceBranch, finishDateTime, cancellationReason and both review fields may be null;
 * targetBranch and startDateTime may not.
 */
data class Robot(
    val name: String,
    val id: UUID,
    private val pushMode: PushMode,
    private val type: RobotType,
    val repository: String,
    val sourceBranch: String?,
    val targetBranch: String,
    val startDateTime: Instant,
    val finishDateTime: Instant?,
    val status: RobotStatus,
    private val cancellationReason: String?,
    private val owner: Principal,
    private val spaceReviewKey: String?,
    private val spaceReviewUrl: String?,
    private val isEmergency: Boolean,
)
