/*
 * Immutable record of one failed test run: its ids, ignore status, links and the parts of its
 * name.
 */
package org.jetbrains.patronus.client.model

/**
 * url is private, yet as a constructor property it still counts in equals, hashCode and toString.
 */
data class TeamCityFailedTest(
  val name:  String,
  private val url: String,
  val isIgnoredFailure:  Boolean,
  val ignoreReason: String?,
  val buildId: String,
  val testId: String,
  val testRunId: String,
  val oldUiUrl: String?,
  val testHistoryUrl: String?,
  val testNameMethodWithParameters: String?,
  val testNameClass: String?,
  val testNamePackage: String?,
  val testNameSuite: String?,
  val testNameWithoutSuite: String?
)
