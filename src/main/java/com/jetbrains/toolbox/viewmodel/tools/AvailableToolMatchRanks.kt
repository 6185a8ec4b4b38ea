package com.jetbrains.toolbox.viewmodel.tools

/**
 * Ranks of how an available tool matches a search.
 */
@Suppress("EnumEntryName")
enum class AvailableToolMatchRanks(
      val rank: Int,
) {
  /**
   * Rank values rise with declaration order, equal to each entry's ordinal.
   */
  Default(0),

  Language(1),

  Description(2),

  Name(3),

  OneLetterLanguage(4),
}
