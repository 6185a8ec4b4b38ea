/*
 * Mirrors robot data from the Patronus service into local entities. updateRobotList pulls the
 * current user's robots for a recent time window, upserts each one and then records the update
 * time. updateRobotDetails marks one robot as loading and fetches the robot, its changes, its
 * checks and the details of every check attempt. It then writes the robot, checks, attempts and
 * failed tests in a single change block and clears the loading flag whether it succeeds or fails.
 * Both paths get their client from getClient, which needs an Authorized state in
 * PatronusStateEntity and a Space token from AccountManager.
 */
package com.jetbrains.toolbox.patronus

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptEntityStatus
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckAttemptFailedTestEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotCheckEntityStatus
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntity
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntityPushMode
import com.jetbrains.toolbox.patronus.entity.PatronusRobotEntityStatus
import com.jetbrains.toolbox.patronus.entity.PatronusStateEntity
import fleet.kernel.change
import java.util.UUID
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.jetbrains.patronus.client.PatronusClient
import org.jetbrains.patronus.client.PatronusClientAuth
import org.jetbrains.patronus.client.model.RobotStatus
import org.jetbrains.patronus.client.model.TeamCityCheckAttemptStatus
import org.jetbrains.patronus.client.model.TeamCityCheckStatus
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.seconds

/**
 * Keeps only the account manager; every update builds a new client, so nothing about the
 * connection is kept between calls.
 */
