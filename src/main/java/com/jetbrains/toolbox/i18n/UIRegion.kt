/*
 * Lists selectable regions, each with a translatable display title and a stable code used to look
 * the region up.
 */
package com.jetbrains.toolbox.i18n

enum class UIRegion(val title: LocalizableStringEx, val regionCode: String) {
  AFRICA(trl("Africa"), "africa"),
  AMERICAS(trl("Americas"), "americas"),
  ASIA_PACIFIC(trl("Asia (except China Mainland)"), "apac"),
  CHINA_MAINLAND(trl("China Mainland"), "china"),
  EUROPE(trl("Europe"), "europe"),
  MIDDLE_EAST(trl("Middle East"), "middle_east"),
  OCEANIA(trl("Oceania"), "oceania"),
  NOT_SPECIFIED(trl("Not specified"), "not_set");

  companion object {
    /**
     * Unknown or null codes fall back to NOT_SPECIFIED, e.g. fromCode("asia") gives NOT_SPECIFIED
     * because ASIA_PACIFIC's code is "apac".
     */
    fun fromCode(regionCode: String?) = entries.find { it.regionCode == regionCode } ?: NOT_SPECIFIED
  }
}
