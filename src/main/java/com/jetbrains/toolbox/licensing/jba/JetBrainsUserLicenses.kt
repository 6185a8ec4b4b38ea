/*
 * Turns a serialized list of a user's license assets into license info records. Each UserAsset
 * yields one general license entry, plus a fallback entry when any allowance has a fallback date
 * that parses. Date parse errors are logged, and the code carries on instead of throwing.
 */
package com.jetbrains.toolbox.licensing.jba

import com.jetbrains.toolbox.tools.model.licensing.JBAFallbackLicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.JBALicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.LicenseInfo
import com.jetbrains.toolbox.tools.model.licensing.SalesCode
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.serialization.Serializable
import org.tinylog.Logger

@Serializable
data class JetBrainsUserLicenses(val assets: List<UserAsset>) {
  @Serializable
  data class UserAllowance(val code: String, private val name: String, val fallbackDate: String? = null)

  @Serializable
  data class UserAsset(
    val code: String,
    private val name: String,
    private val licenseId: String,
    private val suspended: Boolean,
    private val cancelled: Boolean,
    private val expires: String? = null, // ISO date "2023-10-10", null means no expiration
    private val allowance: List<UserAllowance> = emptyList(),
  ) {
    /**
     * Expiry is the start of the expires day in the system time zone. A missing or unparseable
     * date becomes DISTANT_FUTURE.
     */
    private fun toGeneralLicenseInfo(): JBALicenseInfo {
      val expiration = try {
        expires?.let {
          val date = LocalDate.parse(it, LocalDate.Formats.ISO)
          date.atStartOfDayIn(TimeZone.currentSystemDefault())
        } ?: Instant.DISTANT_FUTURE
      }
      catch (e: Exception) {
        Logger.error(e, "Couldn't parse the license expiration date $expires")
        Instant.DISTANT_FUTURE
      }
      return JBALicenseInfo(
        name = name,
        active = !suspended && !cancelled,
        validUntil = expiration,
        products = (allowance.map { SalesCode(it.code) } + SalesCode(code)).distinct(),
        licenseId = licenseId
      )
    }

    /**
     * Keeps only allowances whose fallbackDate parses, keyed by sales code; with toMap, a later
     * duplicate code overwrites an earlier one.
     */
    private fun toFallbackLicenseInfo(): JBAFallbackLicenseInfo? {
      val fallbackAllowances = allowance.mapNotNull {
        try {
          val fallbackDate = it.fallbackDate ?: return@mapNotNull null
          SalesCode(it.code) to LocalDate.parse(fallbackDate, LocalDate.Formats.ISO)
        } catch (e: Exception) {
          Logger.error(e, "Couldn't parse the license fallback date $it")
          null
        }
      }.toMap()
      return if (fallbackAllowances.isNotEmpty()) JBAFallbackLicenseInfo(name = name, active = true, licenseId = licenseId, fallbackDates = fallbackAllowances) else null
    }

    /**
     * The general entry always comes first, so the list holds one or two items.
     */
    fun toLicenseInfos(): List<LicenseInfo> = listOfNotNull(toGeneralLicenseInfo(), toFallbackLicenseInfo())
  }
}