class PatronusUpdater(
  private val accountManager: AccountManager
) {
  suspend fun updateRobotList() {
    val client = getClient()
    val entity = PatronusStateEntity.singleOrNull()
    val storedLastUpdateTime = entity?.lastSuccessfulUpdate ?: Instant.DISTANT_PAST
    // Only robots created within the last 30 days are fetched
    val lastUpdateTime = Clock.System.now() - 30.days
    val now = Clock.System.now()

    // The request covers the window from 30 days before the call up to the call time and asks only
    // for robots with owner "me"; if this call or getClient throws, nothing is written.
    val remoteRobots = client.getRobots(
      owner = "me",
      start = lastUpdateTime,
      end = now
    ).robots

    // Every robot upsert and the timestamp update run inside one change block, after all remote
    // data has been fetched.
    change {
      for (robot in remoteRobots) {
        PatronusRobotEntity.createOrUpdate(
          name = robot.name,
          id = robot.id.toString(),
          pushMode = PatronusRobotEntityPushMode.REBASE,
          repository = robot.repository,
          sourceBranch = robot.sourceBranch,
          targetBranch = robot.targetBranch,
          status = when(robot.status) {
            RobotStatus.RUNNING -> PatronusRobotEntityStatus.RUNNING
            RobotStatus.CANCELING -> PatronusRobotEntityStatus.CANCELING
            RobotStatus.CANCELED -> PatronusRobotEntityStatus.CANCELED
            RobotStatus.SUCCESS -> PatronusRobotEntityStatus.SUCCESS
            RobotStatus.FAILURE -> PatronusRobotEntityStatus.FAILURE
          },
          startedAt = robot.startDateTime,
          finishedAt = robot.finishDateTime
        )
      }

      // Runs only after the loop has upserted every fetched robot.
      PatronusStateEntity.updateLastSuccessfulUpdateTime()
    }
  }

  suspend fun updateRobotDetails(robotId: String) {
    change {
      // The flag is set in its own change block before any network call, so it is already stored
      // while the fetches below run.
      PatronusRobotEntity.setLoading(robotId, true)
    }

    try {
      val client = getClient()
      // UUID.fromString throws IllegalArgumentException for a malformed id; the catch below still
      // clears the loading flag.
      val remoteRobot = client.getRobot(UUID.fromString(robotId))
      val remoteChanges = client.getRobotChanges(UUID.fromString(robotId))
      val remoteChecksWithDetails = client.getRobotChecks(UUID.fromString(robotId))
      // Maps each attempt id to the id of the check it belongs to
      val attemptIdToTeamCityCheckDetails = remoteChecksWithDetails.teamCity.flatMap { checkDetails ->
        checkDetails.attempts.map {
          // For example, check c1 with attempts a1 and a2 gives a1 to c1 and a2 to c1; if an
          // attempt id appears twice, toMap keeps the last pair.
          it.id.toString() to checkDetails.id.toString()
        }
      }.toMap()
      val remoteApiTeamCityCheckAttemptDetailsList = remoteChecksWithDetails.teamCity.flatMap { checkDetails ->
        checkDetails.attempts
      }.map { it.id }.map {
        // Makes one request per attempt, one after another, so three checks with two attempts each
        // mean six calls, all finished before anything is written.
        client.getTeamCityCheckAttemptDetails(it)
      }

      change {
        // The robot is written first in the same block, then its checks, then the attempts and
        // their failed tests.
        PatronusRobotEntity.createOrUpdate(
          id = remoteRobot.id.toString(),
          name = remoteRobot.name,
          pushMode = PatronusRobotEntityPushMode.REBASE,
          repository = remoteRobot.repository,
          sourceBranch = remoteRobot.sourceBranch,
          targetBranch = remoteRobot.targetBranch,
          commitsNumber = remoteChanges.commitsNumber,
          status = when(remoteRobot.status) {
            RobotStatus.RUNNING -> PatronusRobotEntityStatus.RUNNING
            RobotStatus.CANCELING -> PatronusRobotEntityStatus.CANCELING
            RobotStatus.CANCELED -> PatronusRobotEntityStatus.CANCELED
            RobotStatus.SUCCESS -> PatronusRobotEntityStatus.SUCCESS
            RobotStatus.FAILURE -> PatronusRobotEntityStatus.FAILURE
          },
          startedAt = remoteRobot.startDateTime,
          finishedAt = remoteRobot.finishDateTime
        )
        for (remoteCheck in remoteChecksWithDetails.teamCity) {
          PatronusRobotCheckEntity.createOrUpdate(
            robotId = robotId,
            id = remoteCheck.id.toString(),
            name = remoteCheck.name ?: "Unknown check ${remoteCheck.id}",
            status = when(remoteCheck.status) {
              TeamCityCheckStatus.QUEUED -> PatronusRobotCheckEntityStatus.QUEUED
              TeamCityCheckStatus.RUNNING -> PatronusRobotCheckEntityStatus.RUNNING
              TeamCityCheckStatus.FAILURE -> PatronusRobotCheckEntityStatus.FAILURE
              TeamCityCheckStatus.SUCCESS -> PatronusRobotCheckEntityStatus.SUCCESS
              TeamCityCheckStatus.CANCELED -> PatronusRobotCheckEntityStatus.CANCELED
              TeamCityCheckStatus.SKIPPED -> PatronusRobotCheckEntityStatus.SKIPPED
            },
            queuedAt = remoteCheck.queuedAt,
            startedAt = remoteCheck.startedAt,
            finishedAt = remoteCheck.finishedAt,
            buildConfigurationUrl = remoteCheck.buildConfigurationUrl,
            queuePosition = remoteCheck.queuePosition,
            skipReason = remoteCheck.skipReason,
            attemptLimit = remoteCheck.attemptLimit
          )
        }
        for (remoteApiCheckDetails in remoteApiTeamCityCheckAttemptDetailsList) {
          // Looks up the owning check by the id that the details call returned; if that id was not
          // among the listed attempts, error throws and the catch clears the loading flag.
          val dbCheck = attemptIdToTeamCityCheckDetails.get(remoteApiCheckDetails.id.toString())
            ?: error("No attempt to check id mapping for ${remoteApiCheckDetails.id}")
          val dbAttempt = PatronusRobotCheckAttemptEntity.createOrUpdate(
            robotId = robotId,
            checkId = dbCheck,
            id = remoteApiCheckDetails.id.toString(),
            number = remoteApiCheckDetails.number,
            buildId = remoteApiCheckDetails.buildId,
            buildUrl = remoteApiCheckDetails.buildUrl,
            startedAt = remoteApiCheckDetails.startedAt,
            finishedAt = remoteApiCheckDetails.finishedAt,
            status = when(remoteApiCheckDetails.status) {
              TeamCityCheckAttemptStatus.RUNNING -> PatronusRobotCheckAttemptEntityStatus.RUNNING
              TeamCityCheckAttemptStatus.CANCELED -> PatronusRobotCheckAttemptEntityStatus.CANCELED
              TeamCityCheckAttemptStatus.SUCCESS -> PatronusRobotCheckAttemptEntityStatus.SUCCESS
              TeamCityCheckAttemptStatus.FAILURE -> PatronusRobotCheckAttemptEntityStatus.FAILURE
            },
            failedTestsNumber = remoteApiCheckDetails.failedTestsNumber,
            failedBuildsNumber = remoteApiCheckDetails.failedBuildsNumber,
            failedToStartBuildsNumber = remoteApiCheckDetails.failedToStartBuildsNumber,
            cancellationIgnoreReason = remoteApiCheckDetails.cancellationIgnoreReason
          )
          for (remoteApiFailedTest in remoteApiCheckDetails.failedTests) {
            // Each failed test is tied to the attempt and check ids taken from the attempt entity
            // that was just written.
            PatronusRobotCheckAttemptFailedTestEntity.createOrUpdate(
              robotId = robotId,
              attemptId = dbAttempt.id,
              checkId = dbAttempt.checkId,
              name = remoteApiFailedTest.name,
              isIgnoredFailure = remoteApiFailedTest.isIgnoredFailure,
              ignoreReason = remoteApiFailedTest.ignoreReason,
              buildId = remoteApiFailedTest.buildId,
              testId = remoteApiFailedTest.testId,
              testRunId = remoteApiFailedTest.testRunId,
              oldUiUrl = remoteApiFailedTest.oldUiUrl,
              testHistoryUrl = remoteApiFailedTest.testHistoryUrl,
              testNameMethodWithParameters = remoteApiFailedTest.testNameMethodWithParameters,
              testNameClass = remoteApiFailedTest.testNameClass,
              testNamePackage = remoteApiFailedTest.testNamePackage,
              testNameSuite = remoteApiFailedTest.testNameSuite,
              testNameWithoutSuite = remoteApiFailedTest.testNameWithoutSuite,
            )
          }
        }
      }
    } catch (t: Throwable) {
      // In a cancelled coroutine, suspending calls throw CancellationException right away, so
      // without NonCancellable this cleanup could not run and the robot would stay marked as
      // loading.
      withContext(NonCancellable) {
        change {
          PatronusRobotEntity.setLoading(robotId, false)
        }
      }
      // Rethrows the original failure so callers still see it after the flag is cleared.
      throw t
    }

    // Success path: clears the flag in a separate change block after all data has been written.
    change {
      PatronusRobotEntity.setLoading(robotId, false)
    }
  }

  private suspend fun getClient(): PatronusClient {
    val entity = PatronusStateEntity.singleOrNull()
    val auth = entity?.authState ?: PatronusAuthState.NoAuth
    // Any missing or non-Authorized state throws IllegalStateException before a token is
    // requested.
    if (auth !is PatronusAuthState.Authorized) {
      error("No auth token")
    }

    return PatronusClient(
      url = PatronusConsts.PATRONUS_URL,
      authentication = PatronusClientAuth.SpaceToken(
        token = getSpaceToken()
      )
    )
  }

  private suspend fun getSpaceToken(): String {
    val space = accountManager.space
    // Waits on the accounts flow until one account matches SPACE_URL; if none appears within five
    // seconds, withTimeout throws TimeoutCancellationException.
    return withTimeout(5.seconds) {
      val spaceAccount = space.accounts.map { accounts ->
        accounts.firstOrNull { it.instanceUrl == PatronusConsts.SPACE_URL }
      }.filterNotNull().first()
      val auth = space.getAuth(spaceAccount.id)
      // An account without an access token fails with IllegalStateException instead of building a
      // client with no credentials.
      auth.accessToken ?: error("No space token")
    }
  }
}
